/*
 * Drives the chat thread screen end to end against the test server. Twenty-five messages go from
 * one account to another, and the feed row for that thread starts highlighted. The thread is
 * opened from the feed and recreated, and older messages are paged in with the "more" button. Once
 * the thread has been read, the feed row loses its highlight.
 */
package com.dalsaria.melt;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class OpenThreadTest extends Harness {

    @Test
    public void pagesOlderMessagesInAndMarksTheThreadRead() throws Exception {
        Map<String, Object> me = signup("hal", "+15551230034");
        Map<String, Object> ida = signup("ida", "+15551230035");
        // Twenty-five messages is five more than a page of twenty, so the "more" row appears and
        // one press loads the last five.
        for (int i = 0; i < 25; i++) {
            message(ida, me, "line " + i);
        }
        MessageFeedActivity feed = openFeed("hal");
        assertEquals(R.drawable.sl_list_item_highlighted, resourceOf(row(feedList(feed), 0).getBackground()));

        // Turned, the thread keeps its title.
        MessageThreadActivity thread = recreate(openThread(feed, 0));
        assertEquals("ida", thread.getTitle().toString());
        ListView list = threadList(thread);
        // Buttons, "more", divider and the newest 20 messages, oldest first.
        waitFor(() -> list.getAdapter().getCount() == 23);
        assertEquals("line 5", ((TextView) row(list, 3).findViewById(R.id.content)).getText().toString());
        row(list, 1).findViewById(R.id.button_more).performClick();
        // Buttons, divider and all 25.
        waitFor(() -> list.getAdapter().getCount() == 27);
        assertEquals("line 0", ((TextView) row(list, 2).findViewById(R.id.content)).getText().toString());

        // The read mark reaches the feed asynchronously, so the test polls until the row's
        // background turns from the highlighted drawable to the plain one.
        waitFor(() -> resourceOf(row(feedList(feed), 0).getBackground()) == R.drawable.sl_list_item);
    }
}
