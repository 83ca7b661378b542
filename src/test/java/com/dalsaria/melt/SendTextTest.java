package com.dalsaria.melt;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SendTextTest extends Harness {

    @Test
    public void sendsATextAndShowsARefusal() throws Exception {
        Map<String, Object> me = signup("jon", "+15551230036");
        Map<String, Object> kay = signup("kay", "+15551230037");
        message(kay, me, "hello jon");
        MessageThreadActivity thread = openThread(openFeed("jon"), 0);
        ListView list = threadList(thread);
        int rows = list.getAdapter().getCount();

        assertFalse(thread.findViewById(R.id.button_send).isEnabled());
        type(thread, R.id.edit_content, "hello kay");
        click(thread, R.id.button_send);
        waitFor(() -> list.getAdapter().getCount() == rows + 1);
        assertEquals("hello kay", ((TextView) row(list, rows).findViewById(R.id.content)).getText().toString());
        waitFor(() -> Json.write(call(kay, "GET", "/message_feed_with_unreplied", "cursor", "")).contains("hello kay"));

        server.ban("jon");
        ShadowAlertDialog.reset();
        type(thread, R.id.edit_content, "still there?");
        click(thread, R.id.button_send);
        assertEquals(text(R.string.alert_messages_create), message(dialog()));
        boolean bannedShown = false;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            bannedShown |= d instanceof android.app.AlertDialog && text(R.string.alert_messages_create_banned).equals(message((android.app.AlertDialog) d));
        }
        assertTrue(bannedShown);
    }
}
