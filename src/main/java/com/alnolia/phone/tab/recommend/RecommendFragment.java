/*
 * Shows the recommend tab: a pull-to-refresh list whose header is a rolling poster pager, filled
 * by a background task that takes hot data from the DataProxy memory copy, then a JSON copy saved
 * in shared preferences, then the network. After a successful load it builds the list adapter,
 * feeds the poster adapter, asks the two ad loaders for ads and requests template content keyed by
 * the block titles. onResume decides whether to reload, using a static timestamp and a two-hour
 * interval. Resumes may also fetch konkaUserInfo by device id and show a one-time dialog, whose
 * dismissal records a preference flag. Pager visibility hints drive onResume and onPause.
 */
package com.alnolia.phone.tab.recommend;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.advertisement.util.AdCache;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.config.FeatureFlags;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.InvalidApiVersionException;
import com.alnolia.phone.data.KonkaUserInfo;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.request.MCallback;
import com.alnolia.phone.data.request.MReqeust;
import com.alnolia.phone.data.request.Parsers;
import com.alnolia.phone.data.request.vos.Polymerization;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.network.NetworkManager;
import com.alnolia.phone.recommed.ui.HotGameWebViewFragment;
import com.alnolia.phone.tab.channel.ChannelGridFragment;
import com.alnolia.phone.tab.recommend.adapter.RecommendAdapter;
import com.alnolia.phone.tab.recommend.adapter.RecommendPosterViewPagerAdapter;
import com.alnolia.phone.tab.recommend.info.InfoBlockConfig;
import com.alnolia.phone.tab.recommend.info.InfoBlocks;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.tab.recommend.view.RecommendPosterView_line_live;
import com.alnolia.phone.tab.recommend.view.XRecommendListView;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.RecommendPlayRecordView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.util.ArrayList;

public class RecommendFragment extends KankanToolbarBaseMenuFragment implements MainActivity.MainListener, XListView.XListViewListener {

    private LinearLayout filterLayout;
    /**
     * Taken from MainActivity in onAttach, handed to each new RecommendAdapter, and nulled in
     * onDestroyView.
     */
    private MainActivity.MainPageState pageState;
    private final boolean isPendingRefresh = false;
    private boolean isResumed = false;
    private boolean isRefreshing = false;
    private boolean isVisibleToUser = true;
    /**
     * Set only after a finished load that has data while Wi-Fi is connected, so the ad cache
     * preload check runs at most once per fragment instance.
     */
    private boolean hasCheckedVip = false;
    private HotDataTask hotDataTask;
    /**
     * True from loadHotData until onPostExecute. Only reloadHotData checks it, so the empty view's
     * retry button can still start a new load that cancels the running one.
     */
    private boolean isHotDataLoading;
    /**
     * Static, so it is shared by all instances and outlives fragment re-creation within the
     * process.
     */
    private static long lastHotDataLoadTime;
    /**
     * 2 * 3600 * 1000 = 7,200,000 ms, two hours, which fits in an int.
     */
    private static final int hotDataRefreshInterval = 2 * 3600 * 1000;
    /**
     * The saved JSON copy is read at most once per instance; later loads use only DataProxy and
     * the network.
     */
    private boolean isCacheLoadPending = true;

    private XRecommendListView listView;
    private CommonEmptyView emptyView;
    private RecommendPosterView_line_live posterView;
    private RecommendPosterViewPagerAdapter posterAdapter;
    private RecommendAdapter adapter;
    private ChannelGridFragment channelFragment;

    private InfoHotData hotData;

