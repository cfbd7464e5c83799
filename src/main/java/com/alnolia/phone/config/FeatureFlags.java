package com.alnolia.phone.config;

/**
 * Switches for features by number. This build has no remote switches, so every flag keeps the
 * default its caller gives.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isEnabled(int flag, boolean defaultValue) {
        return defaultValue;
    }
}
