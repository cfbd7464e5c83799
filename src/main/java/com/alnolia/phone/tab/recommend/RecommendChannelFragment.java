/*
 * Shows one channel's recommendation page. It is a pull-to-refresh list filled first by a block of
 * hot data for the channel, then by paged movie lists that are appended on load-more, together
 * with a floating filter bar and a one-time trial-account dialog. onResume, which
 * setUserVisibleHint also calls, decides whether to start HotDataTask. When that task finishes,
 * showHotData builds or refreshes the RecommendAdapter and requests template content, and it may
 * start TopAdTask to cache an ad for the first top block. MovieListTask then pages through the
 * channel's list_url, and the tasks and UI callbacks share pageIndex and the infoLoading and
 * listLoading flags. setChannelItem has to run before the view is created, since initViews and
 * both loaders read channelItem.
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

import com.cnet.HttpRequester;
import com.google.gson.reflect.TypeToken;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.advertisement.util.AdCache;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.config.FeatureFlags;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.InvalidApiVersionException;
import com.alnolia.phone.data.KonkaUserInfo;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.request.MCallback;
import com.alnolia.phone.data.request.MReqeust;
import com.alnolia.phone.data.request.Parsers;
import com.alnolia.phone.data.request.vos.Polymerization;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.network.NetworkManager;
import com.alnolia.phone.recommed.ui.HotGameWebViewFragment;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;
import com.alnolia.phone.tab.recommend.adapter.RecommendAdapter;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.tab.recommend.info.InfoTopBlock;
import com.alnolia.phone.tab.recommend.view.RecommendPosterView_line;
import com.alnolia.phone.tab.recommend.view.XRecommendListView;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.util.Util;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.RecommendPlayRecordView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class RecommendChannelFragment extends KankanToolbarBaseMenuFragment implements MainActivity.MainTabListener,
		XListView.XListViewListener {
	/**
	 * Two hours, which is 2*60*60*1000 = 7,200,000 ms and fits in an int. onResume reloads
	 * existing hot data only once this much time has passed since lastLoadTime.
	 */
	private static final int REFRESH_INTERVAL_MS = 2 * 60 * 60 * 1000;
	/**
	 * Static, so every instance of this fragment in the process shares one value. A load or resume
	 * in any instance restarts the two-hour window for all of them.
	 */
	private static long lastLoadTime;
	/**
	 * Set by onResume and cleared by onPause. The trial-account dialog is shown only while this is
	 * true.
	 */
	private boolean visible = false;
	/**
	 * Taken from MainActivity in onAttach and handed to each new adapter. onDestroyView clears it.
	 */
	private MainActivity.MainPageState pageState;
	private XRecommendListView listView;
	RecommendPlayRecordView playRecordView;
	private CommonEmptyView emptyView;
	/**
	 * Null means the next successful hot-data load creates a fresh adapter and sets it on the
	 * list. reloadHotData and onDestroyView clear it for exactly that reason.
	 */
	private RecommendAdapter adapter;
	private HotDataTask hotDataTask;
	private InfoHotData hotData;
	private KonkaUserInfoTask konkaUserInfoTask;
	private KonkaUserInfo konkaUserInfo;
	private AlertDialog dialog;
	/**
	 * 1-based number of the next movie-list page to request. It is reset to 1 after every
	 * successful hot-data load and advanced after each page until totalPageCount is reached.
	 */
	private int pageIndex = 1;
	private int pageSize = 30;
	private MovieListTask movieListTask;
	/**
	 * True from the moment a hot-data load starts until its onHotDataLoaded runs. reloadHotData
	 * ignores requests while it is set.
	 */
	private boolean infoLoading;
	/**
	 * Same guard for movie-list pages, checked by loadMoreIfIdle and cleared first thing in
	 * onMovieListLoaded.
	 */
	private boolean listLoading;
	private int totalPageCount;

	/**
	 * True only during a pull-to-refresh. While it is set, HotDataTask keeps the list on screen
	 * instead of swapping in the loading view.
	 */
	private boolean refreshing = false;
	private ChannelItem channelItem;

	private RecommendPosterView_line posterView;

	private LinearLayout filterLayout;

	/**
	 * Once set, TopAdTask never starts again for this fragment instance. It is set only when the
	 * check runs on Wi-Fi.
	 */
	private boolean adChecked = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a MainActivity, or this cast throws ClassCastException.
		pageState = ((MainActivity) activity).getPageState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_recommend, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (posterView != null) {
			posterView.release();
		}

		if (adapter != null) {
			adapter.setPageState(null);
			adapter = null;
		}
		pageState = null;

		if (listView != null) {
			listView.setXListViewListener(null);
			listView.releasePullRefresh();
			listView.releasePullLoad();
			listView.setOnScrollListener(null);
			listView = null;
		}
		// PosterAdLoader is a shared singleton, so its callback is cleared so that it no longer
		// points into this destroyed view.
		if (PosterAdLoader.getInstance() != null)
			PosterAdLoader.getInstance().setCallback(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshActionbarMenu();

		if (playRecordView != null)
			playRecordView.refresh();

		visible = true;
		// The trial-account fetch runs only when all four gates hold: feature flag 4 is on, no
		// user info has arrived yet, the stored preference still asks for it, and the network is
		// available.
		if (FeatureFlags.isEnabled(4, true)) {
			if (konkaUserInfo == null && needGetKonkaInfo() && NetworkManager.getInstance().isNetworkAvailable())
				fetchKonkaUserInfo();
		}
		// With data already present, the timestamp moves to now on every resume, whether or not a
		// reload happened. For example, a load at t=0 and resumes at t=3,600,000 and t=7,000,000
		// never reach the 7,200,000 ms gap.
		if (hotData != null) {
			long currentMs = System.currentTimeMillis();
			// A new view has no adapter yet, so it loads too.
			if (currentMs - lastLoadTime >= REFRESH_INTERVAL_MS || adapter == null) {
				reloadHotData();
			}
			lastLoadTime = currentMs;
		} else {
			lastLoadTime = System.currentTimeMillis();
			startHotDataLoad();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		collapseSearchView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after onDestroyView, so any task still running at this point finds listView already
		// null.
		cancelHotDataTask();
		cancelMovieListTask();
		cancelKonkaUserInfoTask();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addRefreshMenu(menu);
		addHotGameMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 102 forces a hot-data reload, and 108 records the click and opens HotGameWebViewFragment
		// hosted in KankanToolbarFragmentActivity. 99 is consumed without any action.
		switch (item.getItemId()) {
		case 99:
			return true;
		case 102:
			reloadHotData();
			return true;
		case 108: {
			MobclickAgent.onEvent(getActivity(), "OpenHotGameCount");
			PreferenceManager.instance().clickedHotGameMenu();
			Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
			intent.putExtra("intent_fragment_name", HotGameWebViewFragment.class.getName());
			getActivity().startActivity(intent);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must be called before onCreateView, because initViews reads channel_type to decide on the
	 * filter header and both loaders read the URLs.
	 */
	public void setChannelItem(ChannelItem channelItem) {
		this.channelItem = channelItem;
	}

	/**
	 * Dropping the adapter makes showHotData build a new one from the fresh hotData rather than
	 * just notifying the old one.
	 */
	private void reloadHotData() {
		if (infoLoading) {
			return;
		}
		adapter = null;
		startHotDataLoad();
	}

	private void loadMoreIfIdle() {
		if (listLoading) {
			return;
		}
		startMovieListLoad();
	}

	/**
	 * Wires the list, the filter views and the empty view. startHotDataLoad and startMovieListLoad
	 * call it again when listView was cleared but the fragment still has a view.
	 */
	private void initViews(View view) {
		listView = (XRecommendListView) view.findViewById(R.id.lvVideoList);
		// Passing false for both flags keeps images loading while the list scrolls and flings. The
		// onScroll override hides the filter bar whenever the first visible row is 0, 1 or 2.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(), false, false) {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (listView.getFirstVisiblePosition() <= 2) {
					hideFilterLayout();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);
			}
		});
		listView.setHeaderViewsScrollable(false);
		listView.setPullLoadEnable(true);
		// Enables the filter entry inside the list itself; it is switched off again below for the
		// children channel.
		listView.setmFilterViewEnable(true);
		listView.setXListViewListener(this);
		// Opens the channel filter screen with the channel's arguments. Nothing happens when no
		// channel item has been set.
		listView.setFilterViewClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (channelItem != null) {
					Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
					intent.putExtras(channelItem.arguments);
					intent.putExtra("intent_fragment_name", ChannelFilterFragment.class
							.getName());
					getActivity().startActivity(intent);
				}
			}

		});
		posterView = new RecommendPosterView_line(getActivity());

		emptyView = (CommonEmptyView) view.findViewById(R.id.tab_hot_empty_view);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startHotDataLoad();
			}
		});
		filterLayout = (LinearLayout) view.findViewById(R.id.fragment_tab_recommend_filter_layout);
		filterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (channelItem != null) {
					Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
					// The flag goes with this launch only; the list's filter view opens without it.
					intent.putExtras(channelItem.arguments);
					intent.putExtra("isOpenFilter", true);
					intent.putExtra("intent_fragment_name", ChannelFilterFragment.class
							.getName());
					getActivity().startActivity(intent);
				}
			}
		});
		// channel_type must be non-null here, or equals throws.
		if (channelItem != null && channelItem.channel_type.equals("children")) {
			listView.setmFilterViewEnable(false);
		}
	}

	/**
	 * executeOnExecutor needs API 11, which is why the annotation is here. The thread pool lets
	 * this task run alongside the other AsyncTasks instead of queuing on the serial default.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startHotDataLoad() {
		infoLoading = true;
		// listView is null after onDestroyView, so the views are rebuilt when the fragment still
		// has a view to attach them to.
		if (listView == null && getView() != null) {
			initViews(getView());
		}
		cancelHotDataTask();
		hotDataTask = new HotDataTask();
		hotDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Does nothing when the task is missing or already cancelled. Otherwise it also stops the
	 * pull-refresh indicator, because the cancelled task's onPostExecute will not run.
	 */
	private void cancelHotDataTask() {
		if (hotDataTask != null && !hotDataTask.isCancelled()) {
			hotDataTask.cancel(true);
			hotDataTask = null;
			if (listView != null) {
				listView.stopRefresh();
			}
		}
	}

	/**
	 * Mirrors startHotDataLoad for the next movie-list page, using listLoading as its flag.
	 */
	private void startMovieListLoad() {
		listLoading = true;
		if (listView == null && getView() != null) {
			initViews(getView());
		}
		cancelMovieListTask();
		movieListTask = new MovieListTask();
		movieListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Also stops the load-more footer, which the cancelled task would otherwise have stopped.
	 */
	private void cancelMovieListTask() {
		if (movieListTask != null && !movieListTask.isCancelled()) {
			movieListTask.cancel(true);
			movieListTask = null;
			if (listView != null) {
				listView.stopLoadMore();
			}
		}
	}

	/**
	 * Loads the channel's hot data off the main thread. On the main thread it then resets paging,
	 * shows the data or a failure view, and may trigger the top-ad cache.
	 */
	private class HotDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (listView != null) {
				if (!refreshing) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.showLoading();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			loadHotData();
			return (hotData != null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onHotDataLoaded(result);
		}

		/**
		 * On success, paging goes back to page 1 and pull-to-load is re-enabled, so a channel that
		 * had reached its page limit can page again. On failure the list is hidden and the empty
		 * view offers its refresh button.
		 */
		protected void onHotDataLoaded(Boolean success) {
			try {
				if (!isCancelled()) {
					if (success) {
						pageIndex = 1;
						if (listView != null)
							listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						showHotData();
						listView.setPullLoadEnable(true);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyView.showLoadFailed();
					}
					emptyView.hideLoading();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even if showing the data threw, so later loads may start.
			infoLoading = false;
			if (listView != null) {
				listView.stopRefresh();
			}
			refreshing = false;
			// The ad check needs a non-null first top block, which TopAdTask reads directly.
			// getVipType returns -1 when there is no user or no VIP data, so signed-out users pass
			// the < 1 test just as type 0 does; type 1 or higher skips the task.
			if (adChecked == false && hotData != null && hotData.top_block != null && hotData.top_block.length > 0
					&& hotData.top_block[0] != null) {
				if (NetworkManager.getInstance().isWifiConnected()) {
					adChecked = true;
					if (getVipType() < 1) {
						new TopAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}

	/**
	 * Fetches one page of the channel's movie list for the current pageIndex and hands it to the
	 * adapter.
	 */
	private class MovieListTask extends AsyncTask<Void, Void, MovieList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected MovieList doInBackground(Void... params) {
			return loadMovieList(params);
		}

		@Override
		protected void onPostExecute(MovieList result) {
			onMovieListLoaded(result);
		}

		/**
		 * Returns null when there is no channel item or list_url is empty, and onMovieListLoaded
		 * then only clears the loading state.
		 */
		protected MovieList loadMovieList(Void... params) {
			MovieList movieList = null;
			if (channelItem != null) {
				if (channelItem.list_url != null && !TextUtils.isEmpty(channelItem.list_url)) {
					String url = buildMovieListUrl(channelItem.list_url, String.valueOf(pageIndex),
							String.valueOf(pageSize));
					XLLog.d("LoadMoreList:", "url:" + url);
					Type type = new TypeToken<Response<MovieList>>() {
					}.getType();
					movieList = (MovieList) URLLoader.getInstance().loadObject(url, type);
				}
			}
			return movieList;
		}

		protected void onMovieListLoaded(MovieList result) {
			super.onPostExecute(result);
			// The flag and footer are cleared before the result is checked, so a null or cancelled
			// result still frees the next load-more.
			listLoading = false;
			if (listView != null) {
				listView.stopLoadMore();
			}
			try {
				if (!isCancelled() && result != null) {
					XLLog.d("LoadMoreList:", "pageIndex:" + result.pageIndex);
					XLLog.d("LoadMoreList:", "totalPages:" + result.totalPages);
					XLLog.d("LoadMoreList:", "itemsPerPage:" + result.itemsPerPage);
					XLLog.d("LoadMoreList:", "totalItems:" + result.totalItems);
					// load at most 7 pages
					totalPageCount = 7 >= result.totalPages ? result.totalPages : 7;
					// For example, with totalPages 10 the limit is 7. pageIndex goes 1→2…6→7 as
					// pages arrive, and when page 7 arrives pull-to-load is turned off. With
					// totalPages 3, loading stops after page 3.
					if (pageIndex < totalPageCount) {
						pageIndex++;
					} else {
						if (listView != null) {
							listView.setPullLoadEnable(false);
						}
					}
					if (adapter != null) {
						// channelItem is non-null here, because a non-null result only comes from
						// loadMovieList when it was set.
						adapter.setMovieList(result, channelItem.title);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPullRefresh() {
		refreshing = true;
		reloadHotData();
	}

	@Override
	public void onScrollStateUpdate(boolean isHiddenState) {
		// Near the top, the bar is always hidden. Further down it follows the list's report: shown
		// when isHiddenState is true and hidden when it is false.
		if (listView.getFirstVisiblePosition() <= 2) {
			hideFilterLayout();
		} else {
			if (isHiddenState) {
				showFilterLayout();
			} else {
				hideFilterLayout();
			}
		}
	}

	@Override
	public void onLoadMore() {
		loadMoreIfIdle();
	}

	/**
	 * listUrl is used as a prefix, so it must end where the path segments can follow. For example,
	 * with page "2", size "30", Android release 9 and client version v, this appends
	 * "os,az/osver,9/productver,v/page,2/pernum,30/". Locale.US keeps the formatting independent
	 * of the device language.
	 */
	private static String buildMovieListUrl(String listUrl, String pageIndex, String pageSize) {
		String url = listUrl + "os,%s/osver,%s/productver,%s/page,%s/pernum,%s/";
		String sysversion = Build.VERSION.RELEASE;
		String appversion = Util.getClientVersion();
		return String.format(Locale.US, url, "az", sysversion, appversion, pageIndex, pageSize);
	}

	/**
	 * Returns -1 when there is no UserManager, no signed-in user, or no VIP data for that user;
	 * otherwise it returns the type from the VIP info.
	 */
	private int getVipType() {
		int type = -1;
		if (UserManager.getInstance() != null) {
			if (UserManager.getInstance().getUser() != null) {
				User mCurrentUser = UserManager.getInstance().getUser();
				VipInfo mVipInfo = UserTokenProvider.getInstance().getVipInfo(mCurrentUser);
				if (mVipInfo != null && mVipInfo.data != null) {
					type = mVipInfo.data.type;
				}
			}
		}
		return type;
	}

	/**
	 * Runs on HotDataTask's background thread. recommend_url is preferred and list_url is the
	 * fallback; if both are empty, hotData keeps its previous value. The timestamp is updated even
	 * when the call returns null.
	 */
	public void loadHotData() {
		if (channelItem != null) {
			try {
				XLLog.d("loadInfoHotData", "recommend_url: " + channelItem.recommend_url);
				XLLog.d("loadInfoHotData", "list_url: " + channelItem.list_url);
				if (!TextUtils.isEmpty(channelItem.recommend_url)) {
					hotData = DataProxy.getInstance().loadChannelInfoHotData(channelItem.recommend_url);
				} else if (!TextUtils.isEmpty(channelItem.list_url)) {
					hotData = DataProxy.getInstance().loadChannelInfoHotData(channelItem.list_url);
				}
				lastLoadTime = System.currentTimeMillis();
			} catch (InvalidApiVersionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new adapter receives hotData once, when it is created. An existing one is only notified,
	 * which is why reloads clear the adapter first. Both branches request the channel template.
	 */
	public void showHotData() {
		if (adapter == null) {
			adapter = new RecommendAdapter(getActivity(), pageState);
			adapter.setHotData(hotData);
			listView.setAdapter(adapter);
			loadChannelTemplate();
		} else {
			adapter.notifyDataSetChanged();
			loadChannelTemplate();
		}
	}

	private void loadChannelTemplate() {
		XLLog.d("ChannelTemplate", channelItem.channel_type);
		requestPolymerizations(channelItem.channel_type);
	}

	/**
	 * Asynchronous GET with cnName set to the channel type. Only success is handled: an unparsable
	 * reply or a destroyed view (adapter null) drops the result.
	 */
	private void requestPolymerizations(String channelType) {
		MReqeust request = new MReqeust();
		request.addParam("cnName", channelType);
		HttpRequester.get("https://video-api.example/content/getTemplateContentByTemplateCnNameTemplate", request,
				new MCallback() {
			@Override
			public void success(String data) {

				ArrayList<Polymerization> arr = Parsers.getPolymerizationList(data);
				if (arr != null && adapter != null) {
					adapter.setPolymerizationList(arr);
				}

			}
		});
	}

	/**
	 * Looks up the advertisement for the first top block on a background thread and stores it in
	 * AdCache when one exists.
	 */
	private class TopAdTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return cacheTopAd(params);
		}

		protected Void cacheTopAd(Void... params) {
			// Safe to index only because onHotDataLoaded checked top_block[0] before starting this
			// task. The same channel type name is passed for both type arguments.
			InfoTopBlock cmsTopBlock = hotData.top_block[0];
			Advertisement ad = AdvertisementManager.getInstance().getAdvertisement(String.valueOf(cmsTopBlock.movieid),
					ChannelType.getName(cmsTopBlock.type), ChannelType.getName(cmsTopBlock.type));
			if (ad != null) {
				AdCache.getInstance().put(ad);
			}
			return null;
		}
	}

	// 获得体验用户账号
	private void fetchKonkaUserInfo() {
		// An empty device ID is replaced with "0", so the request always carries some value.
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "0";
		}

		// A new request starts only when there is none or the previous one has finished, so a
		// running fetch is never duplicated.
		if (konkaUserInfoTask == null) {
			konkaUserInfoTask = new KonkaUserInfoTask();
			konkaUserInfoTask.execute(deviceId);
		} else {
			if (konkaUserInfoTask.getStatus() == AsyncTask.Status.FINISHED) {
				konkaUserInfoTask = new KonkaUserInfoTask();
				konkaUserInfoTask.execute(deviceId);
			}
		}
	}

	/**
	 * Writes its result into the konkaUserInfo field from the background thread. The dialog
	 * appears only if the page is still visible when the task completes.
	 */
	private class KonkaUserInfoTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... deviceIds) {
			// 从服务器获取体验账号的用户名和密码
			konkaUserInfo = DataProxy.getInstance().getKonkaUserInfo(deviceIds[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			onKonkaUserInfoLoaded(result);
		}

		/**
		 * A null result or a hidden page leaves konkaUserInfo unchanged, so a later onResume can
		 * try again while it is still null.
		 */
		protected void onKonkaUserInfoLoaded(Void result) {
			if (konkaUserInfo != null && visible) {
				showVipDialog();
			}
		}

	}

	/**
	 * The dialog is built once and reused. It cannot be cancelled and the back key is swallowed,
	 * so the positive button, which logs in with the trial credentials, is the only way to close
	 * it.
	 */
	private void showVipDialog() {
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final String userName = konkaUserInfo.userName;
			final String loginPwd = konkaUserInfo.loginPwd;
			builder
					.setTitle("提示")
					.setMessage(
							"尊敬的用户\n        我们为您提供了星河影视付费频道" + konkaUserInfo.vipDays + "天的体验特权。您可以进入付费频道观看任一部影片。（观看任意一部付费影片激活体验特权）\n       您的体验账户为：\n       帐号："
									+ userName + "\n       密码：" + loginPwd).setPositiveButton("立即体验",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UserManager.getInstance().login(userName, loginPwd);
									RecommendChannelFragment.this.dialog.dismiss();
								}
							});
			dialog = builder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// Dismissing stores NeedGetKonkaInfo = false, so needGetKonkaInfo returns false from
			// then on and onResume stops fetching trial info.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences sp = getActivity().getSharedPreferences("KonkaUserInfo",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("NeedGetKonkaInfo", false);
					editor.apply();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Reads the same preference file and key that the dialog's dismiss listener writes.
	 */
	private boolean needGetKonkaInfo() {
		SharedPreferences sp = getActivity().getSharedPreferences("KonkaUserInfo", Context.MODE_PRIVATE);
		// 默认是需要获取的
		return sp.getBoolean("NeedGetKonkaInfo", true);
	}

	/**
	 * The cancelled task's onPostExecute does not run, so no dialog can appear after this.
	 */
	private void cancelKonkaUserInfoTask() {
		if (konkaUserInfoTask != null && !konkaUserInfoTask.isCancelled()) {
			konkaUserInfoTask.cancel(true);
			konkaUserInfoTask = null;
		}
	}

	@Override
	public void onTabReselected() {
		reloadHotData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Once attached, visibility changes call the lifecycle methods directly. The refresh check
		// and the user-info fetch therefore also run whenever this page becomes the visible one.
		if (!isAdded()) {
			return;
		}
		if (isVisibleToUser) {
			onResume();
		} else {
			onPause();
		}
	}

	/**
	 * For the children channel the bar is never shown; with no channel item it is shown.
	 */
	public void showFilterLayout() {
		if (channelItem == null) {
			filterLayout.setVisibility(View.VISIBLE);
		} else {
			if (channelItem.channel_type.equals("children")) {

			} else {
				filterLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * For the children channel this leaves the bar as it is. With no channel item, or any other
	 * channel type, it is hidden.
	 */
	public void hideFilterLayout() {
		if (channelItem == null) {
			filterLayout.setVisibility(View.GONE);
		} else {
			if (channelItem.channel_type.equals("children")) {

			} else {
				filterLayout.setVisibility(View.GONE);
			}
		}
	}
}
