package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DeleteAccountTest extends Harness {

    private static void enterPassword(SettingsActivity settings, String password) throws InterruptedException {
        click(settings, R.id.button_delete_account);
        AlertDialog ask = dialog();
        assertEquals(text(R.string.alert_delete_account_password), message(ask));
        ((EditText) shadowOf(ask).getView()).setText(password);
        press(ask, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void deletesTheAccountAfterThePasswordAndConfirmation() throws Exception {
        post(signup("jack", "+15551230010"), 0, "from jack");
        Map<String, Object> kim = signup("kim", "+15551230011");
        login("jack");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());

        enterPassword(settings, "not-it");
        assertEquals(text(R.string.alert_delete_account_invalid_password), message(dialog()));
        dialog().dismiss();

        enterPassword(settings, "secret1");
        AlertDialog confirm = dialog();
        assertEquals(text(R.string.alert_delete_account_confirm), message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LanderActivity.class.getName(), next(settings).getComponent().getClassName());
        assertFalse(AuthService.isLoggedIn());

        Map<String, String> p = new HashMap<>();
        p.put("username", "jack");
        assertNull(server.route("GET", "/public/search_user", p));
        // Jack's post went with the account: there is nothing left to match.
        try {
            call(kim, "POST", "/matches_with_strategy");
            fail("a deleted account's post is still served");
        } catch (RuntimeException none) {
        }
    }
}
