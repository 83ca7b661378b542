package com.dalsaria.melt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsaria.melt.models.User;

import org.junit.After;
import org.junit.Before;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.Json;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on the port of the url_api_base setting, and
 * launches screens as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StandInServer server;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.portOf(RuntimeEnvironment.getApplication().getString(R.string.url_api_base)));
        server.start();
        DeviceContacts.contacts.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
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
        return (Map<String, Object>) server.route("POST", "/auth/signup", p);
    }

    /** Logs in through the login screen and returns the screen it opens. */
    protected static MatchActivity login(String username) throws InterruptedException {
        LanderActivity lander = follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
        click(lander, R.id.button_login);
        LoginActivity login = follow(lander, LoginActivity.class);
        type(login, R.id.edit_username, username);
        type(login, R.id.edit_password, "secret1");
        click(login, R.id.button_login);
        return follow(login, MatchActivity.class);
    }

    /** Calls the server as this account's phone would: session_id plus the given fields. */
    protected Object call(Map<String, Object> account, String method, String path, String... fields) {
        Map<String, String> p = new HashMap<>();
        p.put("session_id", (String) account.get("session_id"));
        for (int i = 0; i < fields.length; i += 2) {
            p.put(fields[i], fields[i + 1]);
        }
        return server.route(method, "/user/" + user(account).id() + path, p);
    }

    protected void message(Map<String, Object> from, Map<String, Object> to, String text) {
        call(from, "POST", "/messages", "mode", "text", "friend_id", Integer.toString(user(to).id()), "content", text);
    }

    /** A asks, B accepts. */
    protected void befriend(Map<String, Object> a, Map<String, Object> b) {
        call(a, "POST", "/friends", "friend_id", Integer.toString(user(b).id()));
        call(b, "POST", "/friends", "friend_id", Integer.toString(user(a).id()));
    }

    /** A post of this account's, made through the server with the stand-in's default picture. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(Map<String, Object> account, int parentId, String caption) {
        Map<String, String> p = new HashMap<>();
        p.put("session_id", (String) account.get("session_id"));
        p.put("mode", "image");
        p.put("parent_id", Integer.toString(parentId));
        p.put("title", "");
        p.put("tag", "");
        p.put("caption", caption);
        p.put("filename", "default");
        p.put("image_width", "64");
        p.put("image_height", "64");
        int id = user(account).id();
        return (Map<String, Object>) ((Map<String, Object>) server.route("POST", "/user/" + id + "/posts_with_title", p)).get("post");
    }

    private static void touch(View view, int action, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t);
        touch(view, MotionEvent.ACTION_UP, t, t + 30);
        touch(view, MotionEvent.ACTION_DOWN, t + 100, t + 100);
        touch(view, MotionEvent.ACTION_UP, t + 100, t + 130);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a finger on the view for a second, then lifts it. */
    protected static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
    }

    /** The message feed, opened from the match screen once its threads have loaded. */
    protected static MessageFeedActivity openFeed(String username) throws InterruptedException {
        MatchActivity match = login(username);
        click(match, R.id.button_messages);
        MessageFeedActivity feed = follow(match, MessageFeedActivity.class);
        waitFor(() -> feedList(feed).getAdapter() != null && feedList(feed).getAdapter().getCount() > 0);
        return feed;
    }

    protected static ListView feedList(MessageFeedActivity feed) {
        return ((PullToRefreshListView) feed.findViewById(R.id.messages)).getRefreshableView();
    }

    /** Opens the thread of the feed's row. */
    protected static MessageThreadActivity openThread(MessageFeedActivity feed, int position) throws InterruptedException {
        clickRow(feedList(feed), position);
        MessageThreadActivity thread = follow(feed, MessageThreadActivity.class);
        waitFor(() -> threadList(thread).getAdapter() != null && threadList(thread).getAdapter().getCount() > 1);
        return thread;
    }

    protected static ListView threadList(MessageThreadActivity thread) {
        return (ListView) thread.findViewById(R.id.messages);
    }

    /** A list row as its adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    protected static void longClickRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
    }

    /** Pulls the list down from its top. */
    protected static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], 10, step[1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    protected static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Whether the screen's view of this id reads the text. */
    protected static boolean reads(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null && text.equals(view.getText().toString());
    }

    /** The shown text view that reads exactly this, if any. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Recreates the screen as turning the device does, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity).recreate();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) controller.get();
    }

    protected static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next intent that the app starts, once it does. */
    protected static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = startedBy(activity)) != null);
        return next[0];
    }

    /** Launches the screen that an activity started. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = next(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    /** Clicks the view once it is there and listens, as a user waits for a screen to load. */
    /** Once the screen finishes, hands its result back to the screen that started it. */
    protected static void returnTo(Activity caller, Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected static void click(Activity activity, int id) throws InterruptedException {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).hasOnClickListeners());
        assertTrue(activity.findViewById(id).performClick());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The alert on screen (not a loading sign), once there is one. */
    protected static AlertDialog dialog() throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses one of the alert's buttons; the next dialog() waits for a new alert. */
    protected static void press(AlertDialog dialog, int button) {
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Idles the main looper until the condition holds; fails after 10 s of real time. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves too, so delayed work (retries, polls) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", met);
    }
}
