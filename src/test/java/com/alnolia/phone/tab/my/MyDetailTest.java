/*
 * Tests the account page, the movie purchase page and the VIP purchase pages under Robolectric,
 * signing in through UserManager against StandInServer. Navigation is followed by reading each
 * started intent and building the activity it names. This lets a test walk from MainActivity
 * through menu items, dialogs and rows to the page under test. The checks cover shown values and
 * their defaults, the round avatar, sign-out with its confirmation and which stored records it
 * deletes, and the camera and gallery flow into cropping. They also cover unpaid and paid orders,
 * code exchange, and the sign-in prompt shown to buyers who are signed out. paidVipClosesThePages
 * sets StandInServer.paid and resets both that flag and the saved VIP info when it ends.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.DatabaseHelper;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.KanKanDialog;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

/** The account, movie and VIP pages and what they lead to. */
@RunWith(StandInRunner.class)
public class MyDetailTest {

    /** Builds the screen that the activity started last, as the system would. */
    private static ActivityController<? extends Activity> nextScreen(Activity from) throws Exception {
        // Idles first so that a startActivity posted from a handler has been issued. The class
        // named by the intent's component is then loaded and built with setup(); asSubclass fails
        // fast if that class is not an Activity.
        Ui.idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private static Activity next(Activity from) throws Exception {
        return nextScreen(from).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Titles come from the support action bar, so every page read this way must be an
     * AppCompatActivity.
     */
    private static CharSequence title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    private static void signIn(String username, String password) throws Exception {
        UserManager.getInstance().login(username, password);
        // login completes asynchronously, so waiting for a non-null user makes sure the sign-in
        // went through before any page is opened.
        Ui.await(() -> UserManager.getInstance().getUser() != null);
    }

    /**
     * Clicks a button of the newest dialog, which must be a support AlertDialog, then idles so
     * whatever the click posts has run.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Ui.idle();
    }

    /** The signed-in user dialog's 帐号信息. */
    private static Activity accountPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks menu item 203, then takes the newest alert dialog's neutral button.
        shadowOf(main).clickMenuItem(203);
        Ui.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return next(main);
    }

    /** The first ranked movie's detail screen, then its 观看方式. */
    private static ActivityController<? extends Activity> moviePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tab(main, "排行");
        ViewPager pager = (ViewPager) main.findViewById(R.id.channel_ranking_viewpager);
        Ui.await(() -> pager.getChildCount() > 0);
        // Both the pager and then the list are awaited, because each fills asynchronously; the
        // pager's first child is taken as the first list page.
        ListView list = (ListView) pager.getChildAt(0).findViewById(R.id.lv_ranking);
        Ui.await(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail screen's second content child is the control that leads to the next page.
        Activity detail = next(main);
        ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(1).performClick();
        return nextScreen(detail);
    }

    /** The menu's VIP page, then its 开通VIP会员 with the prices loaded. */
    private static Activity[] vipPayPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(205);
        Activity vip = next(main);
        assertEquals("开通VIP会员", title(vip));
        vip.findViewById(R.id.open_vip).performClick();
        Activity pay = next(vip);
        ListView prices = (ListView) ((ViewGroup) pay.findViewById(R.id.content_frame)).getChildAt(0);
        // Waits until all three prices have loaded; the first row shows their format, a duration
        // and an amount with two decimals.
        Ui.await(() -> prices.getAdapter().getCount() == 3);
        assertEquals("1个月  15.00元", prices.getAdapter().getItem(0));
        return new Activity[]{vip, pay};
    }

    private static void orderFirstPrice(Activity pay) {
        ListView prices = (ListView) ((ViewGroup) pay.findViewById(R.id.content_frame)).getChildAt(0);
        // Clicks price position 0 by index without a row view.
        prices.performItemClick(null, 0, 0);
    }

    /**
     * Native graphics mode is needed so that pixel reads from the rounded avatar reflect real
     * drawing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountPageShowsTheAccountAndOpensTheCoupons() throws Exception {
        signIn("demo", "demo123");
        Activity page = accountPage();
        assertEquals("帐号信息", title(page));
        assertEquals("演示用户", text(page, R.id.tv_nickname));
        // Balance and coupon count may arrive at different times, so both conditions are awaited
        // together.
        Ui.await(() -> text(page, R.id.my_detail_txt_leidian).equals("12.5元")
                && text(page, R.id.my_detail_txt_coupon).equals("2张"));
        ImageView avatar = (ImageView) page.findViewById(R.id.iv_avatar);
        Ui.await(() -> avatar.getDrawable() != null);
        // The avatar must be square and clipped round: the corner pixel is transparent, the centre
        // is opaque, and the centre pixel is not 0xFF9E9E9E.
        Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(round.getWidth(), round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        int centre = round.getPixel(round.getWidth() / 2, round.getHeight() / 2);
        assertEquals(255, Color.alpha(centre));
        assertNotEquals(0xFF9E9E9E, centre);

        page.findViewById(R.id.my_detail_lin_coupon).performClick();
        Intent vouchers = shadowOf(page).getNextStartedActivity();
        assertEquals(VouchersActivity.class.getName(), vouchers.getComponent().getClassName());
        // The coupon row opens VouchersActivity with ticket_type 3.
        assertEquals(3, vouchers.getIntExtra("ticket_type", 0));
    }

    /** The loads of a page resumed twice and closed before they end reach no page. */
    @Test
    public void accountPageClosedAfterTwoResumesTakesNoLateResult() throws Exception {
        signIn("demo", "demo123");
        // Resumes twice and is destroyed while its loads are still pending; any late result that
        // reaches a page after destroy and throws will fail the test.
        Robolectric.buildActivity(KankanToolbarFragmentActivity.class, new Intent().putExtra("type", MyDetailFragment.TYPE_ACCOUNT)
                .putExtra("intent_fragment_name", MyDetailFragment.class.getName()))
                .create().start().resume().pause().resume().pause().stop().destroy();
        // The sleep gives pending loads time to come back, and idle delivers their callbacks to
        // the destroyed page.
        Thread.sleep(1000);
        Ui.idle();
    }

