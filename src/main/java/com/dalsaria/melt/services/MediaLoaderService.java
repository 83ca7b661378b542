/*
 * Shares one download per URL. The first request for a URL creates a MediaLoaderServiceProcess and
 * starts it; later requests for that URL only add their handler to the running process. The single
 * instance is each process's listener and drops the map entry when loading ends, so a later
 * request starts a fresh load. init must run before any load, since its instance is what gets
 * assigned as listener.
 */
package com.dalsaria.melt.services;

import android.content.Context;

import com.dalsaria.melt.models.Image;

import java.util.HashMap;

public class MediaLoaderService implements MediaLoaderServiceProcess.listener {

    private static MediaLoaderService sInstance;

    /**
     * Image and video URLs share this map, so an image and a video with the same URL would share
     * one process.
     */
    private static HashMap<String, MediaLoaderServiceProcess> sProcessesByUrl = new HashMap<>();

    public static void init() {
        if (sInstance == null) {
            sInstance = new MediaLoaderService();
        }
    }

    @Override
    public void onMediaLoaderServiceProcessLoadSuccess(String url) {
        sProcessesByUrl.remove(url);
    }

    @Override
    public void onMediaLoaderServiceProcessLoadFailure(String url) {
        sProcessesByUrl.remove(url);
    }

    public static void loadImage(Context context, Image image, MediaLoaderServiceProcess.CallbackHandler handler) {
        String url = image.link();

        MediaLoaderServiceProcess process = sProcessesByUrl.get(url);

        if (process == null) {
            process = new MediaLoaderServiceProcess(context);
            sProcessesByUrl.put(url, process);

            // Listener and handler are set before loading starts because a cached video reports
            // success synchronously inside loadVideo.
            process.listener = sInstance;
            process.addHandler(handler);
            process.loadImage(url);
        } else {
            process.addHandler(handler);
        }
    }

    public static void loadVideo(Context context, Image image, MediaLoaderServiceProcess.CallbackHandler handler) {
        String url = image.video();

        MediaLoaderServiceProcess process = sProcessesByUrl.get(url);

        if (process == null) {
            process = new MediaLoaderServiceProcess(context);
            sProcessesByUrl.put(url, process);

            process.listener = sInstance;
            process.addHandler(handler);
            process.loadVideo(url);
        } else {
            process.addHandler(handler);
        }
    }

    public static void cancelImage(Image image) {
        String url = image.link();

        MediaLoaderServiceProcess process = sProcessesByUrl.get(url);

        if (process != null) {
            process.cancel();
            sProcessesByUrl.remove(url);
        }
    }

    /**
     * Deletes the cached video file whether or not a download is running; with no process, a fresh
     * one is built only to resolve the cache path.
     */
    public static void cancelVideo(Context context, Image image) {
        String url = image.video();

        MediaLoaderServiceProcess process = sProcessesByUrl.get(url);

        if (process != null) {
            process.cancel();
            sProcessesByUrl.remove(url);
        } else {
            process = new MediaLoaderServiceProcess(context);
        }

        process.deleteVideo(url);
    }
}
