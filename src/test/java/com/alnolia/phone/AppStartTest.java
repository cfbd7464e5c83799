/*
 * Starts MainActivity against the test server and waits until the home list shows its expected
 * block titles. It then collects the texts of every poster page, the visible screen and the
 * options menu, draws the whole window into a PNG, and prints all of this. The run ends with
 * assertions on the tabs, the list and the menu. The qualifiers set a 360 by 640 dp screen at
 * xhdpi, which is twice the dp size, so the image is 720 by 1280 pixels.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alnolia.phone.data.DataProxy;
import com.xiangchao.kankan.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInRunner;

/**
 * The start: launches the launcher with the stand-in server up, waits for the home page,
 * prints what it shows and saves it to target/start-screen.png.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsTheHomePage() throws Exception {
        // The DataProxy's hot info data is set to null before launch, so the checks below only see
        // what this start fills in.
        DataProxy.getInstance().setInfoHotData(null);
        // A mounted state makes SDCardPathUtil.isHasUsablePath return true. The two files under
        // Movies, of 40960 and 20480 bytes, give a scan of external storage two videos to find.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        FileUtils.writeByteArrayToFile(new File(movies, "sample.mp4"), new byte[40960]);
        FileUtils.writeByteArrayToFile(new File(movies, "sample2.mkv"), new byte[20480]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvVideoList);
        final List<String> rows = new ArrayList<String>();
        // The rows are cleared on each try, so that after the wait they hold only the last reading
        // and not every reading appended together.
        Ui.await(() -> {
            rows.clear();
            rows.addAll(Ui.rowTexts(list));
            return rows.toString().contains("推广") && rows.toString().contains("·高分");
        });
        // The poster pager is the first ViewPager found in the list's view tree. The test then
        // waits until its adapter holds more than six pages.
        ViewPager poster = findPager(list);
        Ui.await(() -> poster.getAdapter() != null && poster.getAdapter().getCount() > 6);
        List<String> posters = new ArrayList<String>();
        PagerAdapter pages = poster.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            // A pager only builds the pages near the current one. Each page is therefore
            // instantiated into a throwaway FrameLayout so that the texts of all pages can be
            // read.
            FrameLayout page = new FrameLayout(activity);
            Ui.allTexts((View) pages.instantiateItem(page, i), posters);
        }
        // Pending main-thread work is run first, so the screen's texts are read after any posted
        // updates.
        Ui.idle();
        List<String> screen = new ArrayList<String>();
        Ui.texts(activity.getWindow().getDecorView(), screen);
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> menuItems = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            menuItems.add(menu.getItem(i).getTitle().toString());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With native graphics mode the draw
        // produces real pixels. PNG is lossless, so the quality value of 100 does not change the
        // output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream is closed even if compress
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home page, on screen:\n  " + String.join("\n  ", screen)
                + "\nPosters:\n  " + String.join("\n  ", posters)
                + "\nList (block titles, movies, templates, ad):\n  " + String.join("\n  ", rows)
                + "\nMenu:\n  " + String.join("\n  ", menuItems)
                + "\nScreenshot: target/start-screen.png");
        // Each assertion checks only that the listed texts are present, not their order or their
        // only occurrence.
        assertTrue(screen.containsAll(java.util.Arrays.asList("首页", "电影", "会员", "排行")));
        assertTrue(rows.contains("电影") && rows.contains("星际远航"));
        assertTrue(menuItems.contains("关于") && menuItems.contains("刷新") && menuItems.contains("游戏推荐"));
    }

    /**
     * Searches depth first and returns the first ViewPager found, or null when the tree holds
     * none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }
}
