/*
 * Loads one image or video URL for any number of callback handlers, retrying after failures.
 * Images go through Picasso into a target; videos are fetched with OkHttp into a file in the app
 * cache, and a file already there counts as success with no request. On success or final failure
 * the process first tells its listener, then calls every registered handler in order. Retries are
 * posted on the Handler made in the constructor, so that thread needs a Looper, while video
 * results are moved to the main thread before callbacks run.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaLoaderServiceProcess {

    /**
     * Image loads retry while mRetryCount < 2, so at most three attempts; video loads retry while
     * it is <= 2, so at most four attempts, each retry a second after the failure.
     */
    private static final int RETRY_TIMES = 2;
    private static final int RETRY_WAIT = 1000;

    private Context mContext;
    private String mUrl;
    private Target mImageTarget;
    public listener listener;
    private Handler mHandler;
    private Runnable mImageRetryRunnable;
    private Runnable mVideoRetryRunnable;

    private int mRetryCount = 0;
    private Call mVideoCall;
    private File mVideoFile;
    /**
     * cancel sets this flag instead of cancelling the OkHttp call, so the call runs on and its
     * result is ignored in the callback.
     */
    private boolean mIsVideoCancelled;

    private ArrayList<CallbackHandler> mHandlers = new ArrayList<>();

    public MediaLoaderServiceProcess(Context context) {
        super();

        mHandler = new Handler();

        mContext = context;
    }

    public void loadImage(String url) {
        mUrl = url;
        downloadImage();
    }

    public void loadVideo(String url) {
        mUrl = url;
        mVideoFile = getFile();
        mIsVideoCancelled = false;

        // A cached file skips the download and reports success synchronously, so handlers must
        // already be added to be notified.
        if (mVideoFile.isFile()) {
            listener.onMediaLoaderServiceProcessLoadSuccess(mUrl);
            runVideoSuccessCallbacks();
        } else {
            downloadVideo();
        }
    }

    public void addHandler(CallbackHandler handler) {
        mHandlers.add(handler);
    }

    /**
     * Only the file derived from url is removed; a missing file makes File.delete return false
     * without throwing.
     */
    public void deleteVideo(String url) {
        mUrl = url;
        mVideoFile = getFile();
        mVideoFile.delete();
    }

    public void cancel() {
        if (mImageTarget != null) {
            Picasso.with(mContext).cancelRequest(mImageTarget);
        }

        if (mImageRetryRunnable != null) {
            mHandler.removeCallbacks(mImageRetryRunnable);
        }

        if (mVideoCall != null) {
            mIsVideoCancelled = true;
        }

        if (mVideoRetryRunnable != null) {
            mHandler.removeCallbacks(mVideoRetryRunnable);
        }
    }

    private void downloadImage() {
        // The target is kept in a field because Picasso holds targets only weakly, and cancel
        // needs it to cancel the request.
        mImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                downloadImageSuccess(bitmap);
            }

            @Override
            public void onBitmapFailed(final Drawable error) {
                downloadImageFailure();
            }

            @Override
            public void onPrepareLoad(final Drawable placeHolderDrawable) { }
        };

        Picasso.with(mContext).load(mUrl).into(mImageTarget);
    }

    private void downloadImageSuccess(Bitmap bitmap) {
        listener.onMediaLoaderServiceProcessLoadSuccess(mUrl);
        runImageSuccessCallbacks(bitmap);
    }

    private void downloadImageFailure() {
        if (mRetryCount < RETRY_TIMES) {
            mRetryCount++;

            if (mImageRetryRunnable == null) {
                mImageRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        downloadImage();
                    }
                };
            }

            // The same runnable is reused on each retry, so removeCallbacks in cancel finds the
            // pending one.
            mHandler.postDelayed(mImageRetryRunnable, RETRY_WAIT);
        } else {
            listener.onMediaLoaderServiceProcessLoadFailure(mUrl);
            runImageFailureCallbacks();
            Crashlytics.log("MediaLoaderServiceProcess: Retry limit reached when loading image");
        }
    }

    private void runImageSuccessCallbacks(Bitmap bitmap) {
        for (CallbackHandler handler : mHandlers) {
            handler.onImageSuccess(bitmap);
        }
    }

    private void runImageFailureCallbacks() {
        for (CallbackHandler handler : mHandlers) {
            handler.onFailure();
        }
    }

    private void downloadVideo() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(mUrl).build();

        mVideoCall = client.newCall(request);
        // OkHttp runs these callbacks on a background thread, so the follow-up work that touches
        // the retry counter and handlers is posted to the main looper.
        mVideoCall.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (!mIsVideoCancelled) {
                    downloadVideoFailure();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!mIsVideoCancelled) {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        downloadVideoFailure();
                    } else {
                        // A body cut off or a file that can't be written is retried like a failed
                        // call.
                        try {
                            // The file is fully written on the background thread before success is
                            // posted, so handlers receive a complete file.
                            downloadVideoSuccess(response.body().bytes());
                        } catch (IOException e) {
                            downloadVideoFailure();
                        }
                    }
                }
            }
        });
    }

    private void downloadVideoSuccess(byte[] data) throws IOException {
        saveFile(data);

        // A fresh handler bound to the main looper is made for each result, separate from
        // mHandler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMediaLoaderServiceProcessLoadSuccess(mUrl);
                runVideoSuccessCallbacks();
            }
        });
    }

    private void downloadVideoFailure() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The counter is changed on the main thread here, while the retry itself is posted
                // to mHandler's thread.
                if (mRetryCount <= RETRY_TIMES) {
                    mRetryCount++;

                    if (mVideoRetryRunnable == null) {
                        mVideoRetryRunnable = new Runnable() {
                            @Override
                            public void run() {
                                downloadVideo();
                            }
                        };
                    }

                    mHandler.postDelayed(mVideoRetryRunnable, RETRY_WAIT);
                } else {
                    listener.onMediaLoaderServiceProcessLoadFailure(mUrl);
                    runVideoFailureCallbacks();
                    Crashlytics.log("MediaLoaderServiceProcess: Retry limit reached when loading video");
                }
            }
        });
    }

    private void runVideoSuccessCallbacks() {
        for (CallbackHandler handler : mHandlers) {
            handler.onVideoSuccess(mVideoFile);
        }
    }

    private void runVideoFailureCallbacks() {
        for (CallbackHandler handler : mHandlers) {
            handler.onFailure();
        }
    }

    private File getFile() {
        // Names the cache file after the text past the last slash, e.g. a URL ending in
        // /media/clip.mp4 maps to video_cache_clip.mp4; two URLs ending in the same segment share
        // one file.
        String filename = mUrl.substring(mUrl.lastIndexOf("/") + 1);

        String path = "video_cache_" + filename;

        File directory = mContext.getCacheDir();
        File file = new File(directory, path);
        file.setReadable(true, false);

        return file;
    }

    private void saveFile(byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(mVideoFile);
        try {
            stream.write(data);
        } catch (IOException e) {
            // A partial file would pass for a finished download.
            mVideoFile.delete();
            throw e;
        } finally {
            stream.close();
        }
    }

    /**
     * Listener
     */
    public interface listener {
        public void onMediaLoaderServiceProcessLoadSuccess(String url);
        public void onMediaLoaderServiceProcessLoadFailure(String url);
    }

    /**
     * Callback Handler
     */
    public static class CallbackHandler {
        public void onImageSuccess(Bitmap bitmap) { }
        public void onVideoSuccess(File file) { }
        public void onFailure() { }
    }
}
