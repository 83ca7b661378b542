/*
 * Replies to and reposts a matched post through the post camera. answer() long-presses the post
 * and picks the first menu item to reach the camera. send() fills in the caption fragment and
 * returns to the match screen, and lastPost() reads what the server stored. The reply also checks
 * that after the camera is recreated on the caption screen, back returns to capture. Both new
 * posts are checked for their parent, and for their thread or caption.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ReplyTest extends Harness {

    /** Long-press → "Repost": the camera for this post. */
    private static PostCameraActivity answer(MatchActivity match, String caption) throws InterruptedException {
        // Waits until this caption is on screen, so the long press below lands on that post's
        // media.
        waitFor(() -> findText(match.getWindow().getDecorView(), caption) != null);
        // Clears earlier dialogs so dialog() returns this menu.
        ShadowAlertDialog.reset();
        longPress(match.findViewById(R.id.post_media));
        AlertDialog actions = dialog();
        shadowOf(actions).clickOnItem(0);
        return follow(match, PostCameraActivity.class);
    }

    private static void send(MatchActivity match, PostCameraActivity camera, String caption) throws InterruptedException {
        // The caption form is a fragment tagged ImageCaptionFragmentType, which is present after a
        // capture. Its view holds the caption field and the done button.
        waitFor(() -> camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType") != null);
        View form = camera.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType").getView();
        ((TextView) form.findViewById(R.id.edit_caption)).setText(caption);
        EventBus.getInstance().post(new KeyboardDidHideEvent(1000));
        form.findViewById(R.id.button_done).performClick();
        returnTo(match, camera);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastPost(Map<String, Object> account) {
        Map<String, String> p = new HashMap<>();
        p.put("session_id", (String) account.get("session_id"));
        return (Map<String, Object>) server.route("GET", "/user/" + user(account).id() + "/last_post", p);
    }

    @Test
    public void repliesWithAPhotoAndRepostsWithACaption() throws Exception {
        Map<String, Object> poster = signup("tess", "+15551230020");
        Map<String, Object> first = post(poster, 0, "first light");
        Map<String, Object> second = post(poster, 0, "second wind");
        Map<String, Object> viewer = signup("uma", "+15551230021");
        MatchActivity match = login("uma");
        click(match, R.id.button_match);
        // The first match opens the post-reply tutorial.
        click(follow(match, PostReplyTutorialActivity.class), R.id.button_get_started);

        PostCameraActivity unturned = answer(match, "second wind");
        NewPostTest.capture(unturned);
        // Turned on the caption screen, back returns to the camera.
        waitFor(() -> unturned.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType") != null);
        // Recreation must keep the caption fragment. Back then removes the fragment rather than
        // finishing the camera, and a fresh capture brings the form back.
        PostCameraActivity reply = recreate(unturned);
        reply.onBackPressed();
        // Idling runs the fragment transaction started by back before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.getFragmentManager().findFragmentByTag("ImageCaptionFragmentType"));
        NewPostTest.capture(reply);
        send(match, reply, "my answer");
        // A reply keeps the parent's thread: its parent_id and thread_id both match the second
        // post's.
        Map<String, Object> replied = lastPost(viewer);
        assertEquals(second.get("id"), replied.get("parent_id"));
        assertEquals(second.get("thread_id"), replied.get("thread_id"));

        PostCameraActivity repost = answer(match, "first light");
        // Tapping the repost image takes the place of a capture: send() follows with no
        // NewPostTest.capture call.
        click(repost, R.id.repost_image);
        send(match, repost, "worth a look");
        Map<String, Object> reposted = lastPost(viewer);
        assertEquals(first.get("id"), reposted.get("parent_id"));
        assertEquals("worth a look", reposted.get("caption"));
    }
}