    @Test
    public void accountWithoutBillingOrAvatarShowsTheDefaults() throws Exception {
        signIn("viewer", "viewer456");
        Activity page = accountPage();
        Ui.await(() -> text(page, R.id.my_detail_txt_leidian).equals("--")
                && text(page, R.id.my_detail_txt_coupon).equals("0张"));
        ImageView avatar = (ImageView) page.findViewById(R.id.iv_avatar);
        // An account with no avatar keeps the default avatar resource.
        assertEquals(R.drawable.my_center_default_avater, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logoutAfterConfirmClearsTheOnlineRecordsOnly() throws Exception {
        signIn("demo", "demo123");
        PlayRecordDao records = new PlayRecordDao();
        // Stores one online and one local play record, plus one online and one local
        // video_collection row, so sign-out's effect on each kind can be told apart.
        for (boolean online : new boolean[]{true, false}) {
            PlayRecord record = new PlayRecord();
            record.path = online ? "online/101" : "/sdcard/a.mp4";
            record.online = online;
            records.insert(record);
            ContentValues collected = new ContentValues();
            collected.put("online", online ? 1 : 0);
            DatabaseHelper.getDatabase().insert("video_collection", null, collected);
        }
        // Starts at 1 so that the later check can see sign-out reset it to 0.
        PlayRecordDao.OfflinePlayRecordCount = 1;
        Activity page = accountPage();

        page.findViewById(R.id.my_detail_btn_logout).performClick();
        // The negative button cancels: the user stays signed in, the page stays open and both play
        // records remain.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UserManager.getInstance().isLogined());
        assertFalse(page.isFinishing());
        assertEquals(2, records.findNewest(10).size());

        page.findViewById(R.id.my_detail_btn_logout).performClick();
        // Confirming signs out, finishes the page and shows 已退出登录. Only online data is deleted,
        // leaving one local play record and one video_collection row with online = 0.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserManager.getInstance().isLogined());
        assertTrue(page.isFinishing());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        List<PlayRecord> left = records.findNewest(10);
        assertEquals(1, left.size());
        assertFalse(left.get(0).online);
        assertEquals(0, PlayRecordDao.OfflinePlayRecordCount);
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "video_collection"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "video_collection", "online = 0"));
    }

    @Test
    public void avatarChangeGoesFromTheCameraToTheCrop() throws Exception {
        signIn("demo", "demo123");
        Activity page = accountPage();
        View overlay = page.findViewById(R.id.fl_avatar_change);
        // Tapping the account row shows the avatar overlay, and tv_cancel hides it again.
        page.findViewById(R.id.ll_account_info).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        page.findViewById(R.id.tv_cancel).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        page.findViewById(R.id.ll_account_info).performClick();
        page.findViewById(R.id.tv_pick_picture).performClick();
        // Picking a picture starts ACTION_PICK for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        page.findViewById(R.id.ll_account_info).performClick();
        page.findViewById(R.id.tv_take_photos).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Taking a photo hides the overlay and starts ACTION_IMAGE_CAPTURE, with EXTRA_OUTPUT
        // pointing at a new IMG_ file under /DCIM/Camera.
        assertTrue(output.getPath(), output.getPath().contains("/DCIM/Camera/IMG_"));

        // A successful camera result with null data starts CropPicActivity with type 1, the output
        // path as filePath, and from 12.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(page).getNextStartedActivity();
        assertEquals(CropPicActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("type", -1));
        assertEquals(output.getPath(), crop.getStringExtra("filePath"));
        assertEquals(12, crop.getIntExtra("from", 0));

        // a camera that hands back an empty intent, and a picked picture the gallery has no row for
        page.findViewById(R.id.ll_account_info).performClick();
        page.findViewById(R.id.tv_take_photos).performClick();
        // A camera result carrying an empty Intent is still treated as a photo, giving type 1.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, shadowOf(page).getNextStartedActivity().getIntExtra("type", -1));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A cursor with the DATA column but no rows leaves the picked URI without a file path, so
        // cropping starts with type 0 and no filePath.
        RoboCursor none = new RoboCursor();
        none.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        none.setResults(new Object[0][]);
        shadowOf(page.getContentResolver()).setCursor(picked, none);
        page.findViewById(R.id.ll_account_info).performClick();
        page.findViewById(R.id.tv_pick_picture).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        crop = shadowOf(page).getNextStartedActivity();
        assertEquals(0, crop.getIntExtra("type", -1));
        assertNull(crop.getStringExtra("filePath"));
    }

