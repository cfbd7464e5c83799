/*
 * Shows the locally scanned video list, lets the user play, multi-select and delete entries, and
 * starts full-disk scans or imports. Videos come from LocalVideoDao through reloadData into
 * LocalVideoAdapter, and scan progress arrives through scanListener, which SDCardMonitor receives
 * in onResume. menuStatus is the shared state: EDIT means selection mode, CANCEL means a list with
 * items that can be edited, and NONE means an empty list. The toolbar title, the bottom panel, the
 * adapter mode and back handling all follow it. Deletion runs on a worker thread and returns to
 * the UI through mainHandler.
 */
package com.alnolia.phone.local;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.event.EventCenter;
import com.alnolia.event.EventObserver;
import com.alnolia.nativeproxy.NativeDownloadProxy;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.fileimport.FileImportManager;
import com.alnolia.phone.local.privacy.util.PrivacyFolderUtil;
import com.alnolia.phone.local.wifidirect.WifiDirectListFragment;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.KanKanDialog;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.util.SDCardMonitor;
import com.alnolia.phone.util.SDCardPathUtil;
import com.alnolia.phone.util.Util;
import com.alnolia.phone.widget.CommonEmptyView;
import com.xiangchao.kankan.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 本地视频列表
 */
public class LocalVideoFragment extends KankanToolbarBaseMenuFragment implements EventObserver {

    /**
     * Event id this fragment registers for in onCreate; when it fires, onEvent reloads the list
     * from the database.
     */
    public static final String ADD_EXTERNAL_VIDEO_EVENT = "add_external_video";

