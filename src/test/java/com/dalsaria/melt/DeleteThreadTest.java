package com.dalsaria.melt;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DeleteThreadTest extends Harness {

    @Test
    public void deletesAThreadForGood() throws Exception {
        Map<String, Object> me = signup("eve", "+15551230031");
        Map<String, Object> fay = signup("fay", "+15551230032");
        message(fay, me, "from fay");
        Map<String, Object> gus = signup("gus", "+15551230033");
        message(gus, me, "from gus");
        MessageFeedActivity feed = openFeed("eve");
        ListView list = feedList(feed);
        waitFor(() -> list.getAdapter().getCount() == 2);

        longClickRow(list, 0);
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(user(fay).id(), list.getAdapter().getItemId(0));
        waitFor(() -> !Json.write(call(me, "GET", "/message_feed_with_unreplied", "cursor", "")).contains("from gus"));

        PullToRefreshListView pullView = (PullToRefreshListView) feed.findViewById(R.id.messages);
        pull(pullView);
        waitFor(() -> !pullView.isRefreshing());
        assertEquals(1, list.getAdapter().getCount());
    }
}
