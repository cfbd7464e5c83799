package com.alnolia.phone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.account.UserTokenProvider;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;

/** J16, signing in through the user dialog. */
@RunWith(StandInRunner.class)
public class SignInTest {

    private static AlertDialog openUserDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(203);
        Ui.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void signIn(AlertDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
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
        assertEquals("演示用户", shadowOf(openUserDialog(activity)).getMessage().toString());
    }

    @Test
    public void wrongPasswordStaysSignedOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(openUserDialog(activity), "demo", "wrong");
        Ui.await(() -> "登录失败，请检查帐号和密码".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserManager.getInstance().getUser());
    }
}
