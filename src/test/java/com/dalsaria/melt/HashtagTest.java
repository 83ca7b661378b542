/*
 * rae and sol have #surf in their bios, while ted has only #ski. uli opens rae's profile and taps
 * its one clickable hashtag, and the resulting intent must resolve to HashtagFeedActivity. That
 * screen must list the two #surf users under the title "#surf (2)" and open a profile from a row.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;

public class HashtagTest extends Harness {

    @Test
    public void opensTheUsersOfABioHashtag() throws Exception {
        Map<String, Object> rae = signup("rae", "+15551230074");
        call(rae, "POST", "", "bio", "I #surf every day", "age", "25");
        call(signup("sol", "+15551230075"), "POST", "", "bio", "#surf and #ski", "age", "25");
        call(signup("ted", "+15551230076"), "POST", "", "bio", "#ski only", "age", "25");
        signup("uli", "+15551230077");
        login("uli");

        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", Json.write(call(rae, "GET", "/"))));
        TextView bio = (TextView) profile.findViewById(R.id.text_bio);
        // rae's bio has one hashtag, so exactly one ClickableSpan is expected, and calling its
        // onClick acts as a tap on that text.
        waitFor(() -> bio.getText() instanceof Spanned && ((Spanned) bio.getText()).getSpans(0, bio.length(), ClickableSpan.class).length == 1);
        ((Spanned) bio.getText()).getSpans(0, bio.length(), ClickableSpan.class)[0].onClick(bio);
        Intent link = next(profile);
        // Resolving the intent through the package manager shows which activity the app declares
        // for this link, rather than trusting a named component.
        ResolveInfo handler = profile.getPackageManager().resolveActivity(link, 0);
        assertEquals(HashtagFeedActivity.class.getName(), handler.activityInfo.name);

        HashtagFeedActivity feed = launch(HashtagFeedActivity.class, link);
        ListView list = (ListView) feed.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // 2 counts rae and sol, the only bios that contain #surf.
        assertEquals("#surf (2)", feed.getTitle().toString());
        clickRow(list, 1);
        assertEquals(UserProfileActivity.class.getName(), next(feed).getComponent().getClassName());
    }
}
