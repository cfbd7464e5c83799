/*
 * Stand-in for the native download engine's proxy: the engine is outside code that no registry
 * serves. It holds only what the app calls; a file plays from its own path.
 */
package com.alnolia.nativeproxy;

import android.net.Uri;

import java.io.File;

public class NativeDownloadProxy {

    private static final NativeDownloadProxy instance = new NativeDownloadProxy();

    public static NativeDownloadProxy getInstance() {
        return instance;
    }

    /**
     * The URI a player opens the downloaded file with.
     */
    public Uri getPlayUri(File file) {
        return Uri.fromFile(file);
    }
}
