package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;

import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends Harness {

    @Test
    public void editsTheProfileWithANewPhoto() throws Exception {
        Map<String, Object> me = signup("dina", "+15551230086");
        login("dina");
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", AuthService.user.toString()));
        click(profile, R.id.button_edit_profile);
        UserProfileEditActivity edit = follow(profile, UserProfileEditActivity.class);

        type(edit, R.id.edit_name, "Dina Dale");
        type(edit, R.id.edit_location, "Porto");
        type(edit, R.id.edit_bio, "sea and #sun");
        click(edit, R.id.button_birth_date);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(edit, R.id.button_gender);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        click(edit, R.id.button_user_image);
        // Turned while cropping, back returns to the camera.
        UserCameraActivity camera = NewPostTest.captureTurnedBackAndAgain(follow(edit, UserCameraActivity.class));
        click(camera, R.id.button_done);

        shadowOf(edit).clickMenuItem(R.id.action_update);
        waitFor(() -> "Dina Dale".equals(AuthService.user.name()));
        String stored = Json.write(call(me, "GET", "/"));
        assertTrue(stored, stored.contains("\"location\":\"Porto\"") && stored.contains("\"birth_date\":101")
                && !stored.contains("\"gender\":\"\"") && !stored.contains("/media/default"));
        waitFor(() -> reads(profile, R.id.text_name, "Dina Dale") && reads(profile, R.id.text_location, "Porto"));

        // A picture that can't be uploaded is told of.
        click(edit, R.id.button_user_image);
        UserCameraActivity again = follow(edit, UserCameraActivity.class);
        NewPostTest.capture(again);
        click(again, R.id.button_done);
        server.stop();
        shadowOf(edit).clickMenuItem(R.id.action_update);
        AlertDialog unsaved = dialog();
        assertEquals(text(R.string.alert_settings_general), message(unsaved));
        press(unsaved, AlertDialog.BUTTON_POSITIVE);
        server.start();

        server.ban("dina");
        type(edit, R.id.edit_name, "Dee");
        shadowOf(edit).clickMenuItem(R.id.action_update);
        assertEquals(text(R.string.alert_settings_user_banned), message(dialog()));
    }
}
