package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalsaria.melt.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.Json;
import server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on the port of the url_api_base setting, and
 * launches screens as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.portOf(RuntimeEnvironment.getApplication().getString(R.string.url_api_base)));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user signed up through the server: its "user" and "session_id". */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> signup(String username, String phone) {
        Map<String, String> p = new HashMap<>();
        p.put("username", username);
        p.put("password", "secret1");
        p.put("phone", phone);
        p.put("age", "25");
        return (Map<String, Object>) server.route("POST", "/auth/signup", p, "");
    }

    protected static User user(Map<String, Object> account) {
        return new User(Json.write(account.get("user")));
    }

    /** Creates the activity, then starts and resumes it unless it finished in onCreate. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    protected static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
