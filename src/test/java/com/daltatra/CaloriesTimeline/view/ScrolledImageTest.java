/*
 * Drives ScrolledImage with made-up touches once the app has started and the splash has hidden,
 * reading its private scroll after each drawn frame. Scroll is 0 at the top and goes negative down
 * to -maxScrollY at the end. The test checks that a slow drag moves the image about as far as the
 * finger, that flings stop at each end, that the end frame is drawn down to the bottom row, and
 * that touching down stops a fling.
 */
package com.daltatra.CaloriesTimeline.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.daltatra.CaloriesTimeline.Launch;
import com.jalrador.calories.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrolledImageTest {

    private View view;
    private Bitmap frame;

    /** Moves a finger from y to y + dy in 50 ms, then lifts it: a fling, or a drag when it rests first. */
    private void swipe(int y, int dy, boolean rest) {
        // All events share one down time, so the view sees them as a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, y);
        for (int step = 1; step <= 5; step++) {
            // Five moves 10 ms apart, each a fifth of dy; for y 300 and dy -100 the finger passes
            // 280, 260, 240, 220 and 200.
            touch(down, down + 10 * step, MotionEvent.ACTION_MOVE, y + dy * step / 5);
        }
        if (rest) {
            // Holding still 450 ms before the lift leaves no recent movement, so the lift reads as
            // a drag, not a fling.
            touch(down, down + 500, MotionEvent.ACTION_MOVE, y + dy);
        }
        touch(down, down + (rest ? 500 : 50), MotionEvent.ACTION_UP, y + dy);
    }

    private void touch(long down, long time, int action, int y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the given time pass on the main looper, then draws a frame; returns the scroll. */
    private int drawAfter(long millis) throws Exception {
        // idleFor moves the paused main looper's clock forward and runs what falls due, so a fling
        // advances by that much time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Clearing first means the pixels checked later come only from this draw.
        frame.eraseColor(0);
        view.draw(new Canvas(frame));
        Field scroll = ScrolledImage.class.getDeclaredField("scroll");
        scroll.setAccessible(true);
        return scroll.getInt(view);
    }

    @Test
    public void dragAndFlingScrollTheImageWithinItsEndsAndTouchDownStopsAFling() throws Exception {
        Activity activity = Launch.start();
        Launch.showUntilSplashHides(activity, 20000);
        view = activity.findViewById(R.id.view);
        frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Field max = ScrolledImage.class.getDeclaredField("maxScrollY");
        max.setAccessible(true);

        swipe(300, -100, true);
        int dragged = drawAfter(1000);
        // The finger moved 100 px up; the range allows for the distance a touch travels before a
        // drag begins.
        assertTrue(dragged < -50 && dragged >= -100);

        // The first fling to the end draws the last part, which corrects the end to its height.
        swipe(300, -250, false);
        // 10 s is enough for the fling to run out.
        drawAfter(10000);
        swipe(50, 250, false);
        // A fling downward stops at the top end, 0.
        assertEquals(0, drawAfter(10000));
        swipe(300, -250, false);
        assertEquals(-max.getInt(view), drawAfter(10000));
        // A visible pixel in the bottom row shows that the last part reaches the bottom of the
        // view.
        assertTrue(Color.alpha(frame.getPixel(0, view.getHeight() - 1)) > 0);

        swipe(50, 250, false);
        // After 50 ms the fling is still running.
        int stopped = drawAfter(50);
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, 300);
        // Scroll does not change over 10 s, so touching down stopped the fling.
        assertEquals(stopped, drawAfter(10000));
        // Being more than 250 px from the end shows that the view moved further than the finger
        // did, so it was flinging, yet it stopped before reaching the top.
        assertTrue(stopped < 0 && stopped > -max.getInt(view) + 250);
    }
}
