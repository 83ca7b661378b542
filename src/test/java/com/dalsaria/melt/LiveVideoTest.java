/*
 * Records a live video by holding the capture button, then advances the main looper's clock past
 * the fifteen-second limit. Reaching the limit stops the recording, finishes the camera and
 * uploads the clip to the friend. A small file in the cache directory and a registered frame serve
 * as the recorder's output and as the frame the retriever reads. The friend's live info must then
 * name an .mp4 file.
 */
package com.dalsaria.melt;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsaria.melt.services.LiveService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveVideoTest extends Harness {

    @Test
    public void recordsALiveVideoUpToTheLimitAndUploadsIt() throws Exception {
        Map<String, Object> me = signup("vic", "+15551230047");
        Map<String, Object> wes = signup("wes", "+15551230048");
        befriend(wes, me);
        MessageThreadActivity thread = openThread(openFeed("vic"), 0);
        click(thread, R.id.button_live);
        LiveCameraActivity camera = follow(follow(thread, LiveActivity.class), LiveCameraActivity.class);
        click(camera, R.id.button_got_it);

        // What the device's recorder writes, and the frame its retriever reads from it.
        File video = new File(camera.getCacheDir(), "temp.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Puts bytes at the path the recording uses, so the upload has a file to read.
            out.write("\0\0\0\u0018ftypmp42 a recorded clip".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Robolectric's retriever returns this 90x160 bitmap for time 0 of that path, so any frame
        // read from the clip yields an image.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));

        View button = camera.findViewById(R.id.button_capture);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the button stays held and the time limit alone ends the
        // recording.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still held at 14 s; the 15 s limit ends the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(!camera.isFinishing());
        // Two more seconds bring the hold to 16 s, past the 15 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(camera::isFinishing);

        waitFor(() -> LiveService.getMode(user(wes).id()) == LiveService.Mode.SENT);
        String live = Json.write(call(wes, "GET", "/live_info"));
        // The response is passed as the failure message so a mismatch shows what the server
        // returned.
        assertTrue(live, live.contains(".mp4\""));
    }
}
