/*
 * Lists the videos exchanged over a Wi-Fi Direct link and, when opened with status 0, runs one
 * transfer over a TCP socket on port 4444. If fromRole is "Sender", a ClientThread connects to the
 * group owner and hands the socket to a SendThread; otherwise a ServerThread accepts one
 * connection and hands it to a ReceiveThread. The four transfer threads never touch views: they
 * post MSG_* messages to FragmentHandler, whose dispatchMessage runs on the main thread to start
 * the next thread, update progress in the adapter and KuaiChuanVideoDao, or close the sockets when
 * a transfer ends or fails. On the wire, a file count is followed by each file's name, display
 * size, byte length and source path, then by the bytes of all files back to back in header order.
 * Outside a transfer, a multi-select edit mode turns the two bottom buttons into select-all and
 * delete.
 */
package com.alnolia.phone.local.wifidirect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.download.CompatGridView;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.SDCardPathUtil;
import com.alnolia.phone.widget.CommonEmptyView;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the two bottom button layouts; what each button does depends on editStatus,
 * so onClick branches on both the view id and the current mode.
 */
public class WifiDirectListFragment extends KankanToolbarBaseMenuFragment implements View.OnClickListener {

    private static final int MSG_SOCKET_ACCEPTED = 0;
    private static final int MSG_CONNECT_ERROR = 1;
    private static final int MSG_CONNECTED = 2;
    private static final int MSG_REFRESH_LIST = 4;
    private static final int MSG_PROGRESS = 7;
    private static final int MSG_SEND_FINISHED = 9;
    private static final int MSG_RECEIVE_FINISHED = 10;
    private static final int MSG_IO_ERROR = 11;
    private static final int MSG_NO_SPACE = 12;

    /**
     * Static, so one listening socket is shared by every instance of this fragment; ServerThread
     * creates it only when it is null, and stopServer closes and clears it so a later server run
     * opens a fresh one.
     */
    private static ServerSocket serverSocket;
    /**
     * stopThreads closes only the client and server threads' sockets; the send and receive threads
     * use those same Socket objects, so closing them also ends any blocked read or write in those
     * threads.
     */
    private SendThread sendThread;
    private ReceiveThread receiveThread;
    private ServerThread serverThread;
    private ClientThread clientThread;

    /**
     * Read from intent_key_wifi_direct_status, with -1 when the key is absent; 0 starts a transfer
     * and hides the edit menu, and 3 is written just before the activity finishes.
     */
    private int status = -1;
    private LinearLayout sendAllLayout;
    private TextView sendAllButton;

    private TextView receiveAllButton;
    private LinearLayout receiveAllLayout;

    private CommonEmptyView emptyView;
    private CompatGridView gridView;
    private KuaiChuanGridAdapter adapter;
    private KuaiChuanVideoDao videoDao;
    /**
     * "Sender" makes this side the socket client and sender; any other value, including null,
     * makes it the server and receiver.
     */
    private String fromRole;
    /**
     * Supplies groupOwnerAddress, the host ClientThread connects to; only the sender side reads
     * it.
     */
    private WifiP2pInfo p2pInfo;
    /**
     * Both sides must use the same port; connectTimeout is in milliseconds and is passed to
     * Socket.connect.
     */
    public final int port = 4444;
    public final int connectTimeout = 5000;

    private ArrayList<LocalVideo> localVideos; //传递过来需要发送的文件列表
    /**
     * Filled by ReceiveThread from the incoming header in header order, but only with entries
     * whose display size is positive; the byte-splitting loop indexes it by file number, and
     * updateTransferStatus marks its unfinished entries when the user quits.
     */
    private ArrayList<KuaiChuanVideo> receivingVideos; //记录需要接收的文件列表
    /**
     * Outgoing entries built by queueSendingVideos; they are never stored in the DAO, so
     * showVideos appends them after every reload to keep them visible, and SendThread reads them
     * for both the header and the file bytes.
     */
    private ArrayList<KuaiChuanVideo> sendingVideos;

    /**
     * Serves as both the id and the order of the single edit/cancel menu item;
     * onPrepareOptionsMenu finds the item by this id.
     */
    private final int editMenuItemId = 108;

    private EditMenuStatus editStatus = EditMenuStatus.CANCEL;

