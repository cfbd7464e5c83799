/*
 * Base page for screens hosted in content_frame of an AppCompatActivity: onAttach rejects any
 * other host, onCreate turns on options menus and makes a MovieSearch helper that lives until
 * onDestroy. Subclasses get title helpers that write to the host's support action bar or to
 * KankanToolbarActivity's central title view, and transactions that replace pages or hide the
 * current one and add another with a back-stack entry. They also get free-space formatting for a
 * download path, ready-made menu items and a single progress dialog. The menu's search item opens
 * SearchActivity, and onBackPressed is the hook KankanToolbarActivity calls when a subclass
 * overrides it.
 */
package com.alnolia.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.search.MovieSearch;
import com.alnolia.phone.util.PreferenceManager;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.util.Locale;

/**
 * 带 Toolbar 的 Fragment 基类    <br>
 * 本类包含Fragment基本的生命周期以及菜单处理
 * <p>
 * 对于菜单处理, 当有多处需要更新菜单内容的时候,
 * 可调用{@link #refreshActionbarMenu()}进行更新
 * 如需更新菜单内容, 请覆盖{@link #onCreateOptionsMenu(Menu, MenuInflater)}
 * 和 {@link #onOptionsItemSelected(MenuItem)} 其中前者为填充菜单,
 * 后者为响应菜单动作
 */
public abstract class KankanToolbarFragment extends Fragment {

    /**
     * Menu item ids; the add helpers below also use each value as the item's sort order, so items
     * 1 to 7 sit on the bar in id order.
     */
    public static final int MENU_PLAY_RECORD = 1;
    public static final int MENU_SEARCH = 2;
    public static final int MENU_SCAN_ID = 3;
    public static final int MENU_CANCEL_DELETE_ID = 4;
    public static final int MENU_CANCEL_DELETE_FOLDER_ID = 5;
    public static final int MENU_UNBIND_DEVICE = 6;
    public static final int MENU_DOWNLOAD = 7;
    private static final String TAG = "KankanFragment";
    /**
     * Host set in onAttach and cleared in onDetach, so getAppCompatActivity returns null outside
     * that span.
     */
    private AppCompatActivity mActivity;
    /**
     * Made in onCreate; onResume resets its submit flag and onDestroy closes its adapter cursor.
     */
    protected MovieSearch mMovieSearch;
    /**
     * The one dialog showProgress keeps; a new call dismisses the previous one first.
     */
    private ProgressDialog progress;

    public AppCompatActivity getAppCompatActivity() {
        return mActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        // Any host that is not an AppCompatActivity fails attach at once, which the setTitle casts
        // below depend on.
        if (!(activity instanceof AppCompatActivity)) {
            throw new IllegalStateException(getClass().getSimpleName()
                    + " must be attached to a AppCompatActivity.");
        }

        mActivity = (AppCompatActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMovieSearch = new MovieSearch(getActivity());
        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // on this page.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the submit flag each time the page comes back to the front.
        if (mMovieSearch != null) {
            mMovieSearch.setSubmit(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports this page's destruction to the application object before the search helper's
        // cursor is closed.
        PhoneKankanApplication.from(getActivity()).onDestroyed(this);
        mMovieSearch.closeAdapterCursor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * 用于更新ActionBar 菜单 调用这个方法会回调{@link #onCreateOptionsMenu(Menu, MenuInflater)}
     */
    public void refreshActionbarMenu() {
        try {
            if (getActivity() != null) {
                // Makes the framework rebuild the menu, which calls onCreateOptionsMenu again;
                // while detached, or if this throws, nothing changes.
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search item opens SearchActivity with no extras through openActivity; other ids
            // go to the default handling, which returns false.
            case MENU_SEARCH:
                openActivity(SearchActivity.class, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * 设置Fragment对应的Activity(必须是{@link AppCompatActivity} 的子类)的Title
     *
     * @param title 要设置的Title
     */
    protected void setTitle(CharSequence title) {
        // The cast holds while attached because onAttach accepts only AppCompatActivity hosts; no
        // activity or no support action bar makes this a no-op.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(title);
            }
        }
    }

    /**
     * 设置Fragment对应的Activity(必须是{@link AppCompatActivity} 的子类)的Title
     *
     * @param resId 要设置的Title来自res资源的id
     */
    protected void setTitle(int resId) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(resId);
            }
        }
    }

    protected void setCentralTitle(CharSequence title) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof KankanToolbarActivity) {
                // Acts only inside a KankanToolbarActivity whose toolbar holds
                // tv_toolbar_central_title; the standard title is then emptied so the two do not
                // both show.
                TextView tvTitle = (TextView) ((KankanToolbarActivity) activity).toolbar
                        .findViewById(R.id.tv_toolbar_central_title);
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);

                setTitle("");
            }
        }
    }

