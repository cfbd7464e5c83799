package com.alnolia.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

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
 * J1, the start: launches the launcher screen with the stand-in server up, prints what it shows
 * and saves it to target/start-screen.png.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsTheFirstScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        FileUtils.writeByteArrayToFile(new File(movies, "sample.mp4"), new byte[40960]);
        FileUtils.writeByteArrayToFile(new File(movies, "sample2.mkv"), new byte[20480]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ranking_tab_layout);
        Ui.await(() -> tabs.getChildCount() > 0);
        List<String> texts = new ArrayList<String>();
        Ui.texts(activity.getWindow().getDecorView(), texts);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            texts.add("[菜单] " + menu.getItem(i).getTitle());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen:\n  " + String.join("\n  ", texts)
                + "\nScreenshot: target/start-screen.png");
        assertTrue(texts.contains("电影"));
        assertTrue(texts.contains("[菜单] 关于"));
    }
}