    @Test
    public void moviePageSellsTheMovieUnpaidAndExchangesACard() throws Exception {
        signIn("viewer", "viewer456");
        Activity page = moviePage().get();
        assertEquals("观看方式", title(page));
        // The signed-in viewer's nickname appears in the payment account line.
        assertEquals("支付帐号：观众", text(page, R.id.vip_pay_account_tv));
        Ui.await(() -> text(page, R.id.my_detail_txt_movie_price).equals("5.00元"));

        page.findViewById(R.id.my_detail_lin_buymovie).performClick();
        // Confirming the purchase leads to the unpaid-order toast, and the page stays open.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Ui.await(() -> "支付未完成，订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        page.findViewById(R.id.my_detail_lin_buycard).performClick();
        Activity exchange = next(page);
        EditText code = (EditText) exchange.findViewById(R.id.pay_edit_text);
        ViewGroup form = (ViewGroup) code.getParent();
        // The exchange form's last child is taken as its submit button.
        View button = form.getChildAt(form.getChildCount() - 1);
        button.performClick();
        // An empty code is rejected on the page with a tip. ABC123 is then sent and refused,
        // giving both a toast and a failure tip.
        assertEquals("兑换码不能为空", text(exchange, R.id.pay_tips_text));
        code.setText("ABC123");
        button.performClick();
        Ui.await(() -> "兑换码无效或已使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("兑换失败，请核对兑换码", text(exchange, R.id.pay_tips_text));
        // The last request StandInServer recorded must start with the exchange path and body, with
        // code ABC123, productid 103 and an empty from value.
        String post = StandInServer.posts.get(StandInServer.posts.size() - 1);
        assertTrue(post, post.startsWith("/pay/exchange code=ABC123&productid=103&from=&play=fref_android,%3b103%3b"));
    }

    @Test
    public void buyingNeedsSignInAndTheSignInFromItsPromptSellsTheMovie() throws Exception {
        ActivityController<? extends Activity> movie = moviePage();
        Activity page = movie.get();
        View price = page.findViewById(R.id.my_detail_txt_movie_price);
        // Signed out, the price is INVISIBLE and the payment account row is GONE.
        Ui.await(() -> price.getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.vip_pay_account).getVisibility());
        // Both purchase rows refuse while signed out: each shows the toast and a 登录 dialog, and
        // starts no activity.
        for (int row : new int[]{R.id.my_detail_lin_buymovie, R.id.my_detail_lin_buycard}) {
            page.findViewById(row).performClick();
            assertEquals("还未登录，请重新登录", ShadowToast.getTextOfLatestToast());
            assertEquals("登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertNull(shadowOf(page).getNextStartedActivity());
        }

        // The newest alert dialog is the sign-in form opened from the second row's prompt.
        android.app.AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.login_username)).setText("viewer");
        ((EditText) form.findViewById(R.id.login_password)).setText("viewer456");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing in is expected to replace the activity held by the controller, so the test waits
        // for a different instance and uses that one.
        Ui.await(() -> movie.get() != page);
        Activity signedIn = movie.get();
        assertEquals("支付帐号：观众", text(signedIn, R.id.vip_pay_account_tv));
        // Keeps clicking the buy row until the price has loaded and a KanKanDialog appears; its
        // message then names the movie and its price.
        Ui.await(() -> {
            signedIn.findViewById(R.id.my_detail_lin_buymovie).performClick();
            return ShadowDialog.getLatestDialog() instanceof KanKanDialog;
        });
        assertEquals("星际远航  5.00元", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void vipPageOrdersUnpaidAndStays() throws Exception {
        signIn("demo", "demo123");
        Activity[] pages = vipPayPage();
        orderFirstPrice(pages[1]);
        Ui.await(() -> "支付未完成，订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pages[0].isFinishing());
        assertFalse(pages[1].isFinishing());
    }

    @Test
    public void paidVipClosesThePages() throws Exception {
        signIn("demo", "demo123");
        Activity[] pages = vipPayPage();
        // With StandInServer.paid set, the same order finishes both the pay and the VIP pages with
        // a 支付成功 toast. The finally block clears the flag and the saved VIP info.
        StandInServer.paid = true;
        try {
            orderFirstPrice(pages[1]);
            Ui.await(() -> pages[1].isFinishing());
            assertTrue(pages[0].isFinishing());
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.paid = false;
            UserTokenProvider.getInstance().saveVipInfo(UserManager.getInstance().getUser(), null);
        }
    }
}