    /**
     * Adapter mode for plain browsing; enterEditMode switches the adapter to mode 2 and
     * exitEditMode restores this value.
     */
    public static final int MODE_NORMAL = 0; // 0表示正常模式
    private ListView listView;  // 本地视频列表
    // 无本地视频时候的提示view
    private CommonEmptyView emptyView;
    private View tipsView; // 底部扫描提示
    private TextView loadingMoreText; // 扫描中提示
    // 视频编辑面板
    private View downloadControlLayout;
    private TextView selectAllText; // 全选
    private TextView deleteText; // 删除
    private View selectAllLayout; // 全选布局
    private View headerView;
    private View privacyFolderView;
    private View transferFolderView;
    private View deleteLayout; // 删除布局
    private TextView scanText; // 全盘扫描(未扫描过) 重新扫描(扫描过)
    private TextView importText;  // 导入视频
    private LocalVideoAdapter adapter; // listview适配器
    private LocalVideoDao videoDao; // 本地视频表操作接口
    private LocalPlayRecordDao playRecordDao; // 播放记录表操作接口
    private ScanTipRunnable scanTipRunnable; // 更新扫描提示动画task
    private KanKanDialog dialog; // 删除视频的对话框
    private ProgressDialog progressDialog;
    private Handler mainHandler; // 删除本地视频的时候，handler保证dialog的处理在主线程
    // 记录点击播放的未播放视频位置，返回时更新其播放状态
    private int pendingPosition = Integer.MAX_VALUE;
    /**
     * Starts as CANCEL; reloadData moves it to NONE when the list is empty and back to CANCEL when
     * items appear, but never leaves EDIT.
     */
    private MenuStatus menuStatus = MenuStatus.CANCEL;
    /**
     * Starts true so initViews runs the device feature check; it becomes false when the device
     * lacks Wi-Fi Direct.
     */
    private boolean hasWifiDirect = true;
    /**
     * Created with the fragment on the constructing thread; it drives the scan tip animation and
     * is cleared in onPause and when a scan ends.
     */
    private Handler handler = new Handler();
    /**
     * One listener serves every clickable control in the layout and branches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_all_ll:
                    int selectedCount = adapter.toggleSelectAll();
                    updateSelectedCount(selectedCount);
                    break;
                case R.id.del_ll:
                    SparseBooleanArray checkedItems = adapter.getCheckedItems();
                    // Any entry stored under key -1 is dropped first, so it is neither counted nor
                    // passed on for deletion.
                    checkedItems.delete(-1);
                    // With nothing selected no dialog is shown; updateSelectedCount also disables
                    // the delete button in that case.
                    if (checkedItems.size() > 0) {
                        showDeleteDialog(checkedItems);
                    }
                    break;
                case R.id.local_video_scan:
                    // 正在编辑, 现退出编辑状态再扫描
                    if (isEditMode()) {
                        exitEditMode();
                    }
                    startScan();
                    break;
                case R.id.local_video_import:
                    // 正在编辑, 现退出编辑状态再导入
                    if (isEditMode()) {
                        exitEditMode();
                    }
                    importVideos();
                    break;
                case R.id.local_video_listview_privacy_folder_rl:
                    PrivacyFolderUtil.openPrivacyFolder(getActivity());
                    break;
                case R.id.local_video_listview_transfer_folder_rl:
                    KankanToolbarFragmentActivity.startFragment(getActivity(), WifiDirectListFragment.class, null);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handed to SDCardMonitor in onResume; the monitor calls it on scan start, on each batch of
     * results and on finish.
     */
    private final LocalVideoScanner.OnScanListener scanListener = new LocalVideoScanner.OnScanListener() {

        @Override
        public void onScanStart() {
            // Detaching and reattaching the adapter forces the ListView to rebuild its rows for
            // the scanning state.
            LocalVideoFragment.this.listView.setAdapter(null);
            LocalVideoFragment.this.tipsView.setVisibility(View.VISIBLE);
            // reset() sets dotCount to 0 and returns the same runnable, so the dot animation
            // always starts from the bare text.
            LocalVideoFragment.this.handler.post(LocalVideoFragment.this.scanTipRunnable.reset());
            LocalVideoFragment.this.scanText.setVisibility(View.GONE);
            LocalVideoFragment.this.importText.setVisibility(View.GONE);
            LocalVideoFragment.this.listView.setAdapter(LocalVideoFragment.this.adapter);
            // 判断是否需要剔除被删除的历史扫描文件
            Iterator<LocalVideo> iterator = LocalVideoFragment.this.adapter.getVideos().iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    LocalVideo video = iterator.next();
                    File file = new File(video.path);
                    if (!file.exists() || LocalVideoFragment.this.hasNoMediaFile(video.path)) {
                        LocalVideoFragment.this.videoDao.deleteByPath(video.path);
                        iterator.remove();
                        LocalVideoFragment.this.deleteRecordByPath(video.path);
                    }
                }
            }
            LocalVideoFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFinish() {
            // Scan callbacks can arrive after the fragment is detached; without an activity,
            // getString and the views cannot be used, so the update is skipped.
            if (LocalVideoFragment.this.getActivity() != null) {
                LocalVideoFragment.this.handler.removeCallbacks(LocalVideoFragment.this.scanTipRunnable);
                LocalVideoFragment.this.adapter.setDataUpdated(true);
                LocalVideoFragment.this.reloadData();
                if (LocalVideoFragment.this.adapter.getCount() > 0) {
                    KKToast.showText(LocalVideoFragment.this.getString(R.string.stop_scan_tips), Toast.LENGTH_SHORT);
                } else {
                    KKToast.showText(LocalVideoFragment.this.getString(R.string.scan_no_file_tips), Toast.LENGTH_SHORT);
                }
                // The scan time must be saved before updateScanTips(true), because that call reads
                // the stored time to build the "last scanned" text.
                LocalVideoFragment.this.saveScanTime();
                LocalVideoFragment.this.updateScanTips(true); // 更新扫描提示
            }
        }

