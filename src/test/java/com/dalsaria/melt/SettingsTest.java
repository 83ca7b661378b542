/*
 * Checks the settings form, which shows the signed-up contact, username, age and version. It
 * refuses an over-long age and changes the username after a warning and a confirmation. A second
 * change is refused with its own alert, and the stored user keeps the first new name.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Harness {

    @Test
    public void showsTheAccountAndChangesItOnceAfterTheWarning() throws Exception {
        signup("hank", "+15551230008");
        login("hank");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        // The form is filled from the logged-in account. This test never sets an age, so the 25
        // comes from signup().
        assertEquals("+15551230008", ((TextView) settings.findViewById(R.id.text_contact)).getText().toString());
        assertEquals("hank", ((TextView) settings.findViewById(R.id.edit_username)).getText().toString());
        assertEquals("25", ((TextView) settings.findViewById(R.id.edit_age)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.text_version)).getText().toString().startsWith("Melt "));

        // An age longer than any number the form takes is refused as such.
        type(settings, R.id.edit_age, "99999999999");
        shadowOf(settings).clickMenuItem(R.id.action_update);
        AlertDialog invalid = dialog();
        assertEquals(text(R.string.alert_validate_invalid_age), message(invalid));
        // Dismisses the alert, then restores a valid age so the later updates pass validation.
        press(invalid, AlertDialog.BUTTON_POSITIVE);
        type(settings, R.id.edit_age, "25");

        type(settings, R.id.edit_username, "hank_b");
        shadowOf(settings).clickMenuItem(R.id.action_update);
        AlertDialog warning = dialog();
        assertEquals(text(R.string.alert_settings_username_change), message(warning));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        // AuthService.user changes only after the update completes, so the test waits for it
        // before checking the toast.
        waitFor(() -> "hank_b".equals(AuthService.user.username()));
        assertEquals(text(R.string.toast_updated), ShadowToast.getTextOfLatestToast());

        type(settings, R.id.edit_username, "hank_c");
        shadowOf(settings).clickMenuItem(R.id.action_update);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Even after the warning is confirmed, the second change is refused with its own alert,
        // and the stored user keeps hank_b.
        assertEquals(text(R.string.alert_username_already_changed), message(dialog()));
        assertEquals("hank_b", AuthService.user.username());
    }
}
