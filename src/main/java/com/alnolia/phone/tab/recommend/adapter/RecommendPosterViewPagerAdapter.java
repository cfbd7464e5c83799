/*
 * Turns the poster's data into pager pages. Each setter stores its part and rebuilds the whole
 * page list: top blocks first, then ad1 and ad2 when they are not null. It then tells the pager
 * the data changed. instantiateItem builds a view for each page, and a tapped top block opens its
 * detail. The view is returned as the page's key, so the pager matches pages by identity and
 * removes that same view when a page is destroyed.
 */
package com.alnolia.phone.tab.recommend.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.tab.recommend.info.InfoTopBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The poster's pages: the top blocks, which a tap opens, then the ads that loaded.
 */
public class RecommendPosterViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private InfoTopBlock[] topBlocks;
    private Advertisement ad1;
    private Advertisement ad2;
    /**
     * The flat list that getCount and instantiateItem index; only updatePages writes to it, so it
     * is always the full current set.
     */
    private final List<Object> pages = new ArrayList<Object>();

    public RecommendPosterViewPagerAdapter(Context context) {
        this.context = context;
    }

    public void setTopBlocks(InfoTopBlock[] topBlocks) {
        this.topBlocks = topBlocks;
        updatePages();
    }

    public void setAdvertisements(Advertisement ad1, Advertisement ad2) {
        this.ad1 = ad1;
        this.ad2 = ad2;
        updatePages();
    }

    /**
     * Rebuilds from scratch so the setters can be called in any order. For example, 3 top blocks
     * with ad1 null and ad2 set give 4 pages, with ad2 at position 3.
     */
    private void updatePages() {
        pages.clear();
        if (topBlocks != null) {
            Collections.addAll(pages, (Object[]) topBlocks);
        }
        // The temporary array keeps ad1 ahead of ad2 and lets a single check skip whichever is
        // null.
        for (Advertisement ad : new Advertisement[]{ad1, ad2}) {
            if (ad != null) {
                pages.add(ad);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so comparing references is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object page = pages.get(position);
        View view;
        if (page instanceof InfoTopBlock) {
            final InfoTopBlock block = (InfoTopBlock) page;
            view = RecommendAdapter.newPosterView(context, block.title, block.poster);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecommendAdapter.openDetail(context, block.movieid, block.type, block.title, "首页轮播");
                }
            });
        } else {
            // Any page that is not a top block is an Advertisement, since updatePages adds only
            // these two kinds.
            view = RecommendAdapter.newAdView(context, (Advertisement) page);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
