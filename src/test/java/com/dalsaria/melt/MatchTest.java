package com.dalsaria.melt;

import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MatchTest extends Harness {

    @Test
    public void matchesAnotherUsersPostThenTellsWhenThereIsNone() throws Exception {
        Map<String, Object> poster = signup("lea", "+15551230012");
        post(poster, 0, "hello from lea");
        signup("max", "+15551230013");
        MatchActivity match = login("max");

        click(match, R.id.button_match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "hello from lea") != null);

        ((ViewPager) match.findViewById(R.id.pager)).setCurrentItem(0, false);
        assertEquals(text(R.string.alert_match_failure), message(dialog()));

        server.ban("max");
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.alert_match_banned), message(dialog()));
    }
}
