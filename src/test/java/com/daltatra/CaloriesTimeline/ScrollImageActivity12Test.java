/*
 * Checks the launcher screen under Robolectric: the launcher intent opens ScrollImageActivity12
 * with a ScrolledImage and a banner AdView of nonzero height, and the splash stays up until both
 * the image and the ad have reported, a failed ad counting as a report. The first two tests start
 * the app through Launch.start; the third builds the activity itself, reads its private fields by
 * reflection and plays their callbacks by hand.
 */
package com.daltatra.CaloriesTimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.daltatra.CaloriesTimeline.view.ScrolledImage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.jalrador.calories.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScrollImageActivity12Test {

    @Test
    public void launcherIntentOpensTheScreenWithSplashImageAndBanner() throws Exception {
        Activity activity = Launch.start();

        assertTrue(activity instanceof ScrollImageActivity12);
        assertTrue(activity.findViewById(R.id.view) instanceof ScrolledImage);
        LinearLayout banner = activity.findViewById(R.id.banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The stub AdView measures a height of 0 while it has no size, so a positive height shows
        // that the screen gave the banner a size.
        assertTrue(banner.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void splashWaitsForTheImageAfterTheAdHasLoaded() throws Exception {
        // The ad stand-in answers during start; nothing is drawn yet, so the image has not reported.
        Activity activity = Launch.start();
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Drawing frames is what lets the image report; if the splash is still up after 20 s, the
        // next assertion fails.
        Launch.showUntilSplashHides(activity, 20000);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void splashWaitsForTheAdAfterTheImageAndAFailedAdCounts() throws Exception {
        // Only create runs, so nothing is drawn and the image cannot report on its own; the test
        // fires both reports itself.
        Activity activity = Robolectric.buildActivity(ScrollImageActivity12.class, new Intent()).create().get();
        View splash = activity.findViewById(R.id.splash);

        ((LoadingListener[]) field(activity, "listeners"))[0].loaded();
        assertEquals(View.VISIBLE, splash.getVisibility());

        ((AdListener) field(activity, "adListener")).onAdFailedToLoad(3);
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * Reads a private field declared on the object's own class; inherited fields are not found,
     * and getDeclaredField throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
