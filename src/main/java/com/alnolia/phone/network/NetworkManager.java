/*
 * Tells whether the device has a connected active network, and whether that network is Wi-Fi, by
 * asking the system ConnectivityManager through the application instance on every call.
 * isConnected is static; the instance methods are reached through getInstance.
 */
package com.alnolia.phone.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alnolia.phone.app.PhoneKankanApplication;

public class NetworkManager {

    private static final NetworkManager instance = new NetworkManager();

    public static NetworkManager getInstance() {
        return instance;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) PhoneKankanApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isConnected();
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) PhoneKankanApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network is checked, so Wi-Fi that is up but not the active network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
