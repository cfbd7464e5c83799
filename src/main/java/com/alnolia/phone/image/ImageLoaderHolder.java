package com.alnolia.phone.image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's one image loader, set up by AppInitializer.
 */
public final class ImageLoaderHolder {

    private ImageLoaderHolder() {
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Options that keep loaded images in memory and on disk; callers add their placeholders.
     */
    public static DisplayImageOptions.Builder newOptionsBuilder() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }
}
