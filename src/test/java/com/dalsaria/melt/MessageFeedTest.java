/*
 * Stops the server and opens the message feed, which shows a spinner; once the server restarts,
 * the spinner goes and the empty list shows. Twenty-one accounts then message the user. A pull
 * refresh lists one page of 20 threads plus a "more" row, newest first and highlighted as unread.
 * Tapping that row loads the next page.
 */
package com.dalsaria.melt;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsaria.melt.services.MessagesService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MessageFeedTest extends Harness {

    @Test
    public void listsThreadsRefreshesAndPagesIn() throws Exception {
        Map<String, Object> me = signup("dora", "+15551230030");
        MatchActivity match = login("dora");
        // While the threads can't load yet, the spinner shows.
        server.stop();
        // Reloading while the server is down makes the feed open before any threads have loaded.
        MessagesService.reload();
        click(match, R.id.button_messages);
        MessageFeedActivity feed = follow(match, MessageFeedActivity.class);
        assertNotNull(feed.findViewById(R.id.progress_bar_spinner));
        server.start();
        waitFor(() -> feed.findViewById(R.id.container_empty_list).isShown());
        assertNull(feed.findViewById(R.id.progress_bar_spinner));

        for (int i = 0; i < 21; i++) {
            // Each sender gets a distinct number by padding i to four digits: i=7 gives
            // +15551240007.
            message(signup("pal" + i, "+1555124" + String.format("%04d", i)), me, "hi " + i);
        }
        PullToRefreshListView pullView = (PullToRefreshListView) feed.findViewById(R.id.messages);
        ListView list = pullView.getRefreshableView();
        pull(pullView);
        // 20 threads and the "more" row.
        waitFor(() -> list.getAdapter().getCount() == 21 && !pullView.isRefreshing());
        assertEquals(View.GONE, feed.findViewById(R.id.container_empty_list).getVisibility());
        View newest = row(list, 0);
        assertEquals("pal20", ((TextView) newest.findViewById(R.id.username)).getText().toString());
        assertEquals("hi 20", ((TextView) newest.findViewById(R.id.content)).getText().toString());
        // The highlighted background marks the newest thread as unread.
        assertEquals(R.drawable.sl_list_item_highlighted, resourceOf(newest.getBackground()));

        clickRow(list, 20);
        // The count staying at 21 while row 20 gets an id other than -1 shows that a thread now
        // sits where the "more" row was.
        waitFor(() -> list.getAdapter().getCount() == 21 && list.getAdapter().getItemId(20) != -1);
    }
}
