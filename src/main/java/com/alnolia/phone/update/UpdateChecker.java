package com.alnolia.phone.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.util.KKToast;
import com.google.gson.reflect.TypeToken;

/**
 * Asks the update service for the latest version and offers it when it is newer than the
 * installed one.
 */
public class UpdateChecker {

    private static final String LATEST_VERSION_URL = "https://video-api.example/update/latest";

    private final Activity activity;
    protected AsyncTask<Void, Void, AppVersion> task;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * A manual check also tells when the app is up to date or the check failed; otherwise only a
     * newer version is shown.
     */
    public void checkUpdate(final boolean manual) {
        task = new AsyncTask<Void, Void, AppVersion>() {
            @Override
            protected AppVersion doInBackground(Void... params) {
                return (AppVersion) URLLoader.getInstance().loadObject(LATEST_VERSION_URL,
                        new TypeToken<Response<AppVersion>>() {
                        }.getType());
            }

            @Override
            protected void onPostExecute(AppVersion latest) {
                if (latest != null && isNewer(latest.version, AppVersion.getVersion())) {
                    showUpdateDialog(latest);
                } else if (manual) {
                    KKToast.showText(latest != null ? "已是最新版本" : "检查更新失败，请检查网络", Toast.LENGTH_SHORT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showUpdateDialog(final AppVersion latest) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + latest.version)
                .setMessage(latest.description)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: "1.10" is newer
     * than "1.9.3", and "1.0" is the same as "1.0.0".
     */
    static boolean isNewer(String latest, String current) {
        String[] l = latest.split("\\.");
        String[] c = current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length ? Integer.parseInt(l[i]) : 0;
            int b = i < c.length ? Integer.parseInt(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
