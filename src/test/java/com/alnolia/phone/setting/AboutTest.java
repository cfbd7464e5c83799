/*
 * Exercises the About screen under Robolectric: the version label and update check, the privacy
 * link opened in the toolbar activity's WebView, and a crash-log viewer opened by two two-finger
 * taps in non-formal builds. The viewer is tested by writing files with set modification times
 * into the activity's crashLogDir, read by reflection, then walking the view tree the viewer adds.
 * The formal-build test changes a static build flag and restores it afterward.
 */
package com.alnolia.phone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import standin.StandInRunner;

/** The About screen. */
@RunWith(StandInRunner.class)
public class AboutTest {

    @Test
    public void showsVersionAndChecksForUpdates() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本号:1.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        activity.findViewById(R.id.check_update).performClick();
        // The update check answers asynchronously, so the test polls for the up-to-date toast.
        Ui.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void privacyPolicyOpensInAWebPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.tv_private).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        // The started intent is launched by hand, and the page is found by searching the content
        // frame, since the WebView sits somewhere inside the fragment's layout.
        KankanToolbarFragmentActivity web = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, intent)
                .setup().get();
        WebView page = findWebView(web.findViewById(R.id.content_frame));
        assertEquals("https://portal.example/agreement/userMent_3.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("隐私政策", web.getSupportActionBar().getTitle());
    }

    @Test
    public void twoTwoFingerTapsListCrashLogsNewestFirst() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        twoFingerTap(activity);
        twoFingerTap(activity);
        // With no log files, the gesture shows the no-logs toast.
        assertEquals("暂无日志", ShadowToast.getTextOfLatestToast());

        File dir = crashLogDir();
        dir.mkdirs();
        // The times 1000, 2000 and 3000 make notes.txt the newest file, yet the list holds only
        // the two .log files with new.log first. So entries are filtered by extension and sorted
        // by modification time, newest first.
        writeLog(new File(dir, "old.log"), "old crash", 1000);
        writeLog(new File(dir, "new.log"), "new crash", 2000);
        writeLog(new File(dir, "notes.txt"), "not a log", 3000);
        twoFingerTap(activity);
        twoFingerTap(activity);

        // The viewer is reached through the content root's second child, a ScrollView around the
        // column of file names; opening it also turns the screen landscape.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout list = (LinearLayout) ((ScrollView) root.getChildAt(1)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        assertEquals("new.log", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("old.log", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Tapping an entry places that log's text in a ScrollView at the top of the list.
        list.getChildAt(1).performClick();
        TextView content = (TextView) ((ScrollView) list.getChildAt(0)).getChildAt(0);
        assertEquals("old crash", content.getText().toString());

        // A long press copies log text to the system clipboard; after the tap above, the second
        // child yields the new crash text.
        list.getChildAt(1).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("new crash", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back unwinds one level at a time: first the open log, then the list, which restores the
        // toolbar, and the third press finishes the activity.
        activity.onBackPressed();
        assertEquals(2, list.getChildCount());
        activity.onBackPressed();
        assertEquals(2, root.getChildCount());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formalBuildIgnoresTheGesture() throws Exception {
        // buildVersion is static and shared across tests, so the finally block restores DEBUG; a
        // null latest toast shows the taps did nothing visible.
        PhoneKankanApplication.buildVersion = PhoneKankanApplication.BUILD_VERSION.FORMAL;
        try {
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
            twoFingerTap(activity);
            twoFingerTap(activity);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            PhoneKankanApplication.buildVersion = PhoneKankanApplication.BUILD_VERSION.DEBUG;
        }
    }

    /**
     * Depth-first search that returns the first WebView found, or null; a view that is not a group
     * ends the loop at once.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * crashLogDir is a private static String on AboutActivity, hence the reflective read with a
     * null receiver.
     */
    private static File crashLogDir() throws Exception {
        Field field = AboutActivity.class.getDeclaredField("crashLogDir");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    /**
     * The time is set after the writer closes, because writing would refresh it; these times
     * decide the list order.
     */
    private static void writeLog(File file, String text, long modified) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        file.setLastModified(modified);
    }

    /**
     * Builds one ACTION_POINTER_UP event for pointer index 1 of two, with fingers at (100,300) and
     * (200,300), and feeds it straight to onTouchEvent; each tap counted by the tests is one such
     * call.
     */
    private static void twoFingerTap(AboutActivity activity) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 300;
        }
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
