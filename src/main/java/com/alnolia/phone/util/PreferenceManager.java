package com.alnolia.phone.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.phone.app.PhoneKankanApplication;

/**
 * The app's settings, kept in one preferences file.
 */
public class PreferenceManager {

    private static final String KEY_CLICKED_HOT_GAME_MENU = "clicked_hot_game_menu";
    private static final String KEY_MARK_CHANNEL_VIP_SHOW = "mark_channel_vip_show";

    private static final PreferenceManager instance = new PreferenceManager();

    public static PreferenceManager instance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PhoneKankanApplication.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean hasClickedHotGameMenu() {
        return preferences().getBoolean(KEY_CLICKED_HOT_GAME_MENU, false);
    }

    /**
     * Marks that the 游戏推荐 menu has been opened, which changes its icon.
     */
    public void clickedHotGameMenu() {
        preferences().edit().putBoolean(KEY_CLICKED_HOT_GAME_MENU, true).apply();
    }

    /**
     * Marks that the VIP channel has been opened.
     */
    public void saveMarkChannelVipShow(boolean shown) {
        preferences().edit().putBoolean(KEY_MARK_CHANNEL_VIP_SHOW, shown).apply();
    }
}
