package com.alnolia.phone.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.local.LocalVideoScanner;

import java.util.List;

/**
 * Runs the scan of external storage for local videos on a background thread, one at a time, and
 * tells the page that listens.
 */
public class SDCardMonitor {

    private static final SDCardMonitor sInstance = new SDCardMonitor();

    private boolean scanning;
    private LocalVideoScanner.OnScanListener scanListener;

    public static SDCardMonitor getsInstance() {
        return sInstance;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setOnScanListener(LocalVideoScanner.OnScanListener listener) {
        scanListener = listener;
    }

    /**
     * Call on the main thread. The listener set at each step hears it there: the start at once,
     * then the new videos once stored, then the end.
     */
    public void startScanLocalVideo() {
        scanning = true;
        if (scanListener != null) {
            scanListener.onScanStart();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread("local-video-scan") {
            @Override
            public void run() {
                final List<LocalVideo> added = new LocalVideoScanner().scan(Environment.getExternalStorageDirectory());
                PreferenceManager.instance().saveTipLocalVideoScanPreference(true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanning = false;
                        if (scanListener != null) {
                            if (!added.isEmpty()) {
                                scanListener.onScanUpdate(added);
                            }
                            scanListener.onScanFinish();
                        }
                    }
                });
            }
        }.start();
    }
}
