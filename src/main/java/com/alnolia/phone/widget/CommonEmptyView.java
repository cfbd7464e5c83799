package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiangchao.kankan.R;

/**
 * What a page shows instead of its content: a loading spinner, or a two-line notice with a
 * refresh button.
 */
public class CommonEmptyView extends LinearLayout {

    private final View loading;
    private final TextView topText;
    private final TextView bottomText;
    private final View refreshButton;

    public CommonEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.common_empty_view, this);
        setOrientation(VERTICAL);
        loading = findViewById(R.id.empty_loading);
        topText = (TextView) findViewById(R.id.empty_top_text);
        bottomText = (TextView) findViewById(R.id.empty_bottom_text);
        refreshButton = findViewById(R.id.empty_refresh);
        // The refresh button shows only on a page that handles it.
        hideRefreshButton();
    }

    public void setRefreshBtnOnClickListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
        showRefreshButton();
    }

    /**
     * Back to the first state: the notice and the refresh button, without the spinner.
     */
    public void resetState() {
        hideLoading();
        showTextNotice();
        showRefreshButton();
    }

    /**
     * The failure notice with the refresh button.
     */
    public void showLoadFailed() {
        hideAll();
        showTextNotice();
        showRefreshButton();
        setTopText(R.string.common_top_empty_notice);
        setBottomText(R.string.common_bottom_empty_notice);
    }

    public void hideAll() {
        hideLoading();
        topText.setVisibility(GONE);
        bottomText.setVisibility(GONE);
        hideRefreshButton();
    }

    /**
     * The spinner alone.
     */
    public void showLoading() {
        hideAll();
        loading.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
    }

    /**
     * The notice alone, without the refresh button.
     */
    public void showEmpty() {
        hideAll();
        showTextNotice();
    }

    /**
     * The notice without the spinner; the refresh button stays as it is.
     */
    public void showEmptyState() {
        hideLoading();
        showTextNotice();
    }

    /**
     * The refresh button, for a notice of a failure.
     */
    public void showErrorState() {
        showRefreshButton();
    }

    public void hideEmpty() {
        topText.setVisibility(GONE);
        bottomText.setVisibility(GONE);
        hideRefreshButton();
    }

    public void showTextNotice() {
        topText.setVisibility(VISIBLE);
        bottomText.setVisibility(VISIBLE);
    }

    public void showRefreshButton() {
        refreshButton.setVisibility(VISIBLE);
    }

    public void hideRefreshButton() {
        refreshButton.setVisibility(GONE);
    }

    public void setTopText(int resId) {
        topText.setText(resId);
    }

    public void setTopText(String text) {
        topText.setText(text);
    }

    public void setBottomText(int resId) {
        bottomText.setText(resId);
    }

    public void setBottomText(String text) {
        bottomText.setText(text);
    }
}