    private KuaiChuanScanTask scanTask;
    private FragmentHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File path = Environment.getExternalStorageDirectory();
        File localPath = new File(path.getPath() + "/kuaichuan/");
        if (!localPath.exists()) {
            localPath.mkdirs();
        }
        startScan(localPath);
        sendingVideos = new ArrayList<KuaiChuanVideo>();
        receivingVideos = new ArrayList<KuaiChuanVideo>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifidirect_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        videoDao = new KuaiChuanVideoDao();
        adapter = new KuaiChuanGridAdapter(getActivity(), new ArrayList<KuaiChuanVideo>());
        handler = new FragmentHandler(this);
        bindViews();
        readArguments();
        startTransfer();
    }

    /**
     * With no arguments, every field keeps its default, so status stays -1 and no transfer starts.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            status = bundle.getInt("intent_key_wifi_direct_status", -1);
            fromRole = bundle.getString("intent_key_wifi_direct_from");
            p2pInfo = bundle.getParcelable("intent_key_wifi_direct_info");
            localVideos = (ArrayList<LocalVideo>) bundle.getSerializable("intent_key_send_file_list");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.kuaichuan_list);
        new LoadVideosTask().execute();
    }

    /**
     * The null checks keep a repeated call from starting a second connection thread. Any status
     * other than 0 starts nothing and leaves the buttons usable.
     */
    private void startTransfer() {
        if (status == 0) {
            if (fromRole != null && fromRole.equals("Sender")) {
                if (clientThread == null) {
                    clientThread = new ClientThread();
                    clientThread.start();
                }
            } else {
                if (serverThread == null) {
                    serverThread = new ServerThread();
                    serverThread.start();
                }
            }
            adapter.setFromRole(fromRole);
            setButtonsDisabled(true);
        } else {
            setButtonsDisabled(false);
        }
    }

    /**
     * Enables or disables both the layouts that receive the clicks and the text views inside them,
     * so they look and act disabled together.
     */
    private void setButtonsDisabled(boolean disabled) {
        if (disabled) {
            sendAllLayout.setEnabled(false);
            sendAllButton.setEnabled(false);
            receiveAllLayout.setEnabled(false);
            receiveAllButton.setEnabled(false);
        } else {
            sendAllLayout.setEnabled(true);
            sendAllButton.setEnabled(true);
            receiveAllLayout.setEnabled(true);
            receiveAllButton.setEnabled(true);

        }
    }

    private void bindViews() {
        sendAllLayout = (LinearLayout) getView().findViewById(R.id.send_all_btn_layout);
        sendAllButton = (TextView) getView().findViewById(R.id.send_all_btn);
        receiveAllButton = (TextView) getView().findViewById(R.id.receive_all_btn);
        receiveAllLayout = (LinearLayout) getView().findViewById(R.id.receive_all_btn_layout);
        emptyView = (CommonEmptyView) getView().findViewById(R.id.empty_view);
        sendAllLayout.setOnClickListener(this);
        receiveAllLayout.setOnClickListener(this);
        gridView = (CompatGridView) getView().findViewById(R.id.kuaichuan_grid_view);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (adapter != null && status != 0 && adapter.getCount() > 0) {
            addEditMenuItem(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (adapter != null && status != 0 && adapter.getCount() > 0) {
            switch (editStatus) {
                case EDIT:
                    menu.findItem(editMenuItemId).setTitle("取消");
                    break;
                case CANCEL:
                    menu.findItem(editMenuItemId).setTitle("编辑");
                    break;
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case editMenuItemId:
                switch (editStatus) {
                    case EDIT:
                        exitEditMode();
                        break;
                    case CANCEL:
                        enterEditMode();
                        break;
                    default:
                        return super.onOptionsItemSelected(item);
                }
                refreshActionbarMenu();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @SuppressLint("ResourceAsColor")
    private void enterEditMode() {
        editStatus = EditMenuStatus.EDIT;
        sendAllButton.setText(getString(R.string.bottom_delete_select_all));

        Drawable drawableAll = getResources().getDrawable(R.drawable.icon_affirm);
        drawableAll.setBounds(0, 0, drawableAll.getMinimumWidth(), drawableAll.getMinimumHeight());
        sendAllButton.setCompoundDrawables(drawableAll, null, null, null);

        Drawable drawable = getResources().getDrawable(R.drawable.icon_remove_btn_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        receiveAllButton.setCompoundDrawables(drawable, null, null, null);
        setTextColorFromXml(receiveAllButton, R.color.common_bottom_remove_btn_text_selector);

        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter.notifyDataSetChanged();
        updateSelectionCount();
        updateEmptyState();
    }

    /**
     * Builds a ColorStateList from an XML color resource; a parse failure is only printed, and the
     * old text color stays.
     */
    private void setTextColorFromXml(TextView view, int resId) {
        XmlResourceParser xrp = getResources().getXml(resId);
        try {
            view.setTextColor(ColorStateList.createFromXml(getResources(), xrp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ResourceAsColor")
    private void exitEditMode() {
        editStatus = EditMenuStatus.CANCEL;
        receiveAllButton.setEnabled(true);
        receiveAllLayout.setClickable(true);
        gridView.clearChoices();
        sendAllButton.setText(getString(R.string.send_videos));
        receiveAllButton.setText(getString(R.string.receive_videos));
        Drawable drawable = getResources().getDrawable(R.drawable.bar_icon_sent_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        sendAllButton.setCompoundDrawables(drawable, null, null, null);

        drawable = getResources().getDrawable(R.drawable.bar_icon_receive_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        receiveAllButton.setCompoundDrawables(drawable, null, null, null);
        setTextColorFromXml(receiveAllButton, R.color.wifi_direct_receive_selector);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        adapter.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Adds the item with the same title rule used in onPrepareOptionsMenu, shown in the toolbar if
     * there is room.
     */
    private void addEditMenuItem(Menu menu) {
        String title = "";
        switch (editStatus) {
            case EDIT:
                title = "取消";
                break;
            case CANCEL:
                title = "编辑";
                break;
        }
        menu.add(0, editMenuItemId, editMenuItemId, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (editStatus == EditMenuStatus.EDIT) {
            exitEditMode();
            refreshActionbarMenu();
            updateSelectionCount();
        } else {
            if (status == 0) {
                showQuitDialog();
            } else {
                status = 3;
                getActivity().finish();
            }
        }
    }

    /**
     * On confirmation, marks unfinished incoming entries in the DAO, removes the Wi-Fi Direct
     * group, sets status to 3 and finishes; the cancel button only closes the dialog.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.quit_wifi_direct);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateTransferStatus();
                disconnectWifiDirect();
                status = 3;
                getActivity().finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();

    }

    /**
     * Opens a new channel on the main looper and asks WifiP2pManager to remove the current group;
     * the result is only logged.
     */
    protected void disconnectWifiDirect() {
        WifiP2pManager manager = (WifiP2pManager) getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        final Channel channel = manager.initialize(getActivity(), getActivity().getMainLooper(), null);
        manager.removeGroup(channel, new ActionListener() {

            @Override
            public void onSuccess() {
                XLLog.d("wifidirect", "断开连接成功");
            }

            @Override
            public void onFailure(int reason) {
                XLLog.d("wifidirect", "Disconnect failed. Reason :" + reason);
            }
        });
    }

    /**
     * Runs the scan task over the given folder using the current activity as context.
     */
    private void startScan(File path) {
        scanTask = new KuaiChuanScanTask(getActivity(), path);
        scanTask.execute();
    }

    /**
     * Shows the grid when the adapter has items and the empty view otherwise; in both cases it
     * hides the loading indicator that LoadVideosTask shows.
     */
    private void updateEmptyState() {
        if (adapter.getCount() > 0) {// 有数据显示grid
            emptyView.hideEmpty();
            gridView.setVisibility(View.VISIBLE);
        } else { // 没有数据空页面
            emptyView.showEmpty();
            gridView.setVisibility(View.GONE);
        }
        emptyView.hideLoading();
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.send_all_btn_layout:
                switch (editStatus) {
                    case EDIT:
                        adapter.selectAll();
                        updateSelectionCount();
                        break;
                    case CANCEL:
                        bundle.putString("intent_key_wifi_direct_from", "Sender");
                        replaceFragment(WifiDirectDisoverFragment.class, bundle);
                        break;
                }
                break;
            case R.id.receive_all_btn_layout:
                switch (editStatus) {
                    case EDIT:
                        deleteSelectedFiles();
                        break;
                    case CANCEL:
                        bundle.putString("intent_key_wifi_direct_from", "Receiver");
                        replaceFragment(WifiDirectDisoverFragment.class, bundle);
                        break;
                }
                break;
        }

    }

    /**
     * Off the main thread, removes the DAO row and the file of each selected video, skipping null
     * entries; then, on the main thread, leaves edit mode and reloads the list.
     */
    private void deleteSelectedFiles() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                KuaiChuanVideoDao dao = new KuaiChuanVideoDao();
                for (KuaiChuanVideo video : adapter.getSelectedVideos()) {
                    if (video != null) {
                        File file = new File(video.path);
                        dao.deleteByPath(video.path);
                        file.delete();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onDeleted(result);
            }

            private void onDeleted(Void result) {
                exitEditMode();
                new LoadVideosTask().execute();
            }

        }.execute();
    }

    /**
     * Puts the count into the delete label, so with 3 selected the bottom_delete_select_some
     * format is filled with 3. With 0 selected, the button is disabled and its layout made
     * unclickable, so delete cannot run on an empty selection.
     */
    private void updateSelectionCount() {
        int selectedCount = adapter.getSelectedCount();
        String selectSomeText = String.format(getString(R.string.bottom_delete_select_some), selectedCount);
        receiveAllButton.setText(selectSomeText);
        if (selectedCount == 0) {
            receiveAllButton.setEnabled(false);
            receiveAllLayout.setClickable(false);
        } else {
            receiveAllButton.setEnabled(true);
            receiveAllLayout.setClickable(true);
        }
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            KuaiChuanVideo video = adapter.getVideo(position);
            if (adapter.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) { // 点编辑 使其选中或不选中
                adapter.toggleSelection(position);
                adapter.notifyDataSetChanged();
                updateSelectionCount();
            } else { // 点列表播放或提示用户
                if (status == 0) {
                    KKToast.showText(getString(R.string.file_transfering_tip), Toast.LENGTH_SHORT);
                    return;
                } else {
                    if (SDCardPathUtil.isPathSDCardUsable(getActivity(), video.path)) {
                        File file = new File(video.path);
                        if (file.exists()) {
                            LocalFragment.playLocalVideo(getActivity(), video.name, video.path, "105");
                        } else {
                            KKToast.showText(getString(R.string.local_file_not_exist), Toast.LENGTH_LONG);
                        }
                    } else {
                        KKToast.showText(getString(R.string.local_sdcard_not_exist_play_failure), Toast.LENGTH_SHORT);
                    }

                }
            }
        }
    };

    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (editStatus != EditMenuStatus.EDIT) {
                enterEditMode();
                refreshActionbarMenu();
                adapter.toggleSelection(position);
                adapter.notifyDataSetChanged();
                updateSelectionCount();
                return true;
            }
            return false;
        }
    };

    /**
     * Runs on the main thread through FragmentHandler and is where results from the transfer
     * threads reach the UI. Every end of a transfer, whether success or failure, leads to
     * stopThreads.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_SOCKET_ACCEPTED: // 服务端接受客户端连接成功
                // The accepted socket arrives in msg.obj; ReceiveThread reads the header and the
                // files from it.
                Socket socket = (Socket) msg.obj;
                receiveThread = new ReceiveThread(socket);
                receiveThread.start();
                break;
            case MSG_CONNECT_ERROR:
            case MSG_IO_ERROR:
            case MSG_SEND_FINISHED:
            case MSG_RECEIVE_FINISHED: // 接收成功
                // Connect failures, I/O errors and both finish messages close the sockets, which
                // also makes any thread blocked on the same socket fail.
                stopThreads();
                break;
            case MSG_CONNECTED: // 客户端连接服务端成功
                // The sending list must be filled before SendThread starts, because SendThread
                // reads sendingVideos for both the header and the file data; filling it here,
                // before start(), makes the list visible to the new thread.
                queueSendingVideos();
                if (adapter != null) {
                    adapter.addVideos(sendingVideos);
                }
                updateEmptyState();
                Socket client = (Socket) msg.obj;
                sendThread = new SendThread(client);
                sendThread.start();
                break;
            case MSG_REFRESH_LIST: // 接收到通知刷新界面
                new LoadVideosTask().execute();
                break;
            case MSG_PROGRESS:
                // arg1 is a percentage and obj is the file path. At 100, the DAO row for that
                // path, if there is one, is set to status 3; on the sender side the path is the
                // source path, which may have no row, so the null check matters.
                String path = (String) msg.obj;
                int progress = msg.arg1;
                if (progress == 100) {
                    KuaiChuanVideo video = videoDao.findByPath(path);
                    if (video != null) {
                        video.status = 3;
                        videoDao.update(video);
                    }
                }
                if (fromRole != null && fromRole.equals("Sender")) {// 发送文件者
                    adapter.updateProgress(true, path, progress);
                } else { // 接受文件者
                    adapter.updateProgress(false, path, progress);
                }
                break;
            case MSG_NO_SPACE:
                KKToast.showText(getString(R.string.sdcard_space_not_enough), Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Null checks skip threads that were never created, and each close is guarded by an isClosed
     * check, so calling this twice causes no error. Closing the listening socket also makes a
     * pending accept fail.
     */
    private void stopThreads() {
        if (clientThread != null) {
            clientThread.closeSocket();
        }
        if (serverThread != null) {
            serverThread.stopServer();
        }
    }

    /**
     * Converts the LocalVideo list from the arguments into outgoing entries marked isSending = 1.
     * realSize is the byte length on disk, which the receiver uses to split the stream; a missing
     * file gives 0, because File.length returns 0 for it. Entries whose displaySize is 0 or less
     * are dropped, so they are neither listed nor sent.
     */
    private void queueSendingVideos() {
        if (localVideos != null) {
            for (int i = 0; i < localVideos.size(); i++) {
                LocalVideo video = localVideos.get(i);
                KuaiChuanVideo sendingVideo = new KuaiChuanVideo();
                sendingVideo.name = video.name;
                sendingVideo.path = video.path;
                sendingVideo.displaySize = video.size;
                sendingVideo.isSending = 1;
                File file = new File(video.path);
                sendingVideo.realSize = file.length();
                XLLog.d("wifidirect", "file.length====" + file.length());
                if (sendingVideo.displaySize > 0) {
                    sendingVideos.add(sendingVideo);
                }
            }
        }
        XLLog.d("wifidirect", "mLocalVideos.size=" + (localVideos == null ? 0 : localVideos.size())
                + ",mTempSendingKuaiChuanList.size=" + sendingVideos.size());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopThreads();
        receivingVideos.clear();
        sendingVideos.clear();
    }

    /**
     * For each incoming entry, looks up its stored row by path and changes status 1 or 2 to 4;
     * rows with any other status, such as 3 after a finished file, are left as they are.
     */
    private void updateTransferStatus() {
        if (receivingVideos != null && receivingVideos.size() > 0) {
            for (int i = 0; i < receivingVideos.size(); i++) {
                KuaiChuanVideo video = receivingVideos.get(i);
                KuaiChuanVideo storedVideo = videoDao.findByPath(video.path);
                if (storedVideo != null
                        && (storedVideo.status == 1 || storedVideo.status == 2)) {
                    storedVideo.status = 4;
                    videoDao.update(storedVideo);
                    XLLog.d("wifidirect", "video[" + storedVideo.name + "]传输状态=" + storedVideo.status);
                }
            }
        }
    }

    /**
     * Reads every DAO row off the main thread and rebuilds the adapter from them, appending the
     * in-memory sending entries. The loading view is shown and the grid hidden until the load
     * ends.
     */
    class LoadVideosTask extends AsyncTask<Void, Void, List<KuaiChuanVideo>> {

        @Override
        protected void onPreExecute() {
            emptyView.showLoading();
            emptyView.hideEmpty();
            gridView.setVisibility(View.GONE);
        }

        @Override
        protected List<KuaiChuanVideo> doInBackground(Void... params) {
            return loadVideos();
        }

        @Override
        protected void onPostExecute(List<KuaiChuanVideo> result) {
            showVideos(result);
        }

        protected List<KuaiChuanVideo> loadVideos() {
            return videoDao.find();
        }

        protected void showVideos(List<KuaiChuanVideo> videos) {
            adapter.setVideos(videos);
            if (sendingVideos.size() > 0) {
                adapter.addVideos(sendingVideos);
            }
            updateEmptyState();
            refreshActionbarMenu();
        }
    }

    private static enum EditMenuStatus {
        EDIT, CANCEL;
    }

    /**
     * Accepts exactly one client and passes the socket to the main thread; any failure, including
     * an accept cut short by stopServer closing the listening socket, is reported as
     * MSG_CONNECT_ERROR.
     */
    class ServerThread extends Thread {
        Socket socket;

        @Override
        public void run() {
            try {
                if (serverSocket == null) {
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                }
                socket = serverSocket.accept();
                handler.obtainMessage(MSG_SOCKET_ACCEPTED, socket).sendToTarget();
            } catch (SocketException e) {
                handler.obtainMessage(MSG_CONNECT_ERROR).sendToTarget();
                e.printStackTrace();
            } catch (IOException e) {
                handler.obtainMessage(MSG_CONNECT_ERROR).sendToTarget();
                e.printStackTrace();
            }
        }

        /**
         * Closes the accepted socket first and then the shared listening socket, nulling each so
         * repeated calls do nothing; an IOException is reported as MSG_IO_ERROR.
         */
        public void stopServer() {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                handler.obtainMessage(MSG_IO_ERROR).sendToTarget();
                e.printStackTrace();
            }
        }

    }

    class ClientThread extends Thread {

        Socket socket;

        @Override
        public void run() {
            try {
                socket = new Socket();
                // bind(null) picks any free local address and port before connecting to the group
                // owner.
                socket.bind(null);
                socket.connect(new InetSocketAddress(p2pInfo.groupOwnerAddress.getHostAddress(), port), connectTimeout);
                handler.obtainMessage(MSG_CONNECTED, socket).sendToTarget();
            } catch (IOException e) {
                handler.obtainMessage(MSG_CONNECT_ERROR).sendToTarget();
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket also breaks SendThread's writes, since both threads share this
         * Socket.
         */
        public void closeSocket() {
            if (socket != null) {
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        handler.obtainMessage(MSG_IO_ERROR).sendToTarget();
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Writes the header and then every file's bytes to the socket; MSG_SEND_FINISHED is posted
     * only after all files have been streamed.
     */
    class SendThread extends Thread {

        private Socket socket;

        public SendThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            OutputStream os = null;
            DataOutputStream dos = null;
            BufferedInputStream fis = null;

            int len;
            byte[] buffer = new byte[2048];
            try {
                if (!socket.isOutputShutdown()) {
                    os = socket.getOutputStream();
                    XLLog.d("wifidirect", "=============send file list begin=====================");
                    dos = new DataOutputStream(os);
                    // The header holds the count, then each entry's name, display size, realSize
                    // and path. ReceiveThread reads the fields in exactly this order, so both
                    // sides must change together.
                    dos.writeInt(sendingVideos.size());
                    for (int i = 0; i < sendingVideos.size(); i++) {
                        KuaiChuanVideo fileBoxVideo = sendingVideos.get(i);
                        dos.writeUTF(fileBoxVideo.name);
                        dos.flush();
                        dos.writeFloat(fileBoxVideo.displaySize);
                        dos.flush();
                        dos.writeLong(fileBoxVideo.realSize);
                        dos.flush();
                        dos.writeUTF(fileBoxVideo.path);
                        dos.flush();
                    }
                    XLLog.d("wifidirect", "=============send file list finish=====================");
                    // File bytes follow the header with no separators, so each file must supply
                    // exactly its announced realSize for the receiver to split the stream
                    // correctly.
                    for (int i = 0; i < sendingVideos.size(); i++) {
                        long start = System.currentTimeMillis();
                        long writeSize = 0;
                        KuaiChuanVideo fileBoxVideo = sendingVideos.get(i);
                        fis = new BufferedInputStream(new FileInputStream(fileBoxVideo.path));
                        while ((len = fis.read(buffer)) != -1) {
                            dos.write(buffer, 0, len);
                            writeSize = writeSize + len;
                            long now = System.currentTimeMillis();
                            // Progress is posted at most once a second. For example, 512000 of
                            // 2048000 bytes gives 512000 * 100 / 2048000 = 25; the product is
                            // computed as a long, so large files do not overflow before the
                            // division.
                            if (now - start >= 1000) {
                                int progress = (int) (writeSize * 100 / fileBoxVideo.realSize);
                                Message progressMsg = handler.obtainMessage(MSG_PROGRESS);
                                progressMsg.arg1 = progress;
                                progressMsg.obj = fileBoxVideo.path;
                                XLLog.d("wifidirect", "file :" + fileBoxVideo.name + ",writeSize :" + writeSize + ",realSize :"
                                        + fileBoxVideo.realSize + ",progress:" + progressMsg.arg1);
                                handler.sendMessage(progressMsg);
                                start = System.currentTimeMillis();
                            }
                        }
                        // After each file is read to its end, a final 100 is posted so the main
                        // thread marks it complete even when it finished within one second.
                        Message progressMsg = handler.obtainMessage(MSG_PROGRESS);
                        progressMsg.arg1 = 100;
                        progressMsg.obj = fileBoxVideo.path;
                        XLLog.d("wifidirect", " progress -- file :" + fileBoxVideo.name + ",writeSize :" + writeSize
                                + ",realSize :" + fileBoxVideo.realSize + ",progress:" + progressMsg.arg1);
                        handler.sendMessage(progressMsg);
                        fis.close();
                    }

                    handler.obtainMessage(MSG_SEND_FINISHED).sendToTarget();
                }
            } catch (IOException e) {
                handler.obtainMessage(MSG_IO_ERROR).sendToTarget();
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException closeError) {
                    }
                }
            }
        }
    }

    /**
     * Reads the header, creates empty target files and DAO rows, and then cuts the single byte
     * stream into files using each entry's realSize.
     */
    class ReceiveThread extends Thread {

        private Socket socket;

        public ReceiveThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                XLLog.d("wifidirect", "============receive file list  begin===================");
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                // Reads the header in the order SendThread writes it. Each name must resolve
                // inside the kuaichuan folder; otherwise the whole receive stops with an
                // IOException, which the catch reports as MSG_IO_ERROR.
                int count = dis.readInt();
                long allSize = 0;
                for (int i = 0; i < count; i++) {
                    String name = dis.readUTF();
                    float displaySize = dis.readFloat();
                    long size = dis.readLong();
                    String sourcePath = dis.readUTF();
                    if (!isInsideReceiveFolder(name)) {
                        throw new IOException("Invalid file name: " + name);
                    }
                    saveIncomingFileEntry(name, displaySize, size, sourcePath);
                    // allSize is the sum of all announced byte lengths and limits the total bytes
                    // written below.
                    allSize += size;
                }

                // The list reloads now, so the new entries, stored with status 2, appear before
                // their data arrives.
                handler.obtainMessage(MSG_REFRESH_LIST).sendToTarget();

                long start = System.currentTimeMillis();
                int len = 0;
                long writeSize = 0;
                long allWriteSize = 0;
                byte[] buffer = new byte[2048];
                if (receivingVideos != null && receivingVideos.size() > 0) {
                    int i = 0;
                    // 文件内容在同一个流里依次发送，按每个文件的大小切分
                    while (i < count) {
                        KuaiChuanVideo fileBoxVideo = receivingVideos.get(i);
                        start = System.currentTimeMillis();
                        FileOutputStream fos = new FileOutputStream(fileBoxVideo.path);
                        XLLog.i("wifidirect", "开始写入 " + fileBoxVideo.name + ",size :" + fileBoxVideo.realSize);
                        writeSize = 0;
                        // The space check only warns: MSG_NO_SPACE shows a toast, and writing
                        // continues.
                        String sdCardState = Environment.getExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                            File path = Environment.getExternalStorageDirectory();
                            StatFs statFs = new StatFs(path.getPath());
                            long blockSize = statFs.getBlockSize();
                            long blockCount = statFs.getAvailableBlocks();
                            XLLog.e("wifidirect", "文件大小=" + fileBoxVideo.realSize + ",可用大小=" + blockCount * blockSize);
                            if (fileBoxVideo.realSize > blockCount * blockSize) {
                                handler.obtainMessage(MSG_NO_SPACE).sendToTarget();
                            }
                        }
                        while (true) {
                            // len carries over between files: when it is above 0, the buffer
                            // already holds that many bytes for the current file, so no new read
                            // is done.
                            if (len <= 0) {
                                len = dis.read(buffer);
                            }
                            if (len != -1) {
                                // Example: realSize 3000 with 2048 bytes already written, and a
                                // read that returns 2048. Then overFlow is 2048 + 2048 - 3000 =
                                // 1096 and fileBytes is 952; those 952 bytes complete the file,
                                // the other 1096 move to the front of the buffer, and len becomes
                                // 1096, so the next file starts with them.
                                if (len + writeSize >= fileBoxVideo.realSize) {// 只写入属于这个文件的数据，多出的部分留给下一个文件
                                    int overFlow = (int) (len + writeSize - fileBoxVideo.realSize);
                                    int fileBytes = len - overFlow;
                                    XLLog.i("wifidirect", "文件：" + fileBoxVideo.name + "最好一次读出:" + len + "超过文件:" + overFlow + "本次只需要读" + fileBytes);
                                    fos.write(buffer, 0, fileBytes);
                                    allWriteSize = allWriteSize + fileBytes;
                                    XLLog.i("wifidirect", "文件:" + fileBoxVideo.name + "，本次写入:" + fileBytes + ",已经写入:" + writeSize + ",总共写入:" + allWriteSize);
                                    for (int j = 0; j < overFlow; j++) {
                                        buffer[j] = buffer[j + fileBytes];
                                    }
                                    Message progressMsg = handler.obtainMessage(MSG_PROGRESS);
                                    progressMsg.arg1 = 100;
                                    progressMsg.obj = fileBoxVideo.path;
                                    handler.sendMessage(progressMsg);
                                    fos.close();
                                    i++;
                                    len = overFlow;// 读出的数据多少 着网下一次再读出数据会用上
                                    break;
                                }
                                fos.write(buffer, 0, len);
                                writeSize = writeSize + len;
                                allWriteSize = allWriteSize + len;
                                // Stops once the total written reaches the sum announced in the
                                // header; this path returns without posting a finish message.
                                if (allWriteSize >= allSize) {
                                    fos.close();
                                    return;
                                }
                                XLLog.i("wifidirect", "文件:" + fileBoxVideo.name + "，本次写入:" + len + ",已经写入:" + writeSize + ",总共写入:" + allWriteSize);
                                len = 0; // 已经读取完把长度置为0
                                long now = System.currentTimeMillis();
                                // Same once-a-second progress rule as the sender, based on bytes
                                // written to the current file.
                                if (now - start >= 1000) {
                                    int progress = (int) (writeSize * 100 / fileBoxVideo.realSize);
                                    Message progressMsg = handler.obtainMessage(MSG_PROGRESS);
                                    progressMsg.arg1 = progress;
                                    progressMsg.obj = fileBoxVideo.path;
                                    handler.sendMessage(progressMsg);
                                    start = System.currentTimeMillis();
                                }
                            } else {
                                // The stream ended before the current file was complete: the
                                // partial file is closed, and the thread returns without a finish
                                // message.
                                fos.close();
                                return;
                            }
                        }
                    }
                    // Reached once every announced file has been split off the stream; the main
                    // thread then closes the sockets.
                    handler.obtainMessage(MSG_RECEIVE_FINISHED).sendToTarget();
                }
            } catch (IOException e) {
                handler.obtainMessage(MSG_IO_ERROR).sendToTarget();
                e.printStackTrace();
            }
        }

        /**
         * Resolves both the folder and folder/name to canonical paths, so ".." segments and
         * symbolic links are followed, and accepts the name only if the result lies below the
         * folder. With "a/../b.mp4" the result is kuaichuan/b.mp4 and is accepted; "../x" is
         * rejected. The separator suffix also rejects the folder itself and sibling folders whose
         * names start with kuaichuan.
         */
        private boolean isInsideReceiveFolder(String name) throws IOException {
            File base = new File(Environment.getExternalStorageDirectory().getPath() + "/kuaichuan/");
            String basePath = base.getCanonicalPath();
            String filePath = new File(base, name).getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        }

        /**
         * Replaces any file and DAO row already at the target path with an empty file and a new
         * status-2 row that holds the header's sizes. Entries with displaySize 0 or less get the
         * empty file but are neither stored nor added to receivingVideos; file creation errors are
         * only printed.
         */
        private void saveIncomingFileEntry(final String name, final float displaySize, final long realSize, final String path) {

            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/kuaichuan/" + name);
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (videoDao.findByPath(file.getPath()) != null) {
                videoDao.deleteByPath(file.getPath());
            }
            KuaiChuanVideo video = new KuaiChuanVideo();
            video.name = name;
            video.path = file.getPath();
            video.displaySize = displaySize;
            video.realSize = realSize;
            video.status = 2;
            if (video.displaySize > 0) {
                receivingVideos.add(video);
                videoDao.insert(video);
            }
        }
    }

    /**
     * Static, holding only a weak reference, so queued messages from the transfer threads do not
     * keep a destroyed fragment in memory; messages that arrive after it is collected are dropped.
     * It is created in onActivityCreated on the main thread, so dispatchMessage runs on the main
     * looper.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<WifiDirectListFragment> fragmentRef;

        public FragmentHandler(WifiDirectListFragment fragment) {
            fragmentRef = new WeakReference<WifiDirectListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiDirectListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }
}
