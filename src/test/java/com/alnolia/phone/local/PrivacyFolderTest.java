/*
 * Walks through the PIN screen of the privacy folder. On the first visit the screen asks for a new
 * PIN twice, and a mismatch restarts the setting. A later visit checks the PIN before it lists the
 * files under storage's privacy folder. Each visit launches the folder activity from the intent
 * that the launcher's header row started.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.xiangchao.kankan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.StandInRunner;

/** The privacy folder behind its PIN. */
@RunWith(StandInRunner.class)
public class PrivacyFolderTest {

    @After
    public void clearStorage() throws Exception {
        // Reuses the local video teardown, which waits for a scan to end and then empties storage.
        new LocalVideoTest().clearStorage();
    }

    private static Activity openPrivacyFolder() {
        Activity launcher = LocalVideoTest.openLocalTab().get();
        launcher.findViewById(R.id.local_video_listview_privacy_folder_rl).performClick();
        // Robolectric records started intents without launching them, so the folder's activity is
        // built by hand from that intent.
        return Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static void enter(Activity activity, String pin) {
        // Digits are appended to the field one at a time, as key presses would add them.
        for (char digit : pin.toCharArray()) {
            ((EditText) activity.findViewById(R.id.privacy_psw_view_et)).append(String.valueOf(digit));
        }
        // For a four-digit PIN such as "1234", the fourth box shows "4", which is
        // pin.substring(3).
        assertEquals(pin.substring(3), text(activity, R.id.privacy_psw_ed_3));
        // Moving the looper 200 ms ahead lets work that the screen posted with a delay run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pinIsSetTwiceThenChecked() throws Exception {
        LocalVideoTest.storage("privacy/x.mp4", 10);
        Activity activity = openPrivacyFolder();
        assertEquals("设置密码", text(activity, R.id.privacy_psw_title_tv));
        enter(activity, "1234");
        assertEquals("请再次输入密码", text(activity, R.id.privacy_psw_title_tv));
        enter(activity, "1243");
        assertEquals("两次输入的密码不一致，请重新设置", text(activity, R.id.privacy_psw_notice_tv));
        assertEquals("设置密码", text(activity, R.id.privacy_psw_title_tv));
        enter(activity, "1234");
        enter(activity, "1234");
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_psw_view).getVisibility());

        activity = openPrivacyFolder();
        assertEquals("输入密码", text(activity, R.id.privacy_psw_title_tv));
        enter(activity, "0000");
        assertEquals("密码错误，请重新输入", text(activity, R.id.privacy_psw_notice_tv));
        // A wrong PIN is expected to clear both the field and its digit boxes.
        assertEquals("", text(activity, R.id.privacy_psw_view_et));
        assertEquals("", text(activity, R.id.privacy_psw_ed_0));
        enter(activity, "1234");
        ListView list = (ListView) activity.findViewById(R.id.privacy_list);
        assertEquals(1, list.getCount());
        assertEquals("x.mp4", list.getItemAtPosition(0));
        // Calling storage() with no files only returns the root. The privacy folder is expected to
        // hold a .nomedia file once it has been opened.
        assertTrue(new java.io.File(LocalVideoTest.storage(), "privacy/.nomedia").exists());
    }
}
