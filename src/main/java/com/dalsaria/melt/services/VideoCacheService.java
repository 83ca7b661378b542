package com.dalsaria.melt.services;

import android.content.Context;

import java.io.File;

/**
 * Keeps the on-disk video cache that MediaLoaderServiceProcess fills ("video_cache_" + the URL's
 * last segment) from growing without end: at start it deletes the cached videos older than a day.
 */
public class VideoCacheService {
    private static final String PREFIX = "video_cache_";
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

    public static void start(Context context) {
        File[] files = context.getApplicationContext().getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file.getName().startsWith(PREFIX) && now - file.lastModified() > MAX_AGE) {
                file.delete();
            }
        }
    }
}
