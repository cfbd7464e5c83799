/*
 * Runs on the AsyncTask background thread and syncs the kuaichuan table with one folder in two
 * passes: it deletes each row whose file no longer exists, then inserts a status 3 row for each
 * video file in the folder that has no row under its path. Files already in the table are left as
 * they are.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.phone.local.LocalVideoScanner;

import java.io.File;

/**
 * Brings the kuaichuan table in line with the folder: its video files are stored (as done), and
 * rows whose files are gone are dropped.
 */
public class KuaiChuanScanTask extends AsyncTask<Void, Void, Void> {

    private final File folder;

    public KuaiChuanScanTask(Context context, File folder) {
        this.folder = folder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        KuaiChuanVideoDao videoDao = new KuaiChuanVideoDao();
        for (KuaiChuanVideo video : videoDao.find()) {
            if (!new File(video.path).exists()) {
                videoDao.deleteByPath(video.path);
            }
        }
        // listFiles gives null when the folder is missing or unreadable; the empty array then
        // skips the insert pass.
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (LocalVideoScanner.isVideo(file) && videoDao.findByPath(file.getPath()) == null) {
                KuaiChuanVideo video = new KuaiChuanVideo();
                video.name = file.getName();
                video.path = file.getPath();
                // Both sizes take the file's length on disk.
                video.realSize = file.length();
                video.displaySize = video.realSize;
                video.status = 3;
                videoDao.insert(video);
            }
        }
        return null;
    }
}
