package com.dalsaria.melt;

import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertTrue;

public class ThreadTest extends Harness {

    @Test
    public void loadsAReplysAncestorsPageByPageAsTheUserNearsTheLastOne() throws Exception {
        Map<String, Object> poster = signup("vera", "+15551230022");
        int parent = 0;
        for (int i = 0; i < 25; i++) {
            parent = ((Number) post(poster, parent, "post " + i).get("id")).intValue();
        }
        signup("walt", "+15551230023");
        MatchActivity match = login("walt");
        click(match, R.id.button_match);
        waitFor(() -> findText(match.getWindow().getDecorView(), "post 24") != null);

        ViewPager posts = (ViewPager) match.findViewById(R.id.posts_pager);
        // The matched post, the camera page and the first page of 20 ancestors.
        waitFor(() -> posts.getAdapter().getCount() >= 22);
        assertTrue(posts.getAdapter().getCount() < 26);
        // Nearing the last loaded ancestor asks for the next page.
        posts.setCurrentItem(18, false);
        waitFor(() -> posts.getAdapter().getCount() >= 26);
    }
}
