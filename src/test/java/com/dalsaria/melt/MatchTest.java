/*
 * Drives the match screen by touch. After login, the starter tutorial is dismissed and the match
 * button shows the newest post; a downward drag then brings the next one. Once no posts are left,
 * a drag shows the failure alert. Banning the user on the server and then confirming that alert
 * shows the banned alert instead.
 */
package com.dalsaria.melt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MatchTest extends Harness {

    /** Draws the screen as the display's frames do: a pager moves to its page as it is drawn. */
    private static void frames(MatchActivity match) {
        View screen = match.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty draws with 16 ms looper idles between them add up to about one second of display
        // frames, giving the pager's scroll time to settle.
        for (int i = 0; i < 60; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A finger drags down the match screen, from a quarter of the pager's height to three quarters. */
    private static void dragDown(MatchActivity match) {
        View pager = match.findViewById(R.id.pager);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at i=0, UP at i=10, and MOVE in between.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y = top + height*(1+i/5)/4: i=0 gives a quarter of the height, i=5 half, and i=10
            // three quarters.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, x, at[1] + pager.getHeight() * (1 + i / 5f) / 4, 0);
            // Sending the events through the decor view lets every parent that intercepts touches
            // see the drag as it would see a real finger.
            match.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        frames(match);
    }

    @Test
    public void aDragDownBringsTheNextMatchThenTellsWhenThereIsNone() throws Exception {
        Map<String, Object> poster = signup("lea", "+15551230012");
        post(poster, 0, "hello from lea");
        post(poster, 0, "lea again");
        signup("max", "+15551230013");
        MatchActivity match = login("max");
        // A tap closes the starter tutorial that covers the screen.
        String starter = text(R.string.text_starter_tutorial);
        waitFor(() -> findText(match.getWindow().getDecorView(), starter) != null);
        ((View) findText(match.getWindow().getDecorView(), starter).getParent()).performClick();

        click(match, R.id.button_match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "lea again") != null);

        dragDown(match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "hello from lea") != null);

        dragDown(match);
        // Only two posts existed, so the second drag finds no further match.
        assertEquals(text(R.string.alert_match_failure), message(dialog()));

        server.ban("max");
        // The ban is set on the server before the alert is confirmed, so the response that follows
        // carries the banned state.
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.alert_match_banned), message(dialog()));
    }
}
