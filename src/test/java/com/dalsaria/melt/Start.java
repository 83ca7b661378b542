/*
 * A main method runs the Robolectric class Run through JUnitCore, prints each failure's trace and
 * exits with 0 when all passed and 1 otherwise. Run starts the server on the port named in the
 * app's API base URL, then keeps launching the activity that the previous screen started, idling
 * the main looper for two seconds on each before looking, and stops when none was started.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: the stand-in server, then the app from its launcher activity under
 * Robolectric. It follows each screen that the last one starts, prints it, and saves a picture of
 * the last one to target/screens/.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // Taking the port from the app's own URL resource puts the server where the app will
            // call.
            StandInServer server = new StandInServer(StandInServer.portOf(
                    RuntimeEnvironment.getApplication().getString(R.string.url_api_base)));
            server.start();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // The loop ends when a screen starts no other, leaving activity on the last one
            // launched, the one saved.
            while (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Harness.launch(screen, intent);
                System.out.println("screen: " + screen.getSimpleName());
                settle();
                // Robolectric's getNextStartedActivity takes the intent off its queue, so each
                // start is followed once.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            save(activity);
            server.stop();
        }

        private static void settle() throws InterruptedException {
            // Runs main-looper tasks every 20 ms for a fixed two seconds, about 100 rounds,
            // instead of stopping once the queue is empty, so tasks posted later from other
            // threads still run.
            long deadline = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        private static void save(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            // createBitmap needs a width and height above zero, so the decor view must already be
            // laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so the folder lands under the working directory; mkdirs gives false
            // if it already exists, which is ignored.
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect on PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved: " + file);
        }
    }
}
