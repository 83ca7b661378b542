package com.dalsaria.melt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class NewPostTest extends Harness {

    /** A tap on the capture button: a photo. */
    static void capture(AnCameraActivity camera) {
        View button = camera.findViewById(R.id.button_capture);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void postsAPhotoWithTitleAndCaption() throws Exception {
        signup("sam", "+15551230019");
        MatchActivity match = login("sam");
        click(match, R.id.button_camera);
        PostCameraActivity camera = follow(match, PostCameraActivity.class);
        capture(camera);
        waitFor(() -> camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType") != null);
        View form = camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType").getView();

        click(camera, R.id.button_tags);
        assertEquals(text(R.string.alert_posting_no_tag), message(dialog()));

        ((TextView) form.findViewById(R.id.post_title).findViewById(R.id.field)).setText("SUNSET");
        ((TextView) form.findViewById(R.id.edit_caption)).setText("over the bay");
        EventBus.getInstance().post(new KeyboardDidHideEvent(1000));
        form.findViewById(R.id.button_done).performClick();
        waitFor(camera::isFinishing);
        waitFor(() -> findText(match.getWindow().getDecorView(), "over the bay") != null);
    }
}
