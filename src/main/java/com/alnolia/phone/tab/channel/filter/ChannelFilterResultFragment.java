/*
 * Shows the movies that match a custom channel filter. It reads the channel tab, the list URL and
 * a serialized Category from its arguments, and hands them to a child BaseChannelMovieInfoFragment
 * that loads the movies. Each selectable order or filter whose selected value is not the default
 * gets a chip. Tapping a chip clears that selection and reloads, or, when no more than one child
 * would be left, finishes the screen as the re-filter button does. launch builds the argument
 * bundle that loadResults reads.
 */
package com.alnolia.phone.tab.channel.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.tab.channel.content.BaseChannelMovieInfoFragment;
import com.alnolia.phone.widget.PredicateLayout;
import com.xiangchao.kankan.R;

/**
 * 频道自定义筛选的结果界面
 */
public class ChannelFilterResultFragment extends KankanToolbarBaseMenuFragment {

    /**
     * Bundle key under which launch stores the Category and loadResults reads it back.
     */
    public static final String filterCategoryKey = "intent_filter_category";
    protected String channelTab;
    private String url;
    private Category category;
    private PredicateLayout filterItemsLayout;
    private View refilterView;
    private BaseChannelMovieInfoFragment movieInfoFragment;

    /**
     * The last inflated root, kept so it can be returned again if inflation fails.
     */
    private View cachedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("筛选结果");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view may still be attached to the container of an earlier view of this
        // fragment. It is detached before being returned again.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }
        try {
            // A new view is inflated on each call. If inflation fails, the previous view is
            // returned instead.
            cachedView = inflater.inflate(R.layout.fragment_channel_filter_result, container, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }
        bindViews(cachedView);
        // Binding and loading run on every view creation, so the chips and the child fragment's
        // data are set up again each time.
        loadResults();
        return cachedView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchMenu(menu);
    }

    private void bindViews(View view) {
        refilterView = view.findViewById(R.id.channel_filter_result_refilter_tv);
        refilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets requestCode as the result code, the value that
                // ChannelFilterFragment.onActivityResult checks for.
                getActivity().setResult(ChannelFilterFragment.requestCode);
                getActivity().finish();
            }
        });
        filterItemsLayout = (PredicateLayout) view.findViewById(R.id.channel_filter_result_filter_items_layout);
        // The movie list is a child fragment declared in the layout, found through the child
        // fragment manager.
        movieInfoFragment = (BaseChannelMovieInfoFragment) getChildFragmentManager().findFragmentById(R.id.channel_filter_result_channel_movieinfo_fragments);
    }

    private void loadResults() {
        try {
            channelTab = getArguments().getString("channel_tab_info");
            url = getArguments().getString("URL");
            category = (Category) getArguments().getSerializable(filterCategoryKey);
            applySelectedFilters();

            // The final true argument is passed with the channel data each time, here and when a
            // chip is removed.
            movieInfoFragment.setChannelData(channelTab, url, category, true);
            movieInfoFragment.loadData();
        } catch (Exception e) {
        }
    }

    /**
     * Adds the orders chip first, then one chip for each filter in array order.
     */
    private void applySelectedFilters() {
        if (category != null) {
            if (category.orders != null) {
                addFilterChip(category.orders);
            }
            if (category.filters != null) {
                for (Filter f : category.filters) {
                    addFilterChip(f);
                }
            }
        }
    }

    private void addFilterChip(final Filter filter) {
        // With no selection, a filter named "category" is set to the "全部" value "0" and gets no
        // chip. Other unselected filters are skipped.
        if (filter.getSelectedValue() == null) {
            if (filter.name.equals("category")) {
                Filter.NamedValue allType = new Filter.NamedValue();
                allType.label = "全部";
                allType.value = "0";
                filter.setSelectedValue(allType);
            }
        } else {
            // Only a selectable filter whose selected value is not the default gets a chip. The
            // filter is stored as the chip's tag for the click handler.
            if (!filter.getSelectedValue().defaults && filter.canSelected) {
                final TextView chip = (TextView) View.inflate(getActivity(), R.layout.channel_filter_button_item, null);
                chip.setText(filter.getSelectedValue().label);
                chip.setTag(filter);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filterItemsLayout.removeView(chip);
                        // Counts children after the removal: with 3 children, removing one leaves
                        // 2 and reloads. With 2, removing one leaves 1 and finishes the screen
                        // through the re-filter view.
                        if (filterItemsLayout.getChildCount() <=1) {
                            refilterView.performClick();
                        } else {
                            Filter selectedFilter = (Filter) view.getTag();
                            // The category filter goes back to the "全部" value "0", while any other
                            // filter loses its selection.
                            if (selectedFilter.name.equals("category")) {
                                Filter.NamedValue allType = new Filter.NamedValue();
                                allType.label = "全部";
                                allType.value = "0";
                                selectedFilter.setSelectedValue(allType);
                            } else {
                                selectedFilter.setSelectedValue(null);
                            }
                            // Reloads with the same Category object, whose changed filter now
                            // sends the narrower query.
                            movieInfoFragment.setChannelData(channelTab, url, category, true);
                            movieInfoFragment.loadData();
                        }
                    }
                });
                filterItemsLayout.addView(chip);
            }
        }
    }

    /**
     * Builds the bundle with the channel tab, the URL and the serialized category, and starts this
     * fragment for a result using ChannelFilterFragment.requestCode.
     */
    public static void launch(Activity fragmentActivity, String channelTab, String url, Category category) {
        Bundle bundle = new Bundle();
        bundle.putString("channel_tab_info", channelTab);
        bundle.putString("URL", url);
        bundle.putSerializable(filterCategoryKey, category);
        KankanToolbarFragmentActivity.startFragmentForResult(fragmentActivity, ChannelFilterResultFragment.class, bundle, ChannelFilterFragment.requestCode);
    }
}
