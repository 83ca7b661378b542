/*
 * Adds an item in the first category, Photos, from the profile-edit screen through the item
 * camera, then removes it. After each step it checks both the server's /items list and the
 * screens. The profile activity stays open behind the edit screen, so its decor view can be
 * searched for the category label appearing and disappearing.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.view.View;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;

import java.util.Map;

import server.Json;

public class ItemsTest extends Harness {

    @Test
    public void addsAndRemovesAnItem() throws Exception {
        Map<String, Object> me = signup("eddy", "+15551230087");
        login("eddy");
        // The profile screen receives the logged-in user, serialised to a string, in its "user"
        // extra.
        UserProfileActivity profile = launch(UserProfileActivity.class, new Intent().putExtra("user", AuthService.user.toString()));
        View profileRoot = profile.getWindow().getDecorView();
        click(profile, R.id.button_edit_profile);
        UserProfileEditActivity edit = follow(profile, UserProfileEditActivity.class);

        // The first category is Photos.
        click(edit, R.id.button_add);
        // Turned while cropping, back returns to the camera.
        ItemCameraActivity camera = NewPostTest.captureTurnedBackAndAgain(follow(edit, ItemCameraActivity.class));
        // The crop step, then the caption.
        click(camera, R.id.button_done);
        click(camera, R.id.button_caption);
        type(camera, R.id.edit_caption, "my lens");
        click(camera, R.id.button_post);
        // Each wait polls a different side: the camera closing, the server holding the captioned
        // item, the edit screen gaining its remove button, and the profile showing the category.
        waitFor(camera::isFinishing);
        waitFor(() -> Json.write(call(me, "GET", "/items")).contains("\"caption\":\"my lens\""));
        waitFor(() -> edit.findViewById(R.id.button_remove) != null);
        waitFor(() -> findText(profileRoot, "Photos") != null);

        click(edit, R.id.button_remove);
        waitFor(() -> !Json.write(call(me, "GET", "/items")).contains("my lens"));
        // After removal the remove button and the category label must both be gone, so a category
        // left empty is no longer shown.
        waitFor(() -> edit.findViewById(R.id.button_remove) == null && findText(profileRoot, "Photos") == null);
    }
}
