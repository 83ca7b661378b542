package com.dalsaria.melt;

import android.widget.ImageButton;

import com.dalsaria.melt.services.UnreadActivitiesService;

import org.junit.Test;

import java.util.Map;

import server.Json;

public class ActivityBadgeTest extends Harness {

    private static boolean menuIcon(MatchActivity match, int drawable) {
        return resourceOf(((ImageButton) match.findViewById(R.id.button_menu)).getDrawable()) == drawable;
    }

    @Test
    public void raisesTheBadgeUntilTheActivityFeedIsOpened() throws Exception {
        Map<String, Object> friend = signup("fox", "+15551230058");
        Map<String, Object> me = signup("gil", "+15551230059");
        befriend(friend, me);
        MatchActivity match = login("gil");
        waitFor(() -> menuIcon(match, R.drawable.sl_button_menu));

        post(friend, 0, "new one");
        waitFor(() -> menuIcon(match, R.drawable.sl_button_menu_active));
        click(match, R.id.button_menu);
        waitFor(() -> reads(match, R.id.text_activities_notification, "1"));

        click(match, R.id.button_activities);
        follow(match, ActivityFeedActivity.class);
        waitFor(() -> UnreadActivitiesService.getCount() == 0 && menuIcon(match, R.drawable.sl_button_menu));
        waitFor(() -> Json.write(call(me, "GET", "/unread_activity_count")).equals("{\"count\":0}"));
    }
}
