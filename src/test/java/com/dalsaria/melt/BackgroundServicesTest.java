package com.dalsaria.melt;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalsaria.melt.services.PrefService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import server.Json;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundServicesTest extends Harness {

    @Test
    public void reportsToTheServerAtLoginAndLogout() throws Exception {
        server.adRate = 1;
        Map<String, Object> friend = signup("bob", "+15551230053");
        Map<String, Object> me = signup("cat", "+15551230054");
        befriend(friend, me);
        post(friend, 0, "a view");
        login("cat");
        StandInServer.User stored = server.users.get(user(me).id());
        waitFor(() -> !stored.gcmIds.isEmpty() && stored.appVersion == 1);
        waitFor(() -> PrefService.getInt("ad_service_rate", -1) == 1);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.84);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        waitFor(() -> stored.latitude == 45.76 && stored.longitude == 4.84);

        @SuppressWarnings("unchecked")
        Map<String, Object> activity = ((List<Map<String, Object>>) ((Map<String, Object>) call(me, "GET", "/activities", "cursor", "")).get("messages")).get(0);
        launch(PostActivityActivity.class, new Intent().putExtra("message", Json.write(activity)));
        assertEquals(1, PrefService.getInt("ad_service_count", 0));

        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        click(settings, R.id.button_logout);
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        waitFor(stored.gcmIds::isEmpty);
    }
}
