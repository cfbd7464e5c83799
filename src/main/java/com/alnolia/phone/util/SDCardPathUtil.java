package com.alnolia.phone.util;

import android.content.Context;
import android.os.Environment;

/**
 * Whether the storage that holds the videos can be used.
 */
public final class SDCardPathUtil {

    private SDCardPathUtil() {
    }

    /**
     * Whether external storage is mounted.
     */
    public static boolean isHasUsablePath(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the path lies on external storage and that storage is mounted.
     */
    public static boolean isPathSDCardUsable(Context context, String path) {
        return isHasUsablePath(context) && path != null
                && path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }
}
