/*
 * Checks that each tutorial shows only once: the starter hint on the match screen goes away when
 * tapped and is absent on a fresh match screen, and the post-reply tutorial that the first match
 * starts is marked shown once dismissed and isn't started again on going back to the first page.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dalsaria.melt.services.TutorialService;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TutorialTest extends Harness {

    @Test
    public void showsEachTutorialOnce() throws Exception {
        // Two posts by another user give cal something to match.
        Map<String, Object> poster = signup("bea", "+15551230028");
        post(poster, 0, "one");
        post(poster, 0, "two");
        signup("cal", "+15551230029");
        MatchActivity match = login("cal");
        String starter = text(R.string.text_starter_tutorial);
        waitFor(() -> findText(match.getWindow().getDecorView(), starter) != null);
        ((android.view.View) findText(match.getWindow().getDecorView(), starter).getParent()).performClick();
        waitFor(() -> findText(match.getWindow().getDecorView(), starter) == null);
        // A second match screen, with auto_match off, shows whether the hint stays hidden.
        MatchActivity again = launch(MatchActivity.class, new Intent().putExtra("auto_match", false));
        assertNull(findText(again.getWindow().getDecorView(), starter));

        click(match, R.id.button_match);
        PostReplyTutorialActivity tutorial = follow(match, PostReplyTutorialActivity.class);
        click(tutorial, R.id.button_get_started);
        assertTrue(tutorial.isFinishing() && TutorialService.hasShownPostReplyTutorial);

        ((ViewPager) match.findViewById(R.id.pager)).setCurrentItem(0, false);
        waitFor(() -> findText(match.getWindow().getDecorView(), "one") != null);
        // Returning to page 0 must start no activity, the reply tutorial included.
        assertNull(startedBy(match));
    }
}
