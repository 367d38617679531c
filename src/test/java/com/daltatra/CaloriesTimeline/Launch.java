package com.daltatra.CaloriesTimeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.jalrador.calories.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, which stands in for the phone: opens the launcher activity,
 * then draws the window (hardware-rendered, as on a phone) and runs the main looper frame after
 * frame until the splash hides (or 20 s pass), and writes the last frame to target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Starting from the launcher intent tests the manifest too, so a changed launcher activity
        // changes what every caller here gets.
        Activity activity = start();
        Bitmap frame = showUntilSplashHides(activity, 20000);
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read after the loop, so the output tells a hidden splash from a timeout.
        boolean splashUp = activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE;
        System.out.println("screen: " + screen.getAbsolutePath() + "; splash up: " + splashUp);
    }

    /**
     * Does the phone's part: draws the window and runs the main looper frame after frame until the
     * splash has hidden or the time is up; returns the last frame.
     */
    public static Bitmap showUntilSplashHides(Activity activity, long millis) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        View splash = activity.findViewById(R.id.splash);
        // The bitmap takes the decor view's size, which is only nonzero after setup has laid out
        // the window; a zero size makes createBitmap throw.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Handler main = new Handler(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + millis; ; ) {
            // The copy writes into frame in place; the result code is ignored.
            PixelCopy.request(activity.getWindow(), frame, result -> { }, main);
            // Checked after the copy request, so at least one frame is asked for even when millis
            // is 0.
            if (splash.getVisibility() != View.VISIBLE || System.currentTimeMillis() > end) {
                return frame;
            }
            // The deadline counts wall-clock time, while idleFor advances only the looper's clock,
            // by one 16 ms frame.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Starts the activity that the manifest's launcher intent names, as the phone's launcher does. */
    public static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Throws NullPointerException when the manifest has no launcher entry, and
        // ClassCastException when the named class is not an Activity.
        Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launched, intent).setup().get();
    }
}
