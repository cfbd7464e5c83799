/*
 * Lists one ranking category's movies. The setters only store their values and do not notify the
 * view, so the owner must call notifyDataSetChanged after changing them. Each row shows its
 * 1-based rank taken from its position, along with the title, the score and the poster, with the
 * placeholder image while the poster loads or when it fails.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;

import java.util.List;

/**
 * One ranking category's movies, numbered from 1.
 */
public class RankListAdapter extends BaseAdapter {

    private final Context context;
    private final DisplayImageOptions options;
    private String type;
    private List<RankingInfo.RankList> rankList;

    public RankListAdapter(Context context) {
        this.context = context;
        options = ImageLoaderHolder.newOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder).build();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRankList(List<RankingInfo.RankList> rankList) {
        this.rankList = rankList;
    }

    public RankingInfo.RankList getRankItem(int position) {
        return rankList.get(position);
    }

    @Override
    public int getCount() {
        // Before any list is set, or with a null one, the adapter is empty instead of failing.
        return rankList == null ? 0 : rankList.size();
    }

    @Override
    public Object getItem(int position) {
        return getRankItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the movie, not from the row.
        return getRankItem(position).movieid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled in place, so every field is set on each call.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.rank_list_item, null);
        RankingInfo.RankList item = getRankItem(position);
        ((TextView) view.findViewById(R.id.rank_index)).setText(String.valueOf(position + 1));
        ((TextView) view.findViewById(R.id.rank_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.rank_score)).setText(item.score);
        ImageLoaderHolder.getImageLoader().displayImage(item.poster, (ImageView) view.findViewById(R.id.rank_poster), options);
        return view;
    }
}
