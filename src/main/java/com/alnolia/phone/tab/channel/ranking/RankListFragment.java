/*
 * Shows one ranking list, for the type string given in the fragment's "type" argument, and opens
 * DetailActivity when a row is tapped. The list is read synchronously from RankingManager, so the
 * rankings must already be loaded by the parent screen; the refresh button only rereads that same
 * data. Images pause while the list scrolls through PauseOnScrollListener.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiangchao.kankan.R;

import java.util.List;

public class RankListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private String type;
	private RankListAdapter adapter;
	private CommonEmptyView emptyView;

	public enum EmptyStatus {
		UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_channel_ranking_content, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initViews(View view) {
		emptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
		adapter = new RankListAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.lv_ranking);
		listView.setAdapter(adapter);
		// Image loading pauses during a fling but continues during a touch scroll.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(), true, false));
		listView.setOnItemClickListener(this);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRankList();
			}
		});
		// getArguments() returns null when no arguments were set, so the fragment must be created
		// with a "type" string, as the ranking screens' setupTabs do.
		type = getArguments().getString("type");
		adapter.setType(type);
		loadRankList();

	}

	/**
	 * No network request happens here; it takes whatever RankingManager holds for this type.
	 */
	private void loadRankList() {
		List<RankingInfo.RankList> rankList = RankingManager.getInstance().getRankList(
				type);
		adapter.setRankList(rankList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		RankingInfo.RankList rankList = adapter.getRankItem(pos);
		Bundle bundle = new Bundle();
		bundle.putInt("id", rankList.movieid);
		// The movie type sent to the detail screen is derived from this tab's type string through
		// ChannelType.
		int movieType = ChannelType.getMovieType(type);
		bundle.putInt("type", movieType);
		bundle.putString("title", rankList.title);
		bundle.putInt("productId", 0);
		bundle.putSerializable(UMengEventUtil.KEY_PLAY_FROM, UMengEventUtil.PlayFrom.CHANNEL);
		bundle.putString(UMengEventUtil.KEY_SECTION, "排行榜");
		openActivity(DetailActivity.class, bundle);
	}
	
	/**
	 * Extras are attached only when a bundle is given; the target must be a KankanActivity
	 * subclass.
	 */
	protected void openActivity(Class<? extends KankanActivity> clazz,
			Bundle bundle) {
		Intent intent = new Intent(getActivity(), clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