        @Override
        public void onScanUpdate(List<LocalVideo> videos) {
            if (LocalVideoFragment.this.getActivity() != null) {
                LocalVideoFragment.this.adapter.setDataUpdated(true);
                LocalVideoFragment.this.reloadData();
            }
        }

    };
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalVideo localVideo = (LocalVideo) LocalVideoFragment.this.listView.getItemAtPosition(position);
            // Mode 2 is the edit mode set by enterEditMode, so a tap toggles the row's check
            // instead of playing it.
            if (LocalVideoFragment.this.adapter.getMode() == 2) {
                LocalVideoFragment.this.adapter.toggleItemChecked(position);
                int selectedCount = LocalVideoFragment.this.adapter.getCheckedCount();
                LocalVideoFragment.this.updateSelectedCount(selectedCount);
                LocalVideoFragment.this.adapter.notifyDataSetChanged();
            } else if (SDCardPathUtil.isPathSDCardUsable(LocalVideoFragment.this.getActivity(), localVideo.path)) {
                File file = new File(localVideo.path);
                FragmentActivity activity = LocalVideoFragment.this.getActivity();
                // 文件存在则直接播放本地文件
                if (file.exists()) {
                    LocalFragment.playLocalVideo(activity, file.getName(), localVideo.path, "105");
                    // 未播放的话，保存当前position
                    if (localVideo.status == 1) {
                        LocalVideoFragment.this.pendingPosition = position;
                    }
                } else {
                    // 文件已被删除, 剔除该扫描视频
                    LocalVideoFragment.this.videoDao.deleteByPath(localVideo.path);
                    LocalVideoFragment.this.deleteRecordByPath(localVideo.path);
                    LocalVideoFragment.this.adapter.removeVideo(localVideo);
                    KKToast.showText(activity.getString(R.string.local_file_not_exist), Toast.LENGTH_LONG);
                }
            } else {
                KKToast.showText(LocalVideoFragment.this.getString(R.string.local_sdcard_not_exist_play_failure),
                        Toast.LENGTH_SHORT);
            }
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;
            // A long press only enters edit mode and checks the pressed row; in edit mode it
            // returns false and the event goes on as a normal click.
            if (!LocalVideoFragment.this.isEditMode()) {
                LocalVideoFragment.this.enterEditMode();
                LocalVideoFragment.this.adapter.toggleItemChecked(position);
                int selectedCount = LocalVideoFragment.this.adapter.getCheckedCount();
                LocalVideoFragment.this.updateSelectedCount(selectedCount);
                LocalVideoFragment.this.adapter.notifyDataSetChanged();
                result = true;
            }
            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoDao = new LocalVideoDao();
        playRecordDao = new LocalPlayRecordDao();
        adapter = new LocalVideoAdapter(getActivity(), new ArrayList<LocalVideo>(), playRecordDao);
        // Bound to the activity's main looper so the delete worker thread can post UI updates back
        // to the main thread.
        mainHandler = new Handler(getActivity().getMainLooper());
        // Paired with the unregister in onDestroy, so the subscription lasts as long as the
        // fragment.
        EventCenter.getInstance().register(this, ADD_EXTERNAL_VIDEO_EVENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through getView(), so initViews must run after onCreateView has
        // inflated the layout.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clears the data-updated flag on each resume; resetSelection and the scan callbacks
            // set and read the same flag.
            adapter.setDataUpdated(false);

            if (pendingPosition != Integer.MAX_VALUE) {
                LocalVideo localVideo = adapter.getVideo(pendingPosition);
                // 更新播放状态
                if (localVideo != null && localVideo.status == 1) {
                    LocalPlayRecord record = playRecordDao.findByPath(localVideo.path);
                    // Only a saved, non-new play record proves the video was opened. Status then
                    // goes from 1 to 2 and is written back. If the user backed out before a record
                    // was written, the video stays unplayed.
                    if (record != null && !record.isNewRecord()) {
                        localVideo.status = 2;
                        videoDao.update(localVideo);
                    }
                }
                pendingPosition = Integer.MAX_VALUE;
            }

            reloadData();
            // While no scan is running the static tip is shown; during a running scan the dot
            // animation restarts from zero, since onPause had removed it.
            if (!SDCardMonitor.getsInstance().isScanning()) {
                handler.removeCallbacks(scanTipRunnable);
                updateScanTips(true);
            } else {
                handler.post(scanTipRunnable.reset());
            }
            // The listener is set on every resume, so scan events reach this fragment again after
            // another screen had it.
            SDCardMonitor.getsInstance().setOnScanListener(scanListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting tip animation while the fragment is not visible; onResume
        // restarts it when a scan is still running.
        handler.removeCallbacks(scanTipRunnable);
    }

    /**
     * Redraws the list only if a scan update or refreshList set the data-updated flag, and then
     * clears that flag.
     */
    public void resetSelection() {
        if (getActivity() != null) {
            if (adapter != null && adapter.isDataUpdated()) {
                adapter.setDataUpdated(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventCenter.getInstance().unregister(this, ADD_EXTERNAL_VIDEO_EVENT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The edit/cancel item is created on first use and reused after that; its title mirrors
        // menuStatus.
        MenuItem deleteMenu = menu.findItem(MENU_CANCEL_DELETE_ID);

        if (deleteMenu == null) {
            deleteMenu = addCancelDeleteMenu(menu);
        }

        switch (menuStatus) {
            case EDIT:
                deleteMenu.setTitle("取消");
                break;

            case CANCEL:
                deleteMenu.setTitle("编辑");
                break;

            case NONE:
                // An empty list has nothing to edit, so the item stays in the menu but shows no
                // title.
                deleteMenu.setTitle("");
                break;

            default:
                break;
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CANCEL_DELETE_ID:
                switch (menuStatus) {
                    case EDIT:
                        exitEditMode();
                        break;

                    case CANCEL:
                        // 正在扫描中, 禁止编辑
                        if (SDCardMonitor.getsInstance().isScanning()) {
                            KKToast.showText("正在扫描,请稍后编辑...", Toast.LENGTH_SHORT);
                        } else {
                            enterEditMode();
                        }
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every selection is reported as handled, including item ids this fragment does not know.
        return true;
    }

    /**
     * Scans only when a usable storage path exists; a request during a running scan is ignored
     * rather than restarting it.
     */
    private void startScan() {
        if (SDCardPathUtil.isHasUsablePath(getActivity())) {
            if (!SDCardMonitor.getsInstance().isScanning()) {
                SDCardMonitor.getsInstance().startScanLocalVideo();
            }
        } else {
            KKToast.showText(getActivity().getString(R.string.local_sdcard_not_exist_scan_failure),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the select-all/delete panel, switches the adapter to mode 2 and starts with zero
     * selected, so delete is disabled.
     */
    private void enterEditMode() {
        if (!isEditMode()) {
            menuStatus = MenuStatus.EDIT;
            downloadControlLayout.setVisibility(View.VISIBLE);
            refreshActionbarMenu();
            adapter.setMode(2);
            adapter.notifyDataSetChanged();
            updateSelectedCount(0);
        }
    }

    /**
     * Called from the menu, back press, dialogs, scan and import. It returns to CANCEL or, if
     * deletion emptied the list, to NONE, and clears both the ListView choices and the adapter's
     * checked items.
     */
    public void exitEditMode() {
        // 要判断是否处于编辑状态
        if (isEditMode()) {
            if (adapter.getCount() > 0) {
                menuStatus = MenuStatus.CANCEL;
            } else {
                menuStatus = MenuStatus.NONE;
            }
            downloadControlLayout.setVisibility(View.GONE);
            refreshActionbarMenu();
            if (getActivity() instanceof MainActivity) {
            }
            listView.clearChoices();
            listView.requestLayout();
            adapter.setMode(MODE_NORMAL);
            adapter.setCheckedItems(new SparseBooleanArray());
            // Reattaching the adapter rebuilds all rows so no checkbox state from edit mode stays
            // on screen.
            listView.setAdapter(null);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // 判断是否显示没视频时的提示
            if (adapter.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    protected void updateSelectedCount(int count) {
        // The count is inserted into the localized template as a string; for example 3 enables
        // delete, and 0 disables both the text and the layout click.
        deleteText.setText(String.format(getString(R.string.bottom_delete_select_some), count + ""));
        // 完成,删除按钮状态为 可编辑
        if (count > 0) {
            deleteText.setEnabled(true);
            deleteLayout.setClickable(true);
        } else {
            deleteText.setEnabled(false);
            deleteLayout.setClickable(false);
        }
    }

    @SuppressLint("InlinedApi")
    private void initViews() {
        emptyView = (CommonEmptyView) getView().findViewById(R.id.empty_view);
        // Shows the extra empty-state hint only when the Util check passes; otherwise the bottom
        // text is blanked.
        if (Util.updateKankanPlayerSupportedDevice()) {
            emptyView.setBottomText(R.string.local_no_scan_video_tip4);
        } else {
            emptyView.setBottomText("");
        }
        // 底部提示 ， loadingMorText + tips, 扫描中默认显示在loadingMorText, 不在扫描中则显示在tips里
        tipsView = getView().findViewById(R.id.tips);
        loadingMoreText = (TextView) tipsView.findViewById(R.id.local_video_loading_more);
        scanText = (TextView) tipsView.findViewById(R.id.local_video_scan);
        scanText.setOnClickListener(clickListener);
        importText = (TextView) tipsView.findViewById(R.id.local_video_import);
        importText.setOnClickListener(clickListener);

        // false keeps the layout's default text when no scan has happened yet; only later
        // refreshes write the "scan now" prompt.
        updateScanTips(false);  // 首次创建界面时更新扫描提示
        // 视频编辑部分
        downloadControlLayout = getView().findViewById(R.id.download_control_layout);
        selectAllText = (TextView) downloadControlLayout.findViewById(R.id.select_all_tv);
        deleteText = (TextView) downloadControlLayout.findViewById(R.id.delete_tv);
        selectAllLayout = downloadControlLayout.findViewById(R.id.select_all_ll);
        selectAllLayout.setOnClickListener(clickListener);
        deleteLayout = downloadControlLayout.findViewById(R.id.del_ll);
        deleteLayout.setOnClickListener(clickListener);
        // LIST部分
        listView = (ListView) getView().findViewById(R.id.local_list_view);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        scanTipRunnable = new ScanTipRunnable();
        // 顶部标签
        headerView = getView().findViewById(R.id.local_video_listview_header_view);
        privacyFolderView = headerView.findViewById(R.id.local_video_listview_privacy_folder_rl);
        transferFolderView = headerView.findViewById(R.id.local_video_listview_transfer_folder_rl);
        listView.setAdapter(adapter);
        privacyFolderView.setOnClickListener(clickListener);
        transferFolderView.setOnClickListener(clickListener);
        if (hasWifiDirect) {
            // The Wi-Fi Direct transfer entry is hidden on devices without that system feature.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
                hasWifiDirect = true;
            } else {
                hasWifiDirect = false;
            }
        }
        if (!hasWifiDirect) {
            transferFolderView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the last scan time with a "scan again" link when the scan preference is set and a time
     * text exists. Otherwise, only when isShowScanNow is true, it shows the "not scanned" text
     * with a "scan now" link. Both buttons are always made visible, which undoes their hiding in
     * onScanStart.
     */
    private void updateScanTips(boolean isShowScanNow) {
        PreferenceManager preferenceManager = PreferenceManager.instance();
        String lastScanTime = getLastScanTimeText();
        // 读取是否首次扫描的标记位
        if (preferenceManager.retriveTipLocalVideoScanPreference() && !TextUtils.isEmpty(lastScanTime)) {
            loadingMoreText.setText(String.format(getString(R.string.local_scan_last_time), lastScanTime));
            scanText.setText(Html.fromHtml("<u>" + getString(R.string.local_scan_again) + "</u>"));
        } else {
            // 未扫描过时按需显示立即扫描
            if (isShowScanNow) {
                loadingMoreText.setText(getString(R.string.local_scan_no));
                scanText.setText(Html.fromHtml("<u>" + getString(R.string.local_scan_now) + "</u>"));
            }
        }
        scanText.setVisibility(View.VISIBLE);
        importText.setVisibility(View.VISIBLE);

    }

    /**
     * Import is handed to FileImportManager only when a usable storage path exists; otherwise a
     * toast explains why nothing happened.
     */
    private void importVideos() {
        if (SDCardPathUtil.isHasUsablePath(getActivity())) {
            FileImportManager.getInstance().startImport(getActivity());
        } else {
            KKToast.showText(getActivity().getString(R.string.local_sdcard_not_exist_import_failure), Toast.LENGTH_SHORT);
        }
    }

    public void showDeleteDialog(final SparseBooleanArray checkedItems) {
        KanKanDialog.Builder builder = new KanKanDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.tip));
        View layout = getActivity().getLayoutInflater().inflate(R.layout.local_video_delete_dialog_layout, null);
        // The dialog's checkbox decides whether the video files on disk are removed as well as
        // their list and database entries.
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.isDeleteFile);
        builder.setView(layout);
        builder.setPositiveButton(getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Context activity = LocalVideoFragment.this.getActivity();
                LocalVideoFragment.this.progressDialog = new ProgressDialog(activity);
                LocalVideoFragment.this.progressDialog.setMessage(activity.getString(R.string.waiting));
                // The progress dialog cannot be cancelled, so the user waits until the worker
                // thread posts its dismissal.
                LocalVideoFragment.this.progressDialog.setCancelable(false);
                LocalVideoFragment.this.progressDialog.setIndeterminateDrawable(getResources()
                        .getDrawable(R.drawable.progress_drawable_animation));
                LocalVideoFragment.this.progressDialog.show();
                new Thread() {

                    @Override
                    public void run() {
                        // Database and file deletion run off the main thread; only exitEditMode
                        // and the dismissal are posted back through mainHandler.
                        LocalVideoFragment.this.deleteVideos(checkedItems, checkBox.isChecked());
                        // 在主线程里更新界面
                        LocalVideoFragment.this.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                LocalVideoFragment.this.exitEditMode();
                                LocalVideoFragment.this.progressDialog.dismiss();
                            }
                        });
                    }
                }.start();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also leaves edit mode, so the checked rows are cleared instead of
                // kept for a later attempt.
                LocalVideoFragment.this.exitEditMode();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * 删除选中的视频及其播放记录
     * 
     * @param checkedItems 选中元素下标列表
     * @param deleteFiles 是否删除文件视频
     */
    private void deleteVideos(final SparseBooleanArray checkedItems, final boolean deleteFiles) {
        // 从适配器删除
        List<LocalVideo> deleteVideos = new ArrayList<LocalVideo>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                deleteVideos.add(adapter.getVideo(checkedItems.keyAt(i)));
            }
        }
        adapter.removeVideos(deleteVideos);
        // 删除数据库和物理文件
        for (LocalVideo video : deleteVideos) {
            videoDao.deleteByPath(video.path);
            deleteRecordByPath(video.path);
            // Files are deleted only when the box was ticked and the file still exists; a file
            // that is already gone is skipped without error.
            if (deleteFiles) {
                File file = new File(video.path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private void reloadData() {
        // A fresh DAO is created on each reload before the full video list is read from the
        // database.
        videoDao = new LocalVideoDao();
        adapter.setVideos(videoDao.find());
        if (adapter.getCount() == 0) {
            menuStatus = MenuStatus.NONE;
        } else {
            if (menuStatus == MenuStatus.NONE) {
                menuStatus = MenuStatus.CANCEL;
            }
        }
        refreshActionbarMenu();

        // The empty view and the list are shown as alternatives, so exactly one of them is visible
        // after each reload.
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void deleteRecordByPath(String path) {
        String newPath = path;
        // For files ending in ".xv", matched case-insensitively, the play record is keyed by the
        // play URI from NativeDownloadProxy, not the raw path, so that URI must be used to find
        // and delete it.
        if (path.toLowerCase(Locale.US).endsWith(".xv")) {
            newPath = NativeDownloadProxy.getInstance().getPlayUri(new File(path)).toString();
        }
        playRecordDao.deleteByPath(newPath);
    }

    /**
     * 重载数据
     */
    public void refreshList() {
        // Reloads only while attached, and marks the data as updated so a later resetSelection
        // redraws the rows.
        if (getActivity() != null) {
            adapter.setDataUpdated(true);
            reloadData();
        }
    }

    private boolean isOverOneDay(long lastTime, long currentTime) {
        // Milliseconds are turned into whole seconds and compared with 86400 (24 × 3600); for
        // example a difference of 90,000,000 ms is 90,000 s and counts as over a day.
        long interval = (currentTime - lastTime) / (1000);

        return interval >= (24 * 3600);

    }

    private String getLastScanTimeText() {
        // The stored text is written as "HH:mm" by saveScanTime. The numeric value -1 is treated
        // as no saved time, and then the text is returned as stored.
        String lastScanTime = PreferenceManager.instance().retriveLastLocalVideoScanTime();
        long lastScanTimeValue = PreferenceManager.instance().retriveLastLocalVideoScanTimeValue();
        if (lastScanTimeValue != -1) {
            long currentTime = System.currentTimeMillis();
            // Scans older than a day are shown as a "MM/dd" date instead of a time of day, since a
            // bare time would be misleading.
            if (isOverOneDay(lastScanTimeValue, currentTime)) {
                lastScanTime = formatTime(lastScanTimeValue, "MM/dd");
            }
        }
        return lastScanTime;
    }

    private void saveScanTime() {
        long scanTime = System.currentTimeMillis();
        String scanTimeText = formatTime(scanTime, "HH:mm");
        PreferenceManager.instance().saveLastLocalVideoScanTimeValue(scanTime);
        PreferenceManager.instance().saveLastLocalVideoScanTime(scanTimeText);
    }

    private String formatTime(long time, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(new Date(time));
    }

    /**
     * Builds the .nomedia path in the file's own folder; for example "/sdcard/Movies/a.mp4" gives
     * "/sdcard/Movies/.nomedia". A path that is empty or has no slash is never treated as having
     * one.
     */
    private boolean hasNoMediaFile(String path) {
        boolean hasNoMediaFile = false;
        if (!TextUtils.isEmpty(path) && path.contains("/")) {
            String noMediaFile = path.substring(0, path.lastIndexOf("/") + 1) + ".nomedia";
            if (new File(noMediaFile).exists()) {
                hasNoMediaFile = true;
            }
        }
        return hasNoMediaFile;
    }

    public boolean isEditMode() {
        return menuStatus == MenuStatus.EDIT;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode; otherwise it is passed to the base fragment.
        if (menuStatus == MenuStatus.EDIT) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    private enum MenuStatus {
        EDIT, CANCEL, NONE,
    }

    /**
     * Animates the scanning tip and reposts itself every 300 ms until removeCallbacks stops it.
     * dotCount values 0, 1, 2, 3 show the base text and then add one dot each time, and at 4 the
     * base text returns. A full cycle therefore takes 1.2 s.
     */
    private class ScanTipRunnable implements Runnable {

        private int dotCount = 0;

        public ScanTipRunnable reset() {
            dotCount = 0;
            return this;
        }

        @Override
        public void run() {
            if (dotCount % 4 == 0) {
                loadingMoreText.setText(getString(R.string.scanning_tips));
            } else {
                loadingMoreText.setText(loadingMoreText.getText() + ".");
            }
            handler.postDelayed(scanTipRunnable, 300);
            ++dotCount;
        }

    }

    @Override
    public void onEvent(Object sender, String eventId) {
        // Events can arrive while the fragment is detached, so the reload runs only while an
        // activity is attached.
        if (getActivity() != null) {
            if (ADD_EXTERNAL_VIDEO_EVENT.equals(eventId)) {
                reloadData();
            }
        }
    }
}