    /**
     * Created each time refreshListView builds a new adapter; onResume refreshes whichever one is
     * current.
     */
    RecommendPlayRecordView playRecordView;// 播放记录view
    public interface RecommendVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Handed out by getVisibilityListener. Besides starting or stopping poster rolling, it records
     * isVisibleToUser, which onResume checks before resuming rolling.
     */
    private RecommendVisibilityListener visibilityListener = new RecommendVisibilityListener() {

        @Override
        public void onVisibilityChanged(boolean visible) {
            XLLog.d("mVisiableListener", "" + visible);
            if (visible) {
                if (posterView != null) {
                    posterView.setAutoRolling(true);
                    posterView.resumeRolling();
                }
            } else {
                if (posterView != null) {
                    posterView.setAutoRolling(false);
                    posterView.pauseRolling();
                }
            }
            isVisibleToUser = visible;
        }

    };
    private AlertDialog vipDialog;
    private KonkaUserInfo konkaUserInfo;
    private UserInfoTask userInfoTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes attaching to any other activity type throw ClassCastException.
        pageState = ((MainActivity) activity).getPageState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentview = inflater.inflate(R.layout.fragment_tab_recommend, container, false);
        initViews(contentview);
        return contentview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionbarMenu();

        if (playRecordView != null) {
            playRecordView.refresh();// 刷新播放记录
        }
        isResumed = true;
        // The info is requested only while the flag is on, none has been fetched yet, the
        // NeedGetKonkaInfo preference is not false, and the network is up. requestKonkaUserInfo
        // will not start a second task while one is still running.
        if (FeatureFlags.isEnabled(4, true) && konkaUserInfo == null && shouldRequestKonkaInfo() && NetworkManager.getInstance().isNetworkAvailable()) {
            requestKonkaUserInfo();
        }
        // The first resume only stamps the time and loads. Later resumes reload when at least two
        // hours have passed since the last stamp, or when a new view has no adapter yet.
        if (hotData == null) {
            // If this load ends without data, hotData stays null and every later resume takes this
            // branch again.
            lastHotDataLoadTime = System.currentTimeMillis();
            loadHotData();
        } else {
            long currentTime = System.currentTimeMillis();
            long duration = currentTime - lastHotDataLoadTime;
            // Example: stamp at 0 and resume at 7,200,000 ms gives a duration equal to the
            // interval, so data reloads; at 7,199,999 ms it reloads only if adapter is null, as it
            // is after onDestroyView.
            if (duration >= hotDataRefreshInterval || adapter == null) {
                reloadHotData();
            }
            // The stamp moves on every resume, reload or not, so the interval counts from the last
            // resume. Resuming once an hour never reaches two hours and never reloads here.
            lastHotDataLoadTime = currentTime;

            // Only this branch resumes rolling; on the first load, refreshPosterData starts it.
            if (isVisibleToUser) {
                if (posterView != null) {
                    posterView.setAutoRolling(true);
                    posterView.resumeRolling();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Also reached through setUserVisibleHint(false) when the pager hides this page.
        super.onPause();
        isResumed = false;
        if (posterView != null) {
            posterView.setAutoRolling(false);
            posterView.pauseRolling();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        collapseSearchView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the hot data task also stops the refresh header if the list still exists.
        cancelHotDataTask();
        cancelUserInfoTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next view build a fresh one, and makes onResume reload
        // because adapter is null.
        if (posterView != null) {
            posterView.release();
        }
        if (adapter != null) {
            adapter.setPageState(null);
            adapter = null;
        }

        if (listView != null) {
            listView.setXListViewListener(null);
            listView.releasePullRefresh();
            listView.releasePullLoad();
            listView.setOnScrollListener(null);
            listView = null;
        }
        pageState = null;
        // Clears the loader callbacks, which hold this fragment's adapters, so late ad results are
        // not delivered to torn-down views.
        if (AdvertisementLoader.getInstance() != null)
            AdvertisementLoader.getInstance().setCallback(null);
        if (PosterAdLoader.getInstance() != null)
            PosterAdLoader.getInstance().setCallback(null);

    }

    /**
     * Only sets the auto-rolling flag. Unlike the visibility listener, it does not call
     * resumeRolling.
     */
    public void startPosterRolling() {
        if (posterView != null) {
            posterView.setAutoRolling(true);
        }
    }

    public void stopPosterRolling() {
        if (posterView != null) {
            posterView.setAutoRolling(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addRefreshMenu(menu);
        addHotGameMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 99 is consumed with no action. Item 102 reloads the data. Item 108 records the
        // click in preferences and opens HotGameWebViewFragment inside
        // KankanToolbarFragmentActivity, whose intent extra names the fragment class.
        switch (item.getItemId()) {
        case 99:
            break;
        case 102:
            reloadHotData();
            break;
        case 108:
            MobclickAgent.onEvent(getActivity(), "OpenHotGameCount");
            PreferenceManager.instance().clickedHotGameMenu();
            Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
            intent.putExtra("intent_fragment_name", HotGameWebViewFragment.class.getName());
            getActivity().startActivity(intent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Clearing the DataProxy copy forces loadInfoHotData to fetch again rather than reuse it.
     * Clearing adapter makes refreshListView build a new adapter around the new hotData, because
     * setHotData is only called when an adapter is created.
     */
    private void reloadHotData() {
        if (isHotDataLoading) {
            return;
        }
        DataProxy.getInstance().setInfoHotData(null);
        adapter = null;
        loadHotData();
    }

    private void initViews(View contentview) {
        listView = (XRecommendListView) contentview.findViewById(R.id.lvVideoList);

        // The false, false arguments keep image loading running during touch scrolling and
        // flinging; the override adds the poster control.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(), false, false) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // While one of the first three positions is on top, the poster area counts as in
                // view: the filter is hidden and rolling resumes. Scrolling further down pauses
                // rolling.
                if (listView.getFirstVisiblePosition() <= 2) {
                    hideFilterLayout();
                    if (posterView != null) {
                        posterView.resumeRolling();
                    }
                } else {
                    if (posterView != null) {
                        posterView.pauseRolling();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                default:
                    break;
                }
            }
        });
        listView.setHeaderViewsScrollable(false);
        // With pull-load off, onLoadMore is not triggered from the list; pull refresh is the only
        // gesture that reaches this listener.
        listView.setPullLoadEnable(false);
        listView.setmFilterViewEnable(false);
        listView.setXListViewListener(this);
        // Created here, but added as a list header only in refreshListView after a successful
        // load.
        posterView = new RecommendPosterView_line_live(getActivity());// 轮播广告

        posterAdapter = new RecommendPosterViewPagerAdapter(getActivity());

        emptyView = (CommonEmptyView) contentview.findViewById(R.id.tab_hot_empty_view);
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls loadHotData directly: the isHotDataLoading guard is skipped and the
                // DataProxy copy is kept.
                loadHotData();
            }
        });

        filterLayout = (LinearLayout) contentview.findViewById(R.id.fragment_tab_recommend_filter_layout);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadHotData() {
        isHotDataLoading = true;
        // Rebuilds the views when onDestroyView has nulled listView but the fragment still has a
        // root view.
        if (listView == null && getView() != null) {
            initViews(getView());
        }
        // Cancelling first keeps at most one hot data task alive at a time.
        cancelHotDataTask();
        hotDataTask = new HotDataTask();// 加载热门数据

        // The thread pool executor (API 11 and up, hence TargetApi) keeps this task from queuing
        // behind other AsyncTasks on the default serial executor.
        hotDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelHotDataTask() {
        // A task that already finished is not cancelled, so cancel(true) is still called on it and
        // the field is cleared either way.
        if (hotDataTask != null && !hotDataTask.isCancelled()) {
            hotDataTask.cancel(true);
            hotDataTask = null;
            if (listView != null)
                listView.stopRefresh();
        }
    }

    @Override
    public void onPullRefresh() {
        // isRefreshing keeps onPreExecute from swapping the list for the loading view. If the
        // reload is skipped because a load is running, the flag stays set until that load
        // finishes.
        isRefreshing = true;
        reloadHotData();
    }

    /**
     * The filter view is off, so the list never calls this.
     */
    @Override
    public void onScrollStateUpdate(boolean isHiddenState) {
    }

    @Override
    public void onTabVisibilityChanged(boolean visible) {
        // Same top-of-list rule as onScroll: the filter is hidden while one of the first three
        // positions is on top.
        if (listView.getFirstVisiblePosition() <= 2)
            hideFilterLayout();
    }

    @Override
    public void onTabReselected() {

    }

    /**
     * Shows the loading view unless a pull refresh is in progress, fills the hotData field on a
     * worker thread, then binds the results on the UI thread.
     */
    private class HotDataTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // 下拉刷新时不切换到加载视图
            if (listView != null && !isRefreshing) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Writes the hotData field itself; the result is false when no source produced data.
            loadInfoHotData();
            if (hotData == null) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loadSuccess) {

            try {
                if (!isCancelled()) {
                    if (loadSuccess) {
                        if (listView != null) {
                            listView.setVisibility(View.VISIBLE);
                        }
                        emptyView.setVisibility(View.GONE);
                        // The adapter is built before the ads are requested, because the list ad
                        // callback drops its ad when there is no adapter or it has no data.
                        refreshListView();
                        refreshPosterData();
                        // 广告：轮播图
                        bindPosterAd();
                        // 广告：listview广告
                        bindListAd();

                        if (channelFragment != null) {
                            channelFragment.refreshChannels();
                        }
                    } else {
                        // The failed state shows the empty view, whose refresh button retries
                        // through loadHotData.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.showLoadFailed();
                    }
                    emptyView.hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even if binding above throws, so the refresh header is always cleared and
            // later loads may start.
            isHotDataLoading = false;
            if (listView != null) {
                listView.stopRefresh();
            }
            isRefreshing = false;
            // Example: with no logged-in user, getVipType returns -1, which is below 1, so the ad
            // cache is preloaded. Off Wi-Fi, hasCheckedVip stays false and the check repeats after
            // a later load.
            if (!hasCheckedVip && hotData != null) {
                if (NetworkManager.getInstance().isWifiConnected()) {
                    hasCheckedVip = true;
                    int vipType = getVipType();
                    if (vipType < 1) {
                        AdCache.getInstance().preload();
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when there is no UserManager, no user, or no VIP data; otherwise it returns the
     * type field of the VIP data.
     */
    private int getVipType() {
        User user = null;
        if (UserManager.getInstance() == null || UserManager.getInstance().getUser() == null)
            return -1;
        user = UserManager.getInstance().getUser();
        UserTokenProvider userTokenProvider = UserTokenProvider.getInstance();
        VipInfo userVipInfo = userTokenProvider.getVipInfo(user);
        if (userVipInfo == null || userVipInfo.data == null)
            return -1;
        return userVipInfo.data.type;
    }

    /**
     * The DataProxy memory copy wins if present. Otherwise the saved JSON is tried once, and then,
     * if the network is up, a network fetch runs even when the JSON was restored, and hotData is
     * read back from DataProxy afterwards.
     */
    public void loadInfoHotData() {
        try {
            // 热门
            hotData = DataProxy.getInstance().getInfoHotData();
            if (hotData == null) {
                if (isCacheLoadPending && getActivity() != null) {
                    isCacheLoadPending = false;
                    SharedPreferences sp = PhoneKankanApplication.instance.getSharedPreferences("DataCache", Context.MODE_PRIVATE);
                    String dataJson = sp.getString("InfoHotData", null);
                    if (!TextUtils.isEmpty(dataJson)) {
                        try {
                            // If parsing throws, the error is logged and hotData stays null.
                            hotData = new Gson().fromJson(dataJson, InfoHotData.class);
                            if (hotData != null) {
                                DataProxy.getInstance().setInfoHotData(hotData);
                            }
                        } catch (Exception e) {
                            XLLog.e("loadInfoHotData", e.getMessage());
                        }
                    }
                }
                if (NetworkManager.getInstance().isNetworkAvailable()) {
                    DataProxy.getInstance().loadInfoHotData();
                    // Updates the shared timestamp from the worker thread, so onResume measures
                    // the interval from this fetch too.
                    lastHotDataLoadTime = System.currentTimeMillis();
                    hotData = DataProxy.getInstance().getInfoHotData();
                }
            }
        } catch (InvalidApiVersionException e) {
            XLLog.e("loadInfoHotData", e.getMessage());
            KKToast.showText("请检查更新，升级后便可使用", Toast.LENGTH_LONG);
        }
    }

    /**
     * Relies on posterAdapter and posterView created in initViews. It re-sets the adapter so the
     * pager picks up the new blocks, and starts rolling whatever the tab's visibility.
     */
    public void refreshPosterData() {

        if (hotData != null) {
            posterAdapter.setTopBlocks(hotData.top_block);// 将热门数据设置给轮播图
            posterView.setLiveView(hotData.live);
            posterView.setAdapter(posterAdapter);
            posterView.setAutoRolling(true);
            posterView.startRolling();

        }
    }

    public void refreshListView() {
        if (listView != null) {
            // The poster header is added only once; later loads reuse the same header view.
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(posterView);// 添加轮播图控件
            }
        }
        // A reused adapter keeps the hotData it was built with and is only notified of changes; a
        // new one is made only after reloadHotData, onDestroyView or on the first load.
        if (adapter == null) {
            adapter = new RecommendAdapter(getActivity(), pageState);
            adapter.setRecommendMode(true);
            adapter.setHotData(hotData);
            adapter.setPosterView(posterView);
            // 播放记录的显示
            playRecordView = new RecommendPlayRecordView(getActivity());
            adapter.setPlayRecordView(playRecordView);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // 绑定模板标题
        bindBlockTitles(hotData);

    }

    /**
     * Visits the configs in their own order and appends a config's title for each block whose id
     * matches it. Example: configs A, B and blocks B, A give "titleA,titleB". A config with no
     * matching block adds nothing, and a block id listed twice adds its title twice.
     */
    private void bindBlockTitles(InfoHotData hotData) {
        InfoBlocks[] infoBlocks = hotData.blocks;
        InfoBlockConfig[] blockConfigs = hotData.block_config;
        StringBuilder builder = new StringBuilder();
        for (InfoBlockConfig blockConfig : blockConfigs) {
            for (InfoBlocks infoBlock : infoBlocks) {
                if (infoBlock.block_id.equals(blockConfig.block_id)) {
                    builder.append(blockConfig.block_title).append(",");
                }
            }


        }
        // 去掉末尾的逗号
        String titles = builder.length() > 0 ? builder.toString().substring(0, builder.length()-1) : "";
        XLLog.d("xyz",titles);
        requestTemplateContent(titles);
    }

    /**
     * Sends the joined titles as the cnName parameter. On success, the parsed list goes to the
     * adapter only if it still exists.
     */
    private void requestTemplateContent(String titles) {
        MReqeust request = new MReqeust();
        request.addParam("cnName", titles);
        com.cnet.NetClient.request("https://api.videoapp.example/content/getTemplateContentByTemplateCnNameMainPage", request, new MCallback() {
            @Override
            public void success(String content) {
                ArrayList<Polymerization> polyList = Parsers.getPolymerizationList(content);
                if (polyList != null) {
                    if (adapter != null) {
                        adapter.setPolymerizationList(polyList);
                    }

                }

            }
        });


    }

    private void requestKonkaUserInfo() {
        // An empty device id is sent as "0".
        TelephonyManager vt = ((TelephonyManager) (this.getActivity().getSystemService(Context.TELEPHONY_SERVICE)));
        String deviceID = vt.getDeviceId();
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = "0";
        }
        // A new task starts only when there is none or the previous one has finished; a pending or
        // running task is left alone.
        if (userInfoTask == null) {
            userInfoTask = new UserInfoTask();
            userInfoTask.execute(deviceID);
        } else {
            AsyncTask.Status status = userInfoTask.getStatus();
            if (status == AsyncTask.Status.FINISHED) {
                userInfoTask = new UserInfoTask();
                userInfoTask.execute(deviceID);
            }
        }
    }

    private class UserInfoTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            // Written on the worker thread. Once it is non-null, onResume stops requesting.
            konkaUserInfo = DataProxy.getInstance().getKonkaUserInfo(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer resumed, the info is kept but the dialog is not shown;
            // because konkaUserInfo is now set, onResume never requests again in this instance.
            if (konkaUserInfo != null && isResumed) {
                showVipDialog();
            }
        }

    }

    /**
     * Built once and reused; each later call only shows it again if it is hidden.
     */
    private void showVipDialog() {
        if (vipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String userName = konkaUserInfo.userName;
            final String loginPwd = konkaUserInfo.loginPwd;

            String infoStr = "尊敬的用户\n" + "        我们为您提供了星河视频付费频道" + konkaUserInfo.vipDays + "天的体验特权。您可以进入付费频道观看任一部影片。（观看任意一部付费影片激活体验特权）\n" + "       您的体验账户为：\n" + "       帐号：" + userName + "\n" + "       密码：" + loginPwd;
            builder.setTitle("提示").setMessage(infoStr).setPositiveButton("立即体验", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Logs in with the received credentials; the dismissal then stores
                    // NeedGetKonkaInfo as false, which stops shouldRequestKonkaInfo in later
                    // sessions.
                    UserManager.getInstance().login(userName, loginPwd);
                    vipDialog.dismiss();
                }
            });
            vipDialog = builder.create();
            // Together with the key listener that swallows BACK, this leaves the positive button
            // as the only way to close the dialog.
            vipDialog.setCancelable(false);
            vipDialog.setCanceledOnTouchOutside(false);
            vipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences sp = getActivity().getSharedPreferences("KonkaUserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putBoolean("NeedGetKonkaInfo", false);
                    e.apply();
                }
            });
            vipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        if (!vipDialog.isShowing()) {
            vipDialog.show();
        }
    }

    private boolean shouldRequestKonkaInfo() {
        SharedPreferences sp = getActivity().getSharedPreferences("KonkaUserInfo", Context.MODE_PRIVATE);
        // Defaults to true until the dialog has been dismissed once.
        return sp.getBoolean("NeedGetKonkaInfo", true);
    }

    private void cancelUserInfoTask() {
        // Mirrors cancelHotDataTask: a finished task still gets cancel(true), and the field is
        // cleared.
        if (userInfoTask != null && !userInfoTask.isCancelled()) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }
    }

    @Override
    public void onLoadMore() {
        // Pull-load is disabled in initViews, so the list does not reach this through that
        // gesture.
        reloadHotData();
    }

    private void bindPosterAd() {// 绑定轮播广告

        PosterAdLoader.getInstance().load(new PosterAdLoader.PosterAdLoadCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Advertisement ad1, Advertisement ad2) {

                // Re-setting the adapter on posterView makes the pager pick up the two ads.
                posterAdapter.setAdvertisements(ad1, ad2);
                posterView.setAdapter(posterAdapter);
            }

        });
    }

    private void bindListAd() {// 绑定listview的广告

        AdvertisementLoader.getInstance().load(new AdvertisementLoader.AdLoadCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Advertisement ad) {
                XLLog.d("ad", "load onComplete");
                // The ad is dropped when it is null, the adapter is gone, or the adapter has no
                // data yet.
                if (ad == null || adapter == null || adapter.getDataCount() == 0) {
                    return;
                }
                adapter.setAdvertisement(ad);
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Drives onResume and onPause from the pager's visibility hint once attached. Both therefore
     * run on page switches as well as on the lifecycle, and may run several times in a row.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the fragment is added, only the hint is stored; the system lifecycle calls
        // onResume later.
        if (!isAdded()) {
            return;
        }
        if (isVisibleToUser) {
            this.onResume();
        } else {
            this.onPause();
        }
    }

    public void hideFilterLayout() {
        // filterLayout is set in initViews; callers are the scroll listener and
        // onTabVisibilityChanged.
        filterLayout.setVisibility(View.GONE);
    }

    public RecommendVisibilityListener getVisibilityListener() {
        return visibilityListener;
    }
}
