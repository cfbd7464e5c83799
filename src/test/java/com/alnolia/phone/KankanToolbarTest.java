/*
 * Builds real activities under Robolectric and drives them through their menus and broadcasts,
 * checking the outcomes. These include back stack popping before finishing, title placement,
 * launching search with its animation, the sign-in gate before a device is added, the update
 * dialog, the user dialog shown only while resumed, and the size format. Several tests read
 * results the test server returns. One changes that server's catalogue and restores it.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.alnolia.phone.setting.AboutActivity;
import com.alnolia.phone.tab.channel.ranking.RankingFragment;
import com.alnolia.phone.user.UserManager;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The toolbar base that every screen shares. */
@RunWith(StandInRunner.class)
public class KankanToolbarTest {

    @Test
    public void homePopsTheBackStackThenFinishes() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Adding one fragment to the back stack and running it at once gives home something to pop
        // on the first click.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new Fragment())
                .addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The first home click only pops the single entry and leaves the activity running. The
        // second click, with an empty stack, finishes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titlesShowInTheToolbar() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", about.getSupportActionBar().getTitle());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Search shows its title in the toolbar's central text view, while the toolbar's own title
        // stays empty.
        TextView central = (TextView) search.toolbar.findViewById(R.id.tv_toolbar_central_title);
        assertEquals("搜索", central.getText().toString());
        assertEquals("", search.toolbar.getTitle().toString());
    }

    @Test
    public void searchMenuSlidesToSearch() {
        // The extra names the fragment class this activity hosts. With RankingFragment, the
        // toolbar offers the search item.
        KankanToolbarFragmentActivity activity = Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                new Intent().putExtra("intent_fragment_name", RankingFragment.class.getName())).setup().get();
        shadowOf(activity).clickMenuItem(KankanToolbarFragment.MENU_SEARCH);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Search starts with the right_in enter animation.
        assertEquals(R.anim.right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void addingADeviceNeedsSignIn() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // While nobody is signed in, menu item 98 only shows a toast and starts no activity.
        shadowOf(activity).clickMenuItem(98);
        assertEquals("添加远程设备需要您先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        UserManager.getInstance().login("demo", "demo123");
        // Login completes asynchronously, so the test waits for a user before clicking item 98
        // again. This time it must open QuickResposeCodeActivity.
        Ui.await(() -> UserManager.getInstance().getUser() != null);
        shadowOf(activity).clickMenuItem(98);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickResposeCodeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void updateMenuOffersANewerVersion() throws Exception {
        // The catalogue is static and shared, so the update version is raised to 1.2.0 here. The
        // finally block puts back 1.0.0 even when an assertion fails, so later tests see the
        // catalogue unchanged.
        StandInServer.catalogue.getAsJsonObject("update").addProperty("version", "1.2.0");
        try {
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
            shadowOf(activity).clickMenuItem(100);
            // The update check answers asynchronously, so the test waits until some dialog exists
            // before reading its title.
            Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本 1.2.0", shadowOf(dialog).getTitle().toString());
        } finally {
            StandInServer.catalogue.getAsJsonObject("update").addProperty("version", "1.0.0");
        }
    }

    @Test
    public void userDialogShowsOnlyWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The package on the intent limits delivery to this app. Ui.idle then lets the receiver
        // run before the dialog is looked up.
        activity.sendBroadcast(new Intent(KankanToolbarActivity.USER_DIALOG_ACTION).setPackage(activity.getPackageName()));
        Ui.idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();

        controller.pause();
        activity.sendBroadcast(new Intent(KankanToolbarActivity.USER_DIALOG_ACTION).setPackage(activity.getPackageName()));
        Ui.idle();
        // After pause the latest dialog is still the one dismissed above, which shows that the
        // second broadcast opened no new dialog.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void formatSizeTruncatesEachStep() {
        KankanToolbarFragment fragment = new com.alnolia.phone.setting.AboutFragment();
        // The expected strings show that whole units are dropped at each step. 1023 bytes is 0 KB,
        // shown as 0.00 rather than 1.00. 500000 / 1024 = 488.28 is shown as 488.00, and 5000000
        // bytes, 4882 KB, as 4.00 MB.
        assertEquals("0.00KB", fragment.formatSize(1023));
        assertEquals("488.00KB", fragment.formatSize(500000));
        assertEquals("4.00MB", fragment.formatSize(5000000));
        // 1000 MB is already shown in GB, as 1000 / 1024 = 0.977 rounded to 0.98. 3072 MB is shown
        // as exactly 3.00 GB.
        assertEquals("0.98GB", fragment.formatSize(1000L * 1024 * 1024));
        assertEquals("3.00GB", fragment.formatSize(3072L * 1024 * 1024));
    }
}
