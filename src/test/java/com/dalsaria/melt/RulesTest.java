/*
 * Each test calls static helpers directly with fixed inputs, under the Robolectric runner for a
 * context. The date and expiry checks take DateLib.timestamp() as now, so their offsets are
 * seconds relative to it. Only the preferences test holds state, in a PrefService started on the
 * application context.
 */
package com.dalsaria.melt;

import android.widget.TextView;

import com.dalsaria.melt.libs.ContactLib;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.libs.LinkifyLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.PrefService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: phone numbers, dates, tags, links, expiry and the stored user. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void contactNumbersBecomeRawNumbers() {
        // A ten-digit number with no country code gains a leading 1, while one written with +44
        // keeps its code. In both cases punctuation and spaces are dropped.
        assertEquals("15551234567", ContactLib.numberToRawNumber("(555) 123-4567"));
        assertEquals("445551234567", ContactLib.numberToRawNumber("+44 555 123 4567"));
    }

    @Test
    public void awardDatesCountTheLargestWholeUnit() {
        int now = DateLib.timestamp();
        // A time 30 seconds in the future still reads as "a second".
        assertEquals("a second", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now + 30));
        assertEquals("59 seconds", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now - 59));
        assertEquals("59 minutes", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now - 3599));
        // 3599 seconds is 59 whole minutes, so it stays in minutes. 7199 is 1 hour 59 minutes, so
        // it reads "an hour", and 7200 is the first "2 hours".
        assertEquals("an hour", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now - 7199));
        assertEquals("2 hours", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now - 7200));
        assertEquals("a day", DateLib.formatGemsAwardDate(RuntimeEnvironment.getApplication(), now - 86400));
    }

    @Test
    public void birthDatesAndBioTagsReadFromTheUser() {
        // Birth dates are read as month*100+day: 1225 is December 25 and 305 is March 5. A value
        // of 0 formats as empty.
        assertEquals("December 25", User.formatBirthDate(1225));
        assertEquals("", User.formatBirthDate(0));
        User user = new User("{\"bio\":\"#surf a#b, #ski_2 and #surf\",\"birth_date\":305}");
        // A tag needs a non-word character before its #, so a#b yields nothing. Underscores and
        // digits belong to the tag, and repeated tags are kept.
        assertEquals(Arrays.asList("surf", "ski_2", "surf"), user.bioTags());
        assertEquals(3, user.birthMonth());
        assertEquals(5, user.birthDay());
    }

    @Test
    public void mentionsLinkOnlyAfterANonWordCharacter() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("@ann met bob@mail and @cy");
        LinkifyLib.addMentions(text, RuntimeEnvironment.getApplication());
        // In bob@mail a letter comes before the @, so it is skipped, leaving ann and cy. The links
        // use the melt-profile scheme with the name as host.
        assertEquals(2, text.getUrls().length);
        assertEquals("melt-profile://ann", text.getUrls()[0].getURL());
    }

    @Test
    public void aLiveMessageExpiresAtItsExpirySecond() {
        int now = DateLib.timestamp();
        // Expiry is inclusive: a message whose expire equals now is already expired, and one 60
        // seconds ahead is not.
        assertTrue(new Message("{\"expire\":" + now + "}").isExpired());
        assertFalse(new Message("{\"expire\":" + (now + 60) + "}").isExpired());
    }

    @Test
    public void aDamagedOrMissingStoredUserReadsAsLoggedOut() {
        // PrefService must be started with a context before its static getters and setters are
        // used.
        PrefService.start(RuntimeEnvironment.getApplication());
        assertNull(PrefService.getUser("user"));
        // Unparseable JSON reads as no user instead of throwing.
        PrefService.putString("user", "{not json");
        assertNull(PrefService.getUser("user"));
        PrefService.putUser("user", new User("{\"id\":7}"));
        assertEquals(7, PrefService.getUser("user").id());
        // The user is stored as its JSON text, which can be read from the context without the
        // service.
        assertEquals("{\"id\":7}", PrefService.getStringFromContext(RuntimeEnvironment.getApplication(), "user"));
        // Putting null clears the stored user.
        PrefService.putUser("user", null);
        assertNull(PrefService.getUser("user"));
    }
}
