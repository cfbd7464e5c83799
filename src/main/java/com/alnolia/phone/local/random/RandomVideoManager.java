package com.alnolia.phone.local.random;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.alnolia.data.local.RandomVideo;
import com.alnolia.data.local.RandomVideoDao;
import com.alnolia.nativeproxy.NativeDownloadProxy;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the set of random videos: picks them from the content API, hands them to the download
 * engine, and removes the ones asked for.
 */
public class RandomVideoManager {

    /** How many random videos the set holds. */
    private static final int COUNT = 6;

    private static final RandomVideoManager instance = new RandomVideoManager();

    public interface Callback {
        void onStart();

        void onComplete(List<RandomVideo> videos);
    }

    public static RandomVideoManager getInstance() {
        return instance;
    }

    /**
     * Removes the videos of removed (from the table and the engine, with their files); then clears
     * the whole set when clear is true, or else tops it up with new random picks. The callback
     * gets what is left, on the main thread; the updates run one after another.
     */
    public void update(final RandomVideoDao dao, List<RandomVideo> removed, final boolean clear, final Callback callback) {
        final List<String> removedUrls = new ArrayList<String>();
        for (RandomVideo video : removed) {
            removedUrls.add(video.playUrl);
        }
        callback.onStart();
        new AsyncTask<Void, Void, List<RandomVideo>>() {
            @Override
            protected List<RandomVideo> doInBackground(Void... params) {
                List<String> known = new ArrayList<String>(removedUrls);
                int kept = 0;
                for (RandomVideo video : dao.find()) {
                    if (clear || removedUrls.contains(video.playUrl)) {
                        NativeDownloadProxy.getInstance().deleteTask(video.playUrl);
                        dao.delete(video);
                    } else {
                        known.add(video.playUrl);
                        kept++;
                    }
                }
                if (!clear && kept < COUNT) {
                    List<RandomVideo> picks = loadRandomVideos(COUNT - kept, known);
                    if (picks != null) {
                        for (RandomVideo pick : picks) {
                            dao.insert(pick);
                        }
                    }
                }
                List<RandomVideo> videos = dao.find();
                for (RandomVideo video : videos) {
                    NativeDownloadProxy.getInstance().addTask(video.playUrl, getFile(video));
                    video.taskInfo = NativeDownloadProxy.getInstance().getTaskInfo(video.playUrl);
                }
                return videos;
            }

            @Override
            protected void onPostExecute(List<RandomVideo> videos) {
                callback.onComplete(videos);
            }
        }.execute();
    }

    /**
     * Plays the video's file, while or after the engine downloads it.
     */
    public void playVideo(Activity activity, RandomVideo video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(NativeDownloadProxy.getInstance().getPlayUri(getFile(video)), "video/*");
        activity.startActivity(intent);
    }

    private static File getFile(RandomVideo video) {
        return new File(Environment.getExternalStorageDirectory(), "random/" + Uri.parse(video.playUrl).getLastPathSegment());
    }

    /**
     * count random videos other than those of the excluded URLs; null when the request fails.
     */
    @SuppressWarnings("unchecked")
    private static List<RandomVideo> loadRandomVideos(int count, List<String> excluded) {
        return (List<RandomVideo>) URLLoader.getInstance().loadObject(DataProxy.API + "random?count=" + count
                + "&exclude=" + Uri.encode(TextUtils.join(",", excluded)), new TypeToken<Response<List<RandomVideo>>>() {
        }.getType());
    }
}
