/*
 * hope and ivan set their gender and age, then jude likes both profiles. jude's gems screen must
 * show hope as the female gem and ivan as the male gem with an Awarded date, and its female icon
 * must open hope's profile. The global page must hold three children with hope first, and a
 * profile's gems badge must show the gems info alert.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GemsTest extends Harness {

    /** A like of the owner's profile. */
    private void like(Map<String, Object> fan, Map<String, Object> owner) {
        // Posts straight to the server route instead of going through Harness.call, so the fan's
        // session_id is the only field sent.
        server.route("POST", "/user/" + user(owner).id() + "/profile_shares",
                java.util.Collections.singletonMap("session_id", (String) fan.get("session_id")));
    }

    @Test
    public void showsLocalAndGlobalGemsAndWhatTheyAre() throws Exception {
        Map<String, Object> hope = signup("hope", "+15551230090");
        Map<String, Object> ivan = signup("ivan", "+15551230091");
        // An empty path posts to the account's own /user/{id} resource, which sets profile fields
        // here.
        call(hope, "POST", "", "gender", "f", "age", "25");
        call(ivan, "POST", "", "gender", "m", "age", "25");
        Map<String, Object> me = signup("jude", "+15551230092");
        like(me, hope);
        like(me, ivan);
        MatchActivity match = login("jude");
        click(match, R.id.button_menu);
        click(match, R.id.button_gems);
        GemsActivity gems = follow(match, GemsActivity.class);

        waitFor(() -> reads(gems, R.id.gem_female_username, "hope") && reads(gems, R.id.gem_male_username, "ivan"));
        assertTrue(((TextView) gems.findViewById(R.id.updated_date)).getText().toString().startsWith("Awarded "));
        click(gems, R.id.gem_female_icon);
        Intent profile = next(gems);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getStringExtra("user").contains("\"username\":\"hope\""));

        ((ViewPager) gems.findViewById(R.id.pager)).setCurrentItem(1, false);
        LinearLayout global = (LinearLayout) gems.findViewById(R.id.gems);
        // The global page fills after its own load, hence the wait for three children.
        waitFor(() -> global.getChildCount() == 3);
        assertEquals("hope", ((TextView) global.getChildAt(0).findViewById(R.id.username)).getText().toString());

        // Reuses the intent that the gem icon started, so hope's profile opens just as it would
        // from the gems screen.
        UserProfileActivity hopes = launch(UserProfileActivity.class, profile);
        waitFor(() -> hopes.findViewById(R.id.gems_container).isShown());
        click(hopes, R.id.gems_container);
        assertEquals(text(R.string.alert_gems_info), message(dialog()));
    }
}
