/*
 * Points the shared web fragment at the hot-game page and its game-menu title by writing both into
 * the fragment's own arguments as it is created.
 */
package com.alnolia.phone.recommed.ui;

import android.os.Bundle;

import com.alnolia.phone.BaseWebFragment;
import com.xiangchao.kankan.R;

/**
 * The 游戏推荐 page: the portal's hot-game page.
 */
public class HotGameWebViewFragment extends BaseWebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must already be set when the fragment is made, since getArguments() returns
        // null for a fragment given none.
        getArguments().putString("request_web_url", "https://portal.example/hotgame.html");
        getArguments().putString("web_title", getString(R.string.menu_game_recommend));
    }
}