    protected void setCentralTitle(int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof KankanToolbarActivity) {
                TextView tvTitle = (TextView) ((KankanToolbarActivity) activity).toolbar
                        .findViewById(R.id.tv_toolbar_central_title);
                tvTitle.setText(resId);
                tvTitle.setVisibility(View.VISIBLE);

                setTitle("");
            }
        }
    }

    /**
     * Swaps the page in content_frame through this page's own FragmentManager with no back-stack
     * entry, so this page is removed and Back cannot return to it.
     */
    protected void replaceFragment(Class<?> fragmentCls, Bundle args) {
        Fragment fragment = Fragment.instantiate(getActivity(), fragmentCls.getName(), args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
    }

    protected void openFragment(Fragment from, Class<?> toCls, Bundle args) {
        Fragment to = Fragment.instantiate(getActivity(), toCls.getName(), args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
                R.anim.right_out);
        // The current page is hidden, not removed, so it keeps its view and state; popping the
        // entry removes the new page and shows it again.
        transaction.hide(from);
        transaction.add(R.id.content_frame, to);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    protected void replaceFragment(Fragment from, Class<?> toCls, int containerId, Bundle args) {
        Fragment fragment = Fragment.instantiate(getActivity(), toCls.getName(), args);
        // Unlike the two-argument forms, these use the activity's support FragmentManager and a
        // container the caller chooses.
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
                R.anim.right_out);
        transaction.replace(containerId, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    protected void openFragment(Fragment from, Class<?> toCls, int containerId, Bundle args) {
        Fragment to = Fragment.instantiate(getActivity(), toCls.getName(), args);
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in,
                R.anim.right_out);
        transaction.hide(from);
        transaction.add(containerId, to);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 读取磁盘空间余量并格式化显示
     */
    protected String formatStorageUsageString(String downloadPath) {
        // Returns an empty string while detached, as the format string comes from the activity's
        // resources.
        if (getActivity() == null) {
            return "";
        }

        // An empty or null path gives the unavailable-path text instead of a formatted size.
        return !TextUtils.isEmpty(downloadPath) ? String.format(getActivity().getString(
                R.string.storage_usage), getAvailableSize(downloadPath)) : "下载路径不可用";
    }

    /**
     * 读取磁盘空间余量并按给定前缀格式化显示
     */
    protected String formatStorageUsageString(String usageStr, String downloadPath) {
        if (getActivity() == null) {
            return "";
        }

        // usageStr becomes part of the format pattern, so any % in it must be written as %%; the
        // size fills the first argument.
        return !TextUtils.isEmpty(downloadPath) ? String.format(usageStr + "%1$s",
                getAvailableSize(downloadPath)) : "下载路径不可用";
    }

    /**
     * 读取磁盘空间余量
     */
    protected String getAvailableSize(String downloadPath) {
        String available = "下载路径不可用";
        if (!TextUtils.isEmpty(downloadPath)) {
            try {
                // StatFs throws on a path it cannot read, and the catch keeps the unavailable-path
                // text as the result.
                StatFs statfs = new StatFs(downloadPath);
                long blockSize = statfs.getBlockSize();
                long availableBlock = statfs.getAvailableBlocks();

                // Block count times block size; for example 262144 free blocks of 4096 bytes give
                // 1073741824 bytes, which formatSize shows as 1.00GB.
                available = formatSize(availableBlock * blockSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return available;
    }

    /**
     * Scales bytes with whole-number division at the KB and MB steps, so fractions appear only in
     * GB. Examples: 512 stays 0.00KB; 2000000 gives kb 1953 and mb 1, so 1.00MB; mb 1000 gives
     * 1000/1024f, so 0.98GB.
     */
    protected String formatSize(long size) {
        String suffix = "KB";
        float fileSize = 0f;

        if (size >= 1024) {
            suffix = "KB";
            long kb = size / 1024;
            fileSize = kb;
            if (kb >= 1024) {
                suffix = "MB";
                long mb = kb / 1024;
                fileSize = mb;
                if (mb >= 1000) {
                    suffix = "GB";
                    fileSize = mb / 1024f;
                }
            }
        }

        // Locale.US keeps a dot as the decimal mark whatever the device locale.
        return String.format(Locale.US, "%.2f", fileSize) + suffix;
    }

    protected boolean externalMemoryAvailable() {
        // True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
        // unavailable.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    protected void openActivity(Class<? extends KankanToolbarActivity> clazz, Bundle arguments) {
        Intent intent = new Intent(getActivity(), clazz);
        if (arguments != null) {
            // The arguments become intent extras, which KankanToolbarActivity's showFragment hands
            // to its page.
            intent.putExtras(arguments);
        }
        startActivity(intent);
    }

    protected void openKankanActivity(Class<? extends KankanActivity> clazz, Bundle arguments) {
        Intent intent = new Intent(getActivity(), clazz);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        startActivity(intent);
    }

    protected void finish() {
        final FragmentManager fm = getFragmentManager();
        // Pops one entry of this page's FragmentManager; it never finishes the activity, and on an
        // empty stack nothing is removed.
        fm.popBackStack();
    }

    /**
     * Empty by default; KankanToolbarActivity hands Back to a page that overrides it, and toolbar
     * home to that page's onOptionsItemSelected (to a WifiDirectSelectFileFragment's onBackPressed).
     */
    public void onBackPressed() {
    }

    public void showReloadDialog() {
        // Only logs here.
        XLLog.d(TAG, "需要重新登录");
    }

    protected final void addScanMenu(Menu menu) {
        // Order 3 with SHOW_AS_ACTION_IF_ROOM, so the item moves to the overflow when the bar
        // lacks space.
        MenuItem item = menu.add(0, MENU_SCAN_ID, 3, "扫描");
        item.setIcon(R.drawable.local_scan);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected final MenuItem addCancelDeleteMenu(Menu menu) {
        // Returns the item so the caller can change it later; the folder variant uses the same
        // text under id 5.
        MenuItem item = menu.add(0, MENU_CANCEL_DELETE_ID, 4, "编辑");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return item;
    }

    protected final void addCancelDeleteFolderMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_CANCEL_DELETE_FOLDER_ID, 5, "编辑");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected final void addPlayRecordMenu(Menu menu) {
        MenuItem playItem = menu.add(0, MENU_PLAY_RECORD, 1, "播放记录");
        playItem.setIcon(R.drawable.action_bar_play_record);
        playItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    protected final void addSearchMenu(Menu menu) {
        MenuItem searchItem = menu.add(0, MENU_SEARCH, 2, "搜索");
        searchItem.setIcon(R.drawable.action_bar_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    protected void addRefreshMenu(Menu menu) {
        // Id 102 with order 0 and SHOW_AS_ACTION_NEVER puts refresh first in the overflow list.
        MenuItem refreshItem = menu.add(0, 102, 0, R.string.menu_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    protected void addHotAppMenu(Menu menu) {
        // Ids 107 and 108 share order 106, so both land after the numbered items and keep their
        // add order between themselves.
        MenuItem hotApp = menu.add(0, 107, 106,
                "热门推荐");
        hotApp.setIcon(R.drawable.action_bar_hotapp);
        hotApp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    protected void addHotGameMenu(Menu menu) {
        MenuItem item = menu.add(0, 108, 106,
                R.string.menu_game_recommend);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon reflects the stored clicked flag; refreshActionbarMenu redraws it after the
        // flag changes.
        if (PreferenceManager.instance().hasClickedHotGameMenu()) {
            item.setIcon(R.drawable.action_bar_hotgame_normal_after_click);
        } else {
            item.setIcon(R.drawable.action_bar_hotgame_normal);
        }
    }

    protected void addDownloadMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_DOWNLOAD, MENU_DOWNLOAD, "下载");
        item.setIcon(R.drawable.action_bar_download);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    protected final void addUnBindMenu(Menu menu) {
        // Id and order are both 6, and the item always shows on the bar.
        menu.add(0, MENU_UNBIND_DEVICE, MENU_UNBIND_DEVICE, "解绑").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    protected void collapseSearchView() {
        mMovieSearch.collapseSearchView();
    }

    @Override
    public void startActivity(Intent intent) {
        // Routes through the host activity's startActivity, so a KankanToolbarActivity host plays
        // its forward slide here too.
        getActivity().startActivity(intent);
    }

    public void showProgress(String message) {
        // Each call closes the dialog of an earlier call and keeps only the new one.
        dismissProgress();
        progress = new ProgressDialog(getActivity());
        progress.setMessage(message);
        progress.setCancelable(true);
        // Back cancels the dialog, but a touch outside it does not.
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.progress_drawable_animation));
        progress.show();
    }

    public void dismissProgress() {
        // The field is not cleared, so dismiss and cancel run on the last dialog on every call.
        if (progress != null) {
            progress.dismiss();
            progress.cancel();
        }
    }
}
