/*
 * Drives the feedback and contact fragments inside KankanToolbarFragmentActivity, checking both
 * the screen and what reached StandInServer, whose posts list records each request as its path
 * followed by its body. Tests that stop the server restart it in finally, so later tests still
 * have one.
 */
package com.alnolia.phone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.Ui;
import com.umeng.fb.FeedbackAgent;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The feedback and contact screens. */
@RunWith(StandInRunner.class)
public class FeedbackTest {

    /**
     * Opens the toolbar activity showing the given fragment, which the intent names by its full
     * class name.
     */
    private static KankanToolbarFragmentActivity open(Class<?> fragment) {
        return Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                new android.content.Intent().putExtra("intent_fragment_name", fragment.getName())).setup().get();
    }

    @Test
    public void feedbackReachesTheServerAndClearsTheFields() throws Exception {
        KankanToolbarFragmentActivity activity = open(FeedbackFragment.class);
        EditText content = (EditText) activity.findViewById(R.id.feedback_content);
        EditText qq = (EditText) activity.findViewById(R.id.feedback_qqnum);
        content.setText("播放卡顿 & 黑屏");
        qq.setText("123456");
        activity.findViewById(R.id.feedback_submit).performClick();

        Ui.await(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        // Checks the newest recorded post by prefix: the fixed type and ext4 fields, the QQ
        // number, the content URL-encoded so its ampersand survives, and a useragent beginning
        // with 1.0.0. Anything after the bar is not pinned.
        String post = StandInServer.posts.get(StandInServer.posts.size() - 1);
        assertTrue(post, post.startsWith("/help/save.php type=2&qq=123456&content="
                + java.net.URLEncoder.encode("播放卡顿 & 黑屏", "UTF-8") + "&ext4=android&useragent=1.0.0|"));
        // Both fields are emptied after a successful submit; the server-down test shows the text
        // is kept on failure.
        assertEquals("", content.getText().toString());
        assertEquals("", qq.getText().toString());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        KankanToolbarFragmentActivity activity = open(FeedbackFragment.class);
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("   ");
        // Whitespace-only content counts as empty, and comparing the post count before and after
        // proves no request went out.
        int before = StandInServer.posts.size();
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals("您还没有填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, StandInServer.posts.size());
    }

    @Test
    public void serverDownShowsTheFailure() throws Exception {
        KankanToolbarFragmentActivity activity = open(FeedbackFragment.class);
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("无法播放");
        // With the server stopped the submit fails, and the typed content stays in the field.
        StandInServer.stop();
        try {
            activity.findViewById(R.id.feedback_submit).performClick();
            Ui.await(() -> "提交失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("无法播放", ((EditText) activity.findViewById(R.id.feedback_content)).getText().toString());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void feedbackPastFiveHundredCharactersIsCut() {
        KankanToolbarFragmentActivity activity = open(FeedbackFragment.class);
        EditText content = (EditText) activity.findViewById(R.id.feedback_content);
        // 520 copies of one character exceed the 500 limit; the text is cut to 500 with the cursor
        // at its end.
        content.setText(new String(new char[520]).replace('\0', '字'));
        assertEquals(500, content.getText().length());
        assertEquals(500, content.getSelectionEnd());
    }

    @Test
    public void contactIsStoredUploadedAndLeadsBackToFeedback() throws Exception {
        KankanToolbarFragmentActivity activity = open(ContactFragment.class);
        ((EditText) activity.findViewById(R.id.umeng_fb_qqnum)).setText("987654");
        // A confirmed contact is saved in FeedbackAgent under the plain key and uploaded as JSON
        // to /fb/userinfo, and the screen switches to FeedbackFragment. The upload is awaited
        // separately from the toast.
        activity.findViewById(R.id.umeng_fb_confirm).performClick();
        Ui.idle();

        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeedbackFragment);
        assertEquals("987654", new FeedbackAgent(activity).getUserInfo().getContact().get("plain"));
        Ui.await(() -> StandInServer.posts.contains("/fb/userinfo {\"contact\":{\"plain\":\"987654\"}}"));
    }

    @Test
    public void backAndHomeOnContactShowFeedback() {
        KankanToolbarFragmentActivity activity = open(ContactFragment.class);
        // Back and the toolbar home item both lead from contact to feedback without finishing; a
        // further back then leaves.
        activity.onBackPressed();
        Ui.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeedbackFragment);
        assertFalse(activity.isFinishing());

        activity = open(ContactFragment.class);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Ui.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeedbackFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyContactDoesNothing() {
        KankanToolbarFragmentActivity activity = open(ContactFragment.class);
        // With nothing typed, confirm shows no toast, stays on ContactFragment and stores no user
        // info.
        activity.findViewById(R.id.umeng_fb_confirm).performClick();
        Ui.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactFragment);
        assertNull(new FeedbackAgent(activity).getUserInfo());
    }
}
