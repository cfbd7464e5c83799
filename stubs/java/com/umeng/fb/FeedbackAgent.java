/*
 * Stand-in for the feedback SDK's agent, which no registry serves: it keeps the user info in the
 * app's preferences and uploads it as JSON to the feedback host.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.umeng.fb.model.UserInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FeedbackAgent {

    private static final String USER_INFO_URL = "http://feedback.example/fb/userinfo";
    private static final String KEY_USER_INFO = "user_info";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public FeedbackAgent(Context context) {
        preferences = context.getSharedPreferences("feedback_agent", Context.MODE_PRIVATE);
    }

    public UserInfo getUserInfo() {
        return gson.fromJson(preferences.getString(KEY_USER_INFO, null), UserInfo.class);
    }

    public void setUserInfo(UserInfo info) {
        preferences.edit().putString(KEY_USER_INFO, gson.toJson(info)).commit();
    }

    /**
     * Uploads the stored user info; blocks, so call it off the main thread.
     */
    public boolean updateUserInfo() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(USER_INFO_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(preferences.getString(KEY_USER_INFO, "{}").getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }
}
