/*
 * Ranking screen. It requests rankings through RankingManager and shows loading or failure in a
 * CommonEmptyView. On success it builds one radio-button tab and one RankListFragment per ranking
 * category, paged by a ViewPager. The custom PagerAdapter adds each page fragment to the
 * activity's FragmentManager without a container and moves its view into the pager by hand, so
 * onDestroyView removes those fragments. Tab clicks move the pager and page changes check the
 * matching tab. onStop cancels a pending request, and onResume starts it again. Items from the
 * ChannelContentHelper menu open a new toolbar activity and finish this one.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.network.NetworkManager;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.content.ChannelContentHelper;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class RankingFragment extends KankanToolbarBaseMenuFragment implements AdapterView.OnItemClickListener {

	private RadioGroup tabLayout;
	private ViewPager viewPager;
	private RankPagerAdapter pagerAdapter;
	private CommonEmptyView emptyView;

	private List<Fragment> fragments;
	private List<RadioButton> tabButtons;

	private ChannelContentHelper contentHelper;
	private int currentTab;
	// Whether a load is running, and whether onStop cancelled one.
	private boolean loading;
	private boolean loadCancelled;

	  /**
	   * The tab index comes from the tag set in bindTabClicks.
	   */
	  private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			currentTab = (Integer) v.getTag();
			viewPager.setCurrentItem(currentTab);

		}
	};
	  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel_ranking,
				container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A reload happens only when onStop interrupted a running load; tabs that are already
		// built are kept.
		if (loadCancelled) {
			loadCancelled = false;
			loadRankings();
		}
	}

	private void initViews(View view) {
		initContentHelper(view);
		tabLayout = (RadioGroup) view.findViewById(R.id.ranking_tab_layout);
		viewPager = (ViewPager) view
				.findViewById(R.id.channel_ranking_viewpager);
		pagerAdapter = new RankPagerAdapter();
		emptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRankings();
			}
		});
		// Every new view hierarchy starts its own request.
		loadRankings();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("排行榜");
	}
	

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the pending request so its callback does not update views after the fragment
		// stops; onResume starts it again.
		loadCancelled = loading;
		stopLoading();
	}

	private void initContentHelper(View view) {
		contentHelper = new ChannelContentHelper(getActivity(), view,"排行榜");
		contentHelper.setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addSearchMenu(menu);
	}

	/**
	 * Rebuilds the tabs and pages from scratch after each successful load.
	 */
	protected void setupTabs() {
		tabLayout.removeAllViews();
		fragments = new ArrayList<Fragment>();
		tabButtons = new ArrayList<RadioButton>();
		List<RankingManager.RankingCategory> rankCategories = RankingManager.getInstance()
				.getCategories();
		ViewGroup viewGroup = null;
		for (int i = 0; i < rankCategories.size(); i++) {
			RankingManager.RankingCategory rankCategory = rankCategories.get(i);
			// Inflating with tabLayout as root attaches the button and returns tabLayout itself,
			// so getChildAt(i) is the child just added.
			viewGroup = (ViewGroup) View.inflate(getActivity(),
					R.layout.fragment_tab_hot_radiobutton, tabLayout);
			View currentView = viewGroup.getChildAt(i);
			if (null != currentView) {
				RadioButton radioButton = (RadioButton) currentView
						.findViewById(R.id.tab_hot_radio);
				// Buttons get ids 0 to n-1 in category order.
				radioButton.setId(i);
				Bundle bundle = new Bundle();
				bundle.putString("type", rankCategory.type);
				RankListFragment fragment = new RankListFragment();
				fragment.setArguments(bundle);
				tabButtons.add(radioButton);
				tabButtons.get(i).setText(rankCategory.title);
				fragments.add(fragment);
			}
		}

		bindTabClicks();
		currentTab = 0;
		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		pagerAdapter.notifyDataSetChanged();
		// Up to two pages on each side of the current page stay instantiated.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentTab);
		// Checks the first button directly so the tab row matches page 0.
		selectTab(currentTab);
	}

	
	private void bindTabClicks(){
		for( int i=0;i<tabButtons.size();i++ ){
			RadioButton button = tabButtons.get(i);
			button.setTag(i);
			button.setOnClickListener(tabClickListener);
		}
	}
	
	/**
	 * Checks only the button at index and unchecks every other one; an index outside the list
	 * leaves all buttons unchecked.
	 */
	private void selectTab( int index ){
        for( int i=0;i<tabButtons.size();i++ ){
        	if( i == index ){
        		tabButtons.get(i).setChecked(true);
        	}else{      		
        		tabButtons.get(i).setChecked(false);
        	}
        }
	}
	private class TabPageChangeListener implements ViewPager.OnPageChangeListener{
         

		@Override
		public void onPageSelected(int position) {
			currentTab = position;
			selectTab(currentTab);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
	}

	
	/**
	 * Pager items are the page fragments' root views, which is why isViewFromObject compares the
	 * view with the returned object.
	 */
	private class RankPagerAdapter extends PagerAdapter {
		private List<Fragment> fragments;

		/**
		 * This initializer runs when the adapter is constructed, so the adapter must be created
		 * while the fragment is attached; initViews, called from onCreateView, meets this.
		 */
		private FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		public RankPagerAdapter() {
		}


		public List<Fragment> getFragments() {
			return fragments;
		}

		public void setFragments(List<Fragment> fragments) {
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		public Fragment getFragment(int index) {
			return fragments.get(index);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is detached and onPause is called directly. The fragment stays added,
			// so a later instantiateItem takes the else branch.
			fragments.get(position).onPause();
			container.removeView(fragments.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = fragments.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// Adding with only a tag means the FragmentManager places no view.
				// executePendingTransactions runs the add at once, so onCreateView has run and
				// getView() is non-null below.
				ft.add(fragment, fragment.getClass().getSimpleName());
				ft.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}else{
				// Calls onResume directly, as the counterpart of the onPause call in destroyItem.
				fragment.onResume();
			}

			// A view can have only one parent, so it is added only when not already attached.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}

			return fragment.getView();
		}
	}
	
	public enum EmptyStatus {
		UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE
	}

	/**
	 * UNKNOWN_STATE and LOAD_FAILED show the same refresh button and notice. NOT_FOUND_MOVIE shows
	 * the filter notice with no bottom text, and LOAD_SUCCESS hides the view.
	 */
	private void showStatus(EmptyStatus status) {
		switch (status) {
		case UNKNOWN_STATE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.hideAll();
			emptyView.showRefreshButton();
			emptyView.showTextNotice();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOADING:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.hideAll();
			emptyView.showLoading();
			break;
		case LOAD_FAILED:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.hideAll();
			emptyView.showRefreshButton();
			emptyView.showTextNotice();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOAD_SUCCESS:
			emptyView.hideLoading();
			emptyView.setVisibility(View.GONE);
			break;

		case NOT_FOUND_MOVIE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.hideAll();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.channel_filter_top_empty_notice);
			emptyView.setBottomText(null);
			break;
		}
	}

	/**
	 * When offline it shows the failure state without sending a request. Otherwise onLoading sets
	 * loading, so that onStop knows a request is in flight.
	 */
	public void loadRankings() {
		if (!NetworkManager.getInstance().isConnected()) {
			showStatus(EmptyStatus.LOAD_FAILED);
		} else {
			RankingManager.getInstance().requestRankings(new RankingManager.RankingCallback() {
				@Override
				public void onLoading() {
					loading = true;
					showStatus(EmptyStatus.LOADING);
				}

				@Override
				public void onLoaded(RankingInfo rankingInfo) {
					// The flag is cleared before the result is handled, so an onStop after
					// completion does not trigger a reload.
					loading = false;
					if (rankingInfo != null) {
						showStatus(EmptyStatus.LOAD_SUCCESS);
						setupTabs();
					} else {
						showStatus(EmptyStatus.LOAD_FAILED);
					}
				}
			});
		}
	}
	
	/**
	 * The pages were added to the activity's FragmentManager; they go with this view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// fragments is null if no load has succeeded. One transaction removes every page, and
		// commitAllowingStateLoss lets it commit even after the state has been saved.
		if (fragments != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : fragments) {
				ft.remove(fragment);
			}
			ft.commitAllowingStateLoss();
		}
	}

	private void stopLoading(){
		// Cancels whatever request the shared RankingManager holds.
		RankingManager.getInstance().cancelRequest();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
            long id){
		// TYPE_CHANNEL and 1 forward the item's arguments as extras. TYPE_RANKING reopens this
		// fragment by class name inside KankanToolbarFragmentActivity. Any other type starts that
		// activity with no extras.
		contentHelper.dismiss();
		ChannelItem channelItem = (ChannelItem) parent.getItemAtPosition(position);
		Bundle bundle = channelItem.arguments;
		Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
		switch (channelItem.type) {
		case ChannelItem.TYPE_CHANNEL:
		case 1:
			// Records that the vip channel was shown before opening it.
			if (channelItem.channel_type!=null && channelItem.channel_type.equals("vip")) {
				PreferenceManager.instance().saveMarkChannelVipShow(true);
			}
			intent.putExtras(bundle);
			break;
		case ChannelItem.TYPE_RANKING:
			intent.putExtra("intent_fragment_name",
					RankingFragment.class.getName());
			break;
		default:
			break;
		}
		getActivity().startActivity(intent);
		// Finishing the current activity means the new screen replaces it rather than stacking on
		// top.
		getActivity().finish();
	}
}
