/*
 * Base activity that wraps each content layout in a Toolbar-bearing frame built by ToolbarHelper,
 * hosts pages as support fragments in content_frame, and routes toolbar home and the Back key to
 * the shown page before it pops the back stack or finishes. Each instance registers with
 * AppActivityManager in onCreate and leaves it in onDestroy. While resumed it listens for the
 * user-dialog broadcast and forwards resume and pause to the analytics and push helpers. Activity
 * starts and finishes get paired slide animations, and the MENU key opens the options menu after a
 * short delay.
 */
package com.alnolia.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnolia.init.AppInitializer;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.app.AppActivityManager;
import com.alnolia.phone.jpush.JPushHelper;
import com.alnolia.phone.local.wifidirect.WifiDirectSelectFileFragment;
import com.alnolia.phone.toolbar.ToolbarHelper;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.umeng.analytics.MobclickAgent;
import com.xiangchao.kankan.R;

/**
 * 具有回退效果的Activity基类
 */
public class KankanToolbarActivity extends KankanBaseStartupActivity {
    /**
     * Action of the broadcast that makes this activity, while resumed, show the current user's
     * dialog.
     */
    public static final String USER_DIALOG_ACTION = "com.alnolia.phone.UserDialogBroadcast";

    /**
     * Both are set only on the ToolbarHelper path of setContentView and stay null after the plain
     * path.
     */
    public ToolbarHelper toolbarHelper;
    public Toolbar toolbar;

    /**
     * When true, finish skips the closing slide animation.
     */
    private boolean skipFinishAnimation = false;
    /**
     * Read in setContentView, so it must be set before onCreate sets content_frame to change that
     * layout.
     */
    private boolean useSuperContentView = false;

    /**
     * MENU 键事件延迟后再打开选项菜单
     */
    private Handler menuHandler = new Handler() {
        // dispatchMessage is overridden, so every message, whatever its what, opens the menu
        // directly without going through handleMessage.
        @Override
        public void dispatchMessage(Message msg) {
            openOptionsMenu();
        }
    };

    /**
     * One receiver instance is reused by each resume and pause pair.
     */
    private UserDialogReceiver userDialogReceiver = new UserDialogReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the content is set and removed again in onDestroy.
        AppActivityManager.getInstance().addActivity(this);
        // Goes through the override below, so by default content_frame is wrapped with the
        // toolbar.
        this.setContentView(R.layout.content_frame);
        AppInitializer.init(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (useSuperContentView) {
            super.setContentView(layoutResID);
        } else {
            // 使用ToolBar
            toolbarHelper = new ToolbarHelper(this, layoutResID);
            toolbar = toolbarHelper.getToolbar();
            // 这个方法是用来把Toolbar设置到Activity中
            setContentView(toolbarHelper.getContentView());
            // setupToolbar runs before setSupportActionBar, so its insets, icon and title are in
            // place when the toolbar becomes the action bar; a subclass override changes these
            // defaults.
            setupToolbar(toolbar);
            setSupportActionBar(toolbar);
        }
    }

