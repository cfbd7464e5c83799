/*
 * Stand-in for the native download engine's proxy: the engine is outside code that no registry
 * serves. It holds only what the app calls: a task table in memory, each task downloading its URL
 * over HTTP into its file on a thread of its own; a file plays from its own path.
 */
package com.alnolia.nativeproxy;

import android.net.Uri;

import com.alnolia.data.local.DownloadTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeDownloadProxy {

    private static final NativeDownloadProxy instance = new NativeDownloadProxy();

    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();

    public static NativeDownloadProxy getInstance() {
        return instance;
    }

    /**
     * The URI a player opens the downloaded file with.
     */
    public Uri getPlayUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Starts downloading url into file, unless a task of the url is there already.
     */
    public synchronized void addTask(String url, File file) {
        if (!tasks.containsKey(url)) {
            Task task = new Task(url, file);
            tasks.put(url, task);
            task.start();
        }
    }

    /**
     * Stops the task of the url and deletes its file.
     */
    public synchronized void deleteTask(String url) {
        Task task = tasks.remove(url);
        if (task != null) {
            task.deleted = true;
            task.interrupt();
            task.file.delete();
        }
    }

    /**
     * A copy of the task's state, rate and sizes; null when the url has no task.
     */
    public DownloadTaskInfo getTaskInfo(String url) {
        Task task = tasks.get(url);
        if (task == null) {
            return null;
        }
        synchronized (task.info) {
            DownloadTaskInfo info = new DownloadTaskInfo();
            info.state = task.info.state;
            info.downloadRate = task.info.downloadRate;
            info.fileSize = task.info.fileSize;
            info.downloadedSize = task.info.downloadedSize;
            return info;
        }
    }

    private static class Task extends Thread {
        final String url;
        final File file;
        final DownloadTaskInfo info = new DownloadTaskInfo();
        volatile boolean deleted;

        Task(String url, File file) {
            super("download " + url);
            this.url = url;
            this.file = file;
        }

        @Override
        public void run() {
            int state = 4;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    synchronized (info) {
                        info.state = 1;
                        info.fileSize = connection.getContentLengthLong();
                    }
                    byte[] buffer = new byte[8192];
                    long since = System.nanoTime();
                    long sinceSize = 0;
                    int count;
                    while (!deleted && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        long now = System.nanoTime();
                        synchronized (info) {
                            info.downloadedSize += count;
                            // the rate over the last second or so
                            if (now - since >= 1000000000L) {
                                info.downloadRate = (int) ((info.downloadedSize - sinceSize) * 1000000000L / (now - since));
                                since = now;
                                sinceSize = info.downloadedSize;
                            }
                        }
                    }
                }
                state = 3;
            } catch (Exception e) {
                state = 4;
            }
            synchronized (info) {
                info.state = state;
                info.downloadRate = 0;
            }
            if (deleted) {
                file.delete();
            }
        }
    }
}
