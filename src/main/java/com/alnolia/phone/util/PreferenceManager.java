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
    private static final String KEY_LOCAL_VIDEO_SCANNED = "local_video_scanned";
    private static final String KEY_LAST_LOCAL_VIDEO_SCAN_TIME = "last_local_video_scan_time";
    private static final String KEY_LAST_LOCAL_VIDEO_SCAN_TIME_VALUE = "last_local_video_scan_time_value";
    private static final String KEY_PRIVACY_PASSWORD = "privacy_password";
    private static final String KEY_LOCAL_RANDOM_VIDEO_SWITCH = "local_random_video_switch";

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

    /**
     * Whether the local videos have been scanned once.
     */
    public boolean retriveTipLocalVideoScanPreference() {
        return preferences().getBoolean(KEY_LOCAL_VIDEO_SCANNED, false);
    }

    public void saveTipLocalVideoScanPreference(boolean scanned) {
        preferences().edit().putBoolean(KEY_LOCAL_VIDEO_SCANNED, scanned).apply();
    }

    /**
     * The last scan's time as shown (HH:mm); empty when none.
     */
    public String retriveLastLocalVideoScanTime() {
        return preferences().getString(KEY_LAST_LOCAL_VIDEO_SCAN_TIME, "");
    }

    public void saveLastLocalVideoScanTime(String time) {
        preferences().edit().putString(KEY_LAST_LOCAL_VIDEO_SCAN_TIME, time).apply();
    }

    /**
     * The last scan's time in milliseconds; -1 when none.
     */
    public long retriveLastLocalVideoScanTimeValue() {
        return preferences().getLong(KEY_LAST_LOCAL_VIDEO_SCAN_TIME_VALUE, -1);
    }

    public void saveLastLocalVideoScanTimeValue(long time) {
        preferences().edit().putLong(KEY_LAST_LOCAL_VIDEO_SCAN_TIME_VALUE, time).apply();
    }

    /**
     * The privacy folder's PIN; null until it is set.
     */
    public String retrivePrivacyPassword() {
        return preferences().getString(KEY_PRIVACY_PASSWORD, null);
    }

    public void savePrivacyPassword(String password) {
        preferences().edit().putString(KEY_PRIVACY_PASSWORD, password).apply();
    }

    /**
     * Whether the random video page is switched on.
     */
    public boolean retriveLocalRandomVideoSwitch() {
        return preferences().getBoolean(KEY_LOCAL_RANDOM_VIDEO_SWITCH, false);
    }

    public void saveLocalRandomVideoSwitch(boolean on) {
        preferences().edit().putBoolean(KEY_LOCAL_RANDOM_VIDEO_SWITCH, on).apply();
    }

    /**
     * The number saved under the key; 0 when none is.
     */
    public int retriveIntPreference(String key) {
        return preferences().getInt(key, 0);
    }

    public void save(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }
}