    public void setUseSuperContentView(boolean useSuperContentView) {
        this.useSuperContentView = useSuperContentView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setupToolbar(Toolbar toolbar) {
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setNavigationIcon(R.drawable.icon_back_black);
        toolbar.setTitle("影音播放");
    }

    public void setNavigationListener(View.OnClickListener listener) {
        // A null listener is ignored and the existing navigation handling stays.
        if (listener != null) {
            toolbar.setNavigationOnClickListener(listener);
        }
    }

    public void setCentralTitle(String title) {
        TextView textView = (TextView) toolbar.findViewById(R.id.tv_toolbar_central_title);
        // The standard title is emptied so only the centred TextView shows text.
        toolbar.setTitle("");
        textView.setText(title);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is live only while the
        // activity is in front; the two calls must stay paired or unregisterReceiver throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction(USER_DIALOG_ACTION);
        registerReceiver(userDialogReceiver, filter);

        MobclickAgent.onResume(this);

        JPushHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(userDialogReceiver);

        MobclickAgent.onPause(this);

        JPushHelper.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (menuHandler != null) {
            // Drops a pending delayed MENU message so openOptionsMenu does not run after destroy.
            menuHandler.removeMessages(0);
        }
        AppActivityManager.getInstance().removeActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar navigation: a WifiDirectSelectFileFragment handles it itself, and a page that
            // handles Back itself gets it in its own onOptionsItemSelected; otherwise one
            // back-stack entry is popped, and the activity finishes only when the stack is empty.
            case android.R.id.home:
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentById(R.id.content_frame);

                // WifiDirectSelectFileFragment 自行处理返回
                if (fragment instanceof WifiDirectSelectFileFragment) {
                    ((WifiDirectSelectFileFragment) fragment).onBackPressed();
                    return true;
                }
                // A null fragment fails this check too and falls through to the back-stack branch.
                if (handlesBackItself(fragment)) {
                    fragment.onOptionsItemSelected(item);
                    return true;
                }

                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                } else {
                    finish();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back goes to the shown page when it handles Back itself; elsewhere it leaves as usual.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getShownPage();
        // The cast below holds because handlesBackItself also checks the type.
        if (handlesBackItself(fragment)) {
            ((KankanToolbarFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The page that content_frame shows.
     */
    protected Fragment getShownPage() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Whether the page overrides KankanToolbarFragment's empty onBackPressed.
     */
    private static boolean handlesBackItself(Fragment fragment) {
        try {
            // getMethod finds the public onBackPressed nearest in the class hierarchy. Example: a
            // page class that declares onBackPressed gives its own class, so true; one that does
            // not gives KankanToolbarFragment, so false; null fails instanceof, so false.
            return fragment instanceof KankanToolbarFragment && fragment.getClass()
                    .getMethod("onBackPressed").getDeclaringClass() != KankanToolbarFragment.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    protected void showFragment(Class<? extends KankanToolbarFragment> fragmentCls) {
        // The page arguments are this activity's launching extras, or null when there is no intent
        // or no extras.
        Bundle args = getIntent() != null ? getIntent().getExtras() : null;
        replaceFragment(fragmentCls, args);
    }

    protected void showFragment(Class<? extends KankanToolbarFragment> fragmentCls, Intent intent,
            String titleText) {
        Bundle args = intent != null ? intent.getExtras() : null;
        replaceFragment(fragmentCls, args);
        // The activity title is set after the page is committed.
        setTitle(titleText);
    }

    protected void replaceFragment(Class<? extends KankanToolbarFragment> fragmentCls, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentCls.getName(), args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces the shown page without a back-stack entry or animation, so home or Back then
        // finishes rather than returns, unless the page handles Back itself.
        transaction.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets this run even after state was saved, at the cost that the
        // change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    protected void pushFragment(Class<? extends KankanToolbarFragment> fragmentCls, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentCls.getName(), args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The new page slides in from the right; the pop pair reverses the motion when the entry
        // is popped.
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
                R.anim.right_out);
        transaction.replace(R.id.content_frame, fragment);
        // This back-stack entry is what lets home and Back return to the earlier page.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    protected void popFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // Nothing happens on an empty stack; unlike home, this never finishes the activity.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes a MENU key-down whose repeat count is exactly 1; any other event goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 1) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each MENU event, key-down and key-up alike, is consumed here and posts a message for 100
        // ms later, which menuHandler turns into openOptionsMenu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            menuHandler.sendEmptyMessageDelayed(0, 100);
            return true;
        }
        boolean result = false;
        // Any exception thrown by default dispatch is dropped and the event is reported as not
        // handled.
        try {
            result = super.dispatchKeyEvent(event);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Each start gets the forward slide; finish plays the reverse pair.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void finish() {
        super.finish();
        if (!skipFinishAnimation) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    public void setSkipFinishAnimation(boolean skip) {
        skipFinishAnimation = skip;
    }

    private class UserDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // The user and its token are read when the broadcast arrives, and the dialog is shown
            // over this activity.
            final User user = UserManager.getInstance().getUser();
            UserManager.getInstance().showUserDialog(KankanToolbarActivity.this, user,
                    UserTokenProvider.getInstance().getToken(user));
        }

    }
}
