package com.alnolia.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the request_web_url argument under the web_title title.
 */
public class BaseWebFragment extends KankanToolbarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("request_web_url"));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getArguments().getString("web_title"));
    }
}
