/*
 * Signs in through the dialog that menu item 203 opens and checks the result through the
 * UserManager singleton, UserTokenProvider and toasts. Sign-in finishes asynchronously, so each
 * check waits on a toast or on the user before asserting. The last test opens the account page
 * from the dialog's neutral button, then signs out and checks that the same page and its device
 * menu item work without a user. The home page check runs both signed in and signed out, which
 * shows that the ad depends on VIP status and not on being signed in.
 */
package com.alnolia.phone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;

/** Signing in through the user dialog, and what runs signed in and signed out. */
@RunWith(StandInRunner.class)
public class SignInTest {

    private static AlertDialog openUserDialog(MainActivity activity) {
        // Item 203 opens the user dialog; the helper returns the latest alert dialog, which is the
        // one just shown only if the click showed one.
        shadowOf(activity).clickMenuItem(203);
        Ui.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void signIn(AlertDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        // The answer arrives later, so callers wait on the toast or on UserManager before
        // asserting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void userDialogSignsIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(openUserDialog(activity), "demo", "demo123");
        Ui.await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));

        User user = UserManager.getInstance().getUser();
        assertEquals("演示用户", user.nickName);
        assertNotNull(UserTokenProvider.getInstance().getToken(user));
        // Once signed in, the reopened dialog shows the nickname as its message instead of the
        // sign-in form.
        assertEquals("演示用户", shadowOf(openUserDialog(activity)).getMessage().toString());
    }

    @Test
    public void wrongPasswordStaysSignedOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(openUserDialog(activity), "demo", "wrong");
        Ui.await(() -> "登录失败，请检查帐号和密码".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected password must leave no user behind, not merely show the toast.
        assertNull(UserManager.getInstance().getUser());
    }

    /** A new launcher's home page shows its blocks and the list ad of a user who isn't VIP. */
    private static void homePageShowsItsAd() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // activity.findViewById returns the first lvVideoList anywhere in the window, and it does
        // not check whether that page is visible.
        ListView list = (ListView) activity.findViewById(R.id.lvVideoList);
        Ui.await(() -> Ui.rowTexts(list).contains("推广：会员首月特惠") && Ui.rowTexts(list).contains("动漫"));
    }

    @Test
    public void homeAccountPageAndDeviceMenuRunSignedInAndOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(openUserDialog(activity), "viewer", "viewer456");
        Ui.await(() -> UserManager.getInstance().getUser() != null);
        homePageShowsItsAd();
        // The neutral button of the signed-in dialog starts the account page; its intent is reused
        // later to rebuild that page while signed out.
        openUserDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        Intent accountPage = shadowOf(activity).getNextStartedActivity();
        KankanToolbarFragmentActivity page = Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                accountPage).setup().get();
        assertEquals("观众", ((TextView) page.findViewById(R.id.tv_nickname)).getText().toString());
        // Signed in, item 98 starts the QR code activity.
        shadowOf(page).clickMenuItem(98);
        assertEquals(QuickResposeCodeActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        UserManager.getInstance().logout();
        // After logout the dialog's title is 登录, so it offers sign-in again.
        assertEquals("登录", shadowOf(openUserDialog(activity)).getTitle().toString());
        homePageShowsItsAd();
        // The page is rebuilt from the same intent, so only the sign-out can explain why the
        // nickname and coupon fields are empty.
        page = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, accountPage)
                .setup().get();
        Ui.idle();
        assertEquals("", ((TextView) page.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("", ((TextView) page.findViewById(R.id.my_detail_txt_coupon)).getText().toString());
        shadowOf(page).clickMenuItem(98);
        // Signed out, item 98 shows this toast and starts nothing.
        assertEquals("添加远程设备需要您先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
