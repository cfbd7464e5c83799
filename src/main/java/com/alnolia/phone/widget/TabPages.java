package com.alnolia.phone.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs over a container of pages: a page is added on its tab's first selection and then
 * shown or hidden.
 */
public class TabPages {

    public interface Listener {
        /**
         * After a switch: the page left (null at first), the page shown, and whether that page was
         * shown before.
         */
        void onPageSwitched(Fragment previous, Fragment page, boolean shownBefore);

        /**
         * A second tap on the shown page's tab.
         */
        void onPageReselected(Fragment page);
    }

    private final List<Fragment> pages = new ArrayList<Fragment>();
    private final FragmentManager manager;
    private final RadioGroup tabLayout;
    private final int containerId;
    private final Listener listener;
    private int current = -1;

    public TabPages(FragmentManager manager, RadioGroup tabLayout, int containerId, Listener listener) {
        this.manager = manager;
        this.tabLayout = tabLayout;
        this.containerId = containerId;
        this.listener = listener;
    }

    public void addPage(String title, Fragment page) {
        final int index = pages.size();
        pages.add(page);
        View.inflate(tabLayout.getContext(), R.layout.fragment_tab_hot_radiobutton, tabLayout);
        RadioButton tab = (RadioButton) tabLayout.getChildAt(index);
        tab.setId(index);
        tab.setText(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
    }

    public void select(int index) {
        Fragment page = pages.get(index);
        if (index == current) {
            listener.onPageReselected(page);
            return;
        }
        Fragment previous = getCurrentPage();
        boolean shownBefore = page.isAdded();
        FragmentTransaction transaction = manager.beginTransaction();
        if (previous != null) {
            transaction.hide(previous);
        }
        if (shownBefore) {
            transaction.show(page);
        } else {
            transaction.add(containerId, page);
        }
        transaction.commitNowAllowingStateLoss();
        current = index;
        tabLayout.check(index);
        listener.onPageSwitched(previous, page, shownBefore);
    }

    /**
     * The shown page; null before the first selection.
     */
    public Fragment getCurrentPage() {
        return current >= 0 ? pages.get(current) : null;
    }
}
