package com.alnolia.phone.download;

import org.apache.commons.io.FilenameUtils;

/**
 * A file's name as a download list shows it.
 */
public final class FileNameFormatter {

    private FileNameFormatter() {
    }

    /**
     * The name without its folders and extension, such as "a/b.mp4": "b".
     */
    public static String format(String name) {
        return FilenameUtils.getBaseName(name);
    }
}
