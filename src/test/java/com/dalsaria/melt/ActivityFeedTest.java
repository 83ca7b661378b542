package com.dalsaria.melt;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ActivityFeedTest extends Harness {

    private static String field(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsFriendsActivitiesPagesInAndDropsViewedOnes() throws Exception {
        Map<String, Object> me = signup("ian", "+15551230061");
        Map<String, Object> friend = signup("jay", "+15551230062");
        befriend(friend, me);
        for (int i = 0; i < 20; i++) {
            post(friend, 0, "daily " + i);
        }
        Map<String, Object> stranger = post(signup("kit", "+15551230063"), 0, "from kit");
        call(friend, "POST", "/posts_with_title", "mode", "repost", "parent_id", stranger.get("id").toString(), "caption", "see this");
        call(me, "POST", "/phone_contacts", "phones", "[\"15551230064\"]");
        signup("liz", "+15551230064");

        MatchActivity match = login("ian");
        click(match, R.id.button_menu);
        click(match, R.id.button_activities);
        ActivityFeedActivity feed = follow(match, ActivityFeedActivity.class);
        ListView list = ((PullToRefreshListView) feed.findViewById(R.id.activities)).getRefreshableView();
        // 20 activities and the "more" row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        assertEquals("liz", field(list, 0, R.id.username));
        assertEquals("jay", field(list, 1, R.id.username));
        assertEquals("reposted", field(list, 1, R.id.content));

        clickRow(list, 20);
        // A pull while the next page loads is let go.
        pull(feed.findViewById(R.id.activities));
        waitFor(() -> list.getAdapter().getCount() == 22);
        assertEquals("liz", field(list, 0, R.id.username));

        post(friend, 0, "just now");
        pull(feed.findViewById(R.id.activities));
        waitFor(() -> list.getAdapter().getCount() == 21 && "jay".equals(field(list, 0, R.id.username)));
        assertEquals("liz", field(list, 1, R.id.username));
        clickRow(list, 1);
        assertNull(startedBy(feed));

        clickRow(list, 2);
        PostActivityActivity post = follow(feed, PostActivityActivity.class);
        click(post, R.id.back_button);
        waitFor(() -> list.getAdapter().getCount() == 20 && !"reposted".equals(field(list, 2, R.id.content)));

        click(feed, R.id.button_invite);
        follow(feed, InviteActivity.class);
    }
}
