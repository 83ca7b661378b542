/*
 * Checks the long-press menu on a matched post: reporting the post, and turning notifications off
 * and on again for its thread. Each effect is verified through the test server's records of
 * reports and of muted thread keys.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PostActionsTest extends Harness {

    /**
     * Resets the recorded dialogs first, so dialog() returns the menu opened by this long press
     * rather than an earlier one. The item is a menu position: here 1 toggles thread notifications
     * and 2 reports.
     */
    private static void choose(MatchActivity match, int item) throws InterruptedException {
        ShadowAlertDialog.reset();
        longPress(match.findViewById(R.id.post_media));
        AlertDialog actions = dialog();
        shadowOf(actions).clickOnItem(item);
    }

    @Test
    public void reportsAPostAndTurnsItsThreadNotificationsOffAndOn() throws Exception {
        Map<String, Object> poster = signup("pia", "+15551230016");
        Map<String, Object> post = post(poster, 0, "city lights");
        Map<String, Object> viewer = signup("quin", "+15551230017");
        MatchActivity match = login("quin");
        click(match, R.id.button_match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "city lights") != null);
        // Muted threads are recorded as "userId:threadId", so user 4 muting thread 9 gives "4:9".
        String muted = user(viewer).id() + ":" + post.get("thread_id");

        choose(match, 2);
        waitFor(() -> text(R.string.toast_reported).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> server.reports.size() == 1);

        // Picking item 1 twice toggles: the first pick adds the key and the second removes it.
        choose(match, 1);
        waitFor(() -> server.threadMuted.contains(muted));
        choose(match, 1);
        waitFor(() -> !server.threadMuted.contains(muted));
    }
}
