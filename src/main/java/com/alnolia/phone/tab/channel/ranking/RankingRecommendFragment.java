/*
 * Ranking tabs without a title, a search menu or an item menu. It requests rankings through
 * RankingManager, shows loading or failure in a CommonEmptyView, and on success builds one
 * radio-button tab and one RankListFragment per category in a ViewPager. Page fragments are added
 * to the activity's FragmentManager without a container, and their views are moved into the pager
 * by the custom adapter; onDestroyView removes them again. onStop cancels a pending request, and
 * onResume restarts it.
 */
package com.alnolia.phone.tab.channel.ranking;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.network.NetworkManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class RankingRecommendFragment extends KankanToolbarBaseMenuFragment{

	private RadioGroup tabLayout;
	private ViewPager viewPager;
	private RankPagerAdapter pagerAdapter;
	private CommonEmptyView emptyView;

	private List<Fragment> fragments;
	private List<RadioButton> tabButtons;

	private int currentTab;
	// Whether a load is running, and whether onStop cancelled one.
	private boolean loading;
	private boolean loadCancelled;

	  /**
	   * Reads the tab index stored as the button's tag by bindTabClicks.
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
		// Reloads only if onStop cancelled a running load.
		if (loadCancelled) {
			loadCancelled = false;
			loadRankings();
		}
	}

	private void initViews(View view) {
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
		// Each new view hierarchy sends its own request.
		loadRankings();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the pending request so no callback touches the views after stop;
		// onResume starts it again.
		loadCancelled = loading;
		stopLoading();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the inherited menu is built; no search item is added.
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Runs after every successful load and replaces all earlier tabs and pages.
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
			// With tabLayout as root, the button is appended and tabLayout is returned, so child i
			// is the new button.
			viewGroup = (ViewGroup) View.inflate(getActivity(),
					R.layout.fragment_tab_hot_radiobutton, tabLayout);
			View currentView = viewGroup.getChildAt(i);
			if (null != currentView) {
				RadioButton radioButton = (RadioButton) currentView
						.findViewById(R.id.tab_hot_radio);
				// Button ids are 0 to n-1 in category order.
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
		// Keeps up to two pages on each side instantiated.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentTab);
		// Checks the first tab so the row matches page 0.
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
	 * Exactly one button is checked when index is in range; otherwise none is.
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
	 * Items are the fragments' root views; isViewFromObject relies on instantiateItem returning
	 * getView().
	 */
	private class RankPagerAdapter extends PagerAdapter {
		private List<Fragment> fragments;

		/**
		 * Needs getActivity() non-null when the adapter is built, which holds when it is created
		 * from onCreateView.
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
			// The fragment stays added; only its view leaves the pager, with a direct onPause
			// call.
			fragments.get(position).onPause();
			container.removeView(fragments.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = fragments.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// A tag-only add places no view. executePendingTransactions makes getView()
				// available straight away.
				ft.add(fragment, fragment.getClass().getSimpleName());
				ft.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}else{
				// A fragment already added is only told it is resumed again.
				fragment.onResume();
			}

			// Prevents adding a view that already has a parent.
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
	 * LOAD_FAILED and UNKNOWN_STATE look the same; LOAD_SUCCESS hides the empty view entirely.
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
	 * Offline shows the failure state at once. Otherwise the callback marks loading so that onStop
	 * can remember to resume it.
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
					// Cleared before handling, so a later onStop will not restart a finished load.
					loading = false;
					if (rankingInfo != null) {
						showStatus(EmptyStatus.LOAD_SUCCESS);
						// Tabs are built only when rankingInfo is non-null.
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
		// fragments stays null until a load succeeds. The removal can commit after the state is
		// saved.
		if (fragments != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : fragments) {
				ft.remove(fragment);
			}
			ft.commitAllowingStateLoss();
		}
	}

	private void stopLoading(){
		// Cancels the shared RankingManager's current request.
		RankingManager.getInstance().cancelRequest();
	}
}
