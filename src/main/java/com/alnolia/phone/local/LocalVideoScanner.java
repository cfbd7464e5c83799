package com.alnolia.phone.local;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Walks a folder tree for video files, skipping folders that hold a .nomedia file, and stores the
 * ones the local_video table lacks.
 */
public class LocalVideoScanner {

    private static final String[] VIDEO_EXTENSIONS = {
            ".mp4", ".mkv", ".avi", ".3gp", ".mov", ".flv", ".wmv", ".rmvb", ".rm", ".ts", ".m4v", ".mpg",
    };

    /**
     * Told on the main thread; the rows are stored before onScanUpdate.
     */
    public interface OnScanListener {
        void onScanStart();

        void onScanFinish();

        void onScanUpdate(List<LocalVideo> videos);
    }

    private final LocalVideoDao videoDao = new LocalVideoDao();

    public static boolean isVideo(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : VIDEO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return file.isFile();
            }
        }
        return false;
    }

    /**
     * The video files under the folder, outside the folders that hold a .nomedia file, in path order.
     */
    public static List<File> findVideos(File folder) {
        List<File> videos = new ArrayList<File>();
        collect(folder, videos);
        return videos;
    }

    private static void collect(File folder, List<File> videos) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, videos);
            } else if (isVideo(file)) {
                videos.add(file);
            }
        }
    }

    /**
     * Stores the video files under the folder that the table lacks; returns them.
     */
    public List<LocalVideo> scan(File folder) {
        List<LocalVideo> added = new ArrayList<LocalVideo>();
        for (File file : findVideos(folder)) {
            LocalVideo video = toVideo(file);
            if (videoDao.insert(video)) {
                added.add(video);
            }
        }
        return added;
    }

    /**
     * The row of a video file, not played yet.
     */
    public static LocalVideo toVideo(File file) {
        LocalVideo video = new LocalVideo();
        video.path = file.getPath();
        video.name = file.getName();
        video.size = file.length();
        return video;
    }
}
