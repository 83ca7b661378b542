/*
 * Holds camera helpers that other tests use, and a test that posts a photo through a proxy that
 * reorders the two uploads. capture taps the capture button. captureTurnedBackAndAgain checks that
 * recreating the crop step and pressing back leaves the camera with no crop step. The test moves
 * the server up one port, puts LateThumbnail on the old port, and posts with a title and caption.
 * LateThumbnail holds the thumbnail upload until the picture's response is written. The test then
 * checks that the picture is portrait, that the thumbnail link differs from the picture link, and
 * that a second match call fails.
 */
package com.dalsaria.melt;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import java.util.Map;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class NewPostTest extends Harness {

    /** A tap on the capture button: a photo. */
    static void capture(AnCameraActivity camera) {
        View button = camera.findViewById(R.id.button_capture);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a tap; a hold with no up instead starts a
        // video, as LiveVideoTest shows.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Captures, turns the crop screen as a rotation does and goes back to the camera, which must
     * then show no crop screen, and captures again; returns the turned camera.
     */
    static <T extends AnCameraActivity> T captureTurnedBackAndAgain(T first) throws InterruptedException {
        capture(first);
        // The done button exists only while the crop step is up, so waiting for it makes sure the
        // rotation happens mid-crop.
        waitFor(() -> first.findViewById(R.id.button_done) != null);
        T camera = recreate(first);
        camera.onBackPressed();
        // Idling runs the back handling queued on the main looper before the crop step is checked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(camera.findViewById(R.id.button_done));
        capture(camera);
        return camera;
    }

    /**
     * Sits between the app and the server on the app's port. Of the two uploads that a new post
     * makes, it holds the smaller (the thumbnail) until the picture has been answered, and half a
     * second more: the thumbnail's answer comes last.
     */
    static class LateThumbnail implements HttpHandler {
        /**
         * Port of the server that every request is forwarded to.
         */
        private final int mTarget;
        /**
         * Body sizes of the uploads seen so far, locked on itself because requests are handled on
         * pool threads.
         */
        private final List<Integer> mUploads = new ArrayList<>();
        /**
         * Each upload counts down and then waits here, so neither picks its role until both sizes
         * are known.
         */
        private final CountDownLatch mBothUploads = new CountDownLatch(2);
        /**
         * Released once the picture's response has been written; the thumbnail waits on it.
         */
        private final CountDownLatch mPictureAnswered = new CountDownLatch(1);

        LateThumbnail(int target) {
            mTarget = target;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                // The body is read in full first, so its size can be compared and the same bytes
                // forwarded.
                byte[] body = ex.getRequestBody().readAllBytes();
                boolean picture = false;
                if (ex.getRequestURI().getPath().equals("/user/upload_image")) {
                    synchronized (mUploads) {
                        mUploads.add(body.length);
                    }
                    mBothUploads.countDown();
                    mBothUploads.await();
                    // With uploads of 40000 and 3000 bytes, the minimum is 3000, so only the
                    // 3000-byte request is the thumbnail and waits.
                    picture = body.length != Collections.min(mUploads);
                    if (!picture) {
                        mPictureAnswered.await();
                        // The extra half second puts the picture's answer well ahead of the
                        // thumbnail's at the app.
                        Thread.sleep(500);
                    }
                }
                // Every request, upload or not, is forwarded with the same path and query, method
                // and Content-Type.
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mTarget + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (ex.getRequestHeaders().containsKey("Content-Type")) {
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                }
                // Output is enabled only for a non-empty body, so requests without one are sent
                // with no body.
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                int status = c.getResponseCode();
                // getInputStream throws for status 400 and up, so error bodies are read from the
                // error stream and relayed with the same status.
                byte[] answer = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                ex.sendResponseHeaders(status, answer.length);
                ex.getResponseBody().write(answer);
                // The exchange is closed before the latch is released, so the picture's response
                // is fully written before the thumbnail goes on.
                ex.close();
                if (picture) {
                    mPictureAnswered.countDown();
                }
            } catch (InterruptedException e) {
                // handle may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        }
    }

    @Test
    public void postsAPhotoWithTitleAndCaptionOnceWhenTheThumbnailAnswersLast() throws Exception {
        server.stop();
        // The app keeps its port, so the server moves up one and the proxy takes the old port;
        // every app request then passes through the proxy.
        server = new StandInServer(server.port + 1);
        server.start();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", server.port - 1), 0);
        proxy.createContext("/", new LateThumbnail(server.port));
        // A cached pool gives each request its own thread; both uploads block inside handle until
        // the other arrives, which one thread could not serve.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.start();
        try {
            signup("sam", "+15551230019");
            Map<String, Object> viewer = signup("pia", "+15551230041");
            MatchActivity match = login("sam");
            click(match, R.id.button_camera);
            PostCameraActivity camera = follow(match, PostCameraActivity.class);
            capture(camera);
            waitFor(() -> camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType") != null);
            View form = camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType").getView();

            click(camera, R.id.button_tags);
            // Before a title is entered, the tags button is refused with the no-tag alert.
            assertEquals(text(R.string.alert_posting_no_tag), message(dialog()));

            ((TextView) form.findViewById(R.id.post_title).findViewById(R.id.field)).setText("SUNSET");
            ((TextView) form.findViewById(R.id.edit_caption)).setText("over the bay");
            EventBus.getInstance().post(new KeyboardDidHideEvent(1000));
            form.findViewById(R.id.button_done).performClick();
            waitFor(camera::isFinishing);
            waitFor(() -> findText(match.getWindow().getDecorView(), "over the bay") != null);

            // The camera's picture, turned as the app turns it, stands upright.
            Map<?, ?> image = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) call(viewer, "POST", "/matches_with_strategy")).get("post")).get("image");
            // Width below height means the saved picture is portrait.
            assertTrue(image.toString(), (Integer) image.get("width") < (Integer) image.get("height"));
            // The post waited for its thumbnail.
            assertTrue(image.toString(), !image.get("thumbnail").equals(image.get("link")));
            // A RuntimeException from call counts as no further post to match, so a second copy of
            // the post would make this call succeed and fail the test.
            try {
                call(viewer, "POST", "/matches_with_strategy");
                fail("the post was sent twice");
            } catch (RuntimeException none) {
            }
        } finally {
            // The proxy is stopped even when an assertion fails, so its port is freed.
            proxy.stop(0);
        }
    }
}
