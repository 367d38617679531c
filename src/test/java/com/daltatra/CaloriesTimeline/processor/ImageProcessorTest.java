/*
 * Tests ImageProcessor, which cuts the asset image.jpg into parts of a set width and height,
 * writes them as image_<k>.jpg in the app's private caloriestimeline folder, and reports each
 * part's path and then done. The tests cover part sizes and report order, reuse of parts already
 * on disk without rewriting them, a fresh cut after an earlier run left an empty part, and how the
 * private selectImage picks among width-suffixed assets. Each run blocks on execute's result for
 * up to 30 s.
 */
package com.daltatra.CaloriesTimeline.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.daltatra.CaloriesTimeline.processor.ImageProcessor.ProcessorResult;
import com.daltatra.CaloriesTimeline.processor.ImageProcessor.ProcessorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = context.getDir("caloriestimeline", Context.MODE_PRIVATE);

    /** Runs the processor on image.jpg for parts 320 wide; returns what it reported, in order. */
    private List<String> process(int outHeight) throws Exception {
        final List<String> events = new ArrayList<String>();
        ProcessorSettings settings = new ProcessorSettings();
        settings.set(context, "image.jpg", null);
        settings.outWidth = 320;
        settings.outHeight = outHeight;
        new ImageProcessor(new ImageProcessor.OnOneTaskDone() {
            @Override
            public void onDone(List<ProcessorResult> result) {
                events.add("done");
            }

            @Override
            public void onPartDone(ProcessorResult result) {
                // partPath grows as parts finish, so its last entry is the part just reported, and
                // events hold the paths in report order.
                events.add(result.partPath.get(result.partPath.size() - 1));
            }
        }).execute(settings).get(30, TimeUnit.SECONDS);
        return events;
    }

    // Robolectric's asset list also holds framework files such as images/android-logo-mask.png,
    // whose non-numeric suffix must not end the cut.
    @Test
    public void cutsTheAssetIntoViewSizedPartsReportingEachThenDone() throws Exception {
        List<String> events = process(120);

        // Every event except the last is a part path.
        int parts = events.size() - 1;
        assertTrue(parts > 1);
        assertEquals("done", events.get(parts));
        // The count leaves room for exactly one file besides the numbered parts.
        assertEquals(parts + 1, folder.list().length);
        for (int k = 0; k < parts; k++) {
            // Parts are numbered from 0 in the order they are reported.
            File part = new File(folder, "image_" + k + ".jpg");
            assertEquals(part.getAbsolutePath(), events.get(k));
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the header is decoded, so the size is read without allocating pixels.
            size.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(part)) {
                BitmapFactory.decodeStream(in, null, size);
            }
            assertEquals(320, size.outWidth);
            // Every part except the last is exactly 120 high; the last takes the rows that remain
            // and may be shorter.
            assertTrue(k < parts - 1 ? size.outHeight == 120 : size.outHeight <= 120);
        }
    }

    // Parts 160 high are cut from 240 source rows, which divide the asset's 1920 evenly.
    @Test
    public void reusesThePartsOnDiskInPartOrder() throws Exception {
        // 1920 rows in steps of 240 give 8 parts, all 160 high.
        List<String> first = process(160);
        File[] files = folder.listFiles();
        for (int k = 0; k < files.length; k++) {
            // Distinct times 0, 1000, 2000 ms and so on make any rewrite of a part show as a
            // changed lastModified.
            files[k].setLastModified(1000L * k);
        }

        // Equal events mean the same paths in the same order; the unchanged times then show that
        // no part was written again.
        assertEquals(first, process(160));
        for (int k = 0; k < files.length; k++) {
            assertEquals(1000L * k, files[k].lastModified());
        }
        // The same file list shows that no file was added or removed.
        assertEquals(Arrays.asList(files), Arrays.asList(folder.listFiles()));
    }

    @Test
    public void cutsAgainWhenAnEarlierCutStoppedPartway() throws Exception {
        // An empty image_0.jpg is what a cut that stopped right after opening its first part
        // leaves behind.
        new FileOutputStream(new File(folder, "image_0.jpg")).close();

        List<String> events = process(120);
        assertTrue(events.size() - 1 > 1);
        try (FileInputStream in = new FileInputStream(events.get(0))) {
            // A first part that decodes 320 wide shows that the empty file was replaced by a real
            // part.
            assertEquals(320, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void selectsTheSmallestWidthThatCoversTheOutputElseTheUnsuffixedAsset() throws Exception {
        Method select = ImageProcessor.class.getDeclaredMethod("selectImage", ProcessorSettings.class, List.class, String.class);
        select.setAccessible(true);
        // No callback is needed, since only selectImage is called and execute is not.
        ImageProcessor processor = new ImageProcessor(null);
        ProcessorSettings settings = new ProcessorSettings();
        List<Integer> descending = Arrays.asList(1080, 720, 480);

        settings.outWidth = 600;
        // For 600, both 1080 and 720 cover the width and 480 does not; the smallest that covers it
        // is 720, so the result is image720.jpg.
        assertEquals("image720.jpg", select.invoke(processor, settings, descending, "image"));
        settings.outWidth = 1200;
        // 1200 is wider than every listed width, so the asset without a suffix is chosen.
        assertEquals("image.jpg", select.invoke(processor, settings, descending, "image"));
    }
}
