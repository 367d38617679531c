/*
 * Cuts a tall asset image into horizontal slices sized to the view and writes them as JPEG files
 * in a private folder, running off the UI thread as an AsyncTask. For each settings entry it picks
 * the smallest asset width that is at least the requested output width. It then decodes the image
 * region by region and scales each region to outWidth by outHeight. It reports each written part
 * and each finished entry to the listener. When the folder already holds a finished cut, it
 * rebuilds the part paths from the file names instead of decoding again.
 */
package com.daltatra.CaloriesTimeline.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltatra.CaloriesTimeline.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageProcessor extends AsyncTask<ImageProcessor.ProcessorSettings, Float, List<ImageProcessor.ProcessorResult>> {

    private final OnOneTaskDone oneTaskListener;

    /**
     * Both callbacks run on the background thread, and onPartDone receives the same growing result
     * after each part is added.
     */
    public interface OnOneTaskDone {

        public void onDone( List<ProcessorResult> result );

        public void onPartDone(  ProcessorResult result );
    }

    public ImageProcessor( OnOneTaskDone listener ) {

        oneTaskListener = listener;
    }

    @Override
    protected List<ProcessorResult> doInBackground( ProcessorSettings[] settings ) {

        List<ProcessorResult> results = new ArrayList<ProcessorResult>();
        Float progresses[] = new Float[settings.length];

        Arrays.fill(progresses, 0f);

        for (int i = 0, size = settings.length; i < size; i++) {

            ProcessorSettings setting = settings[i];
            // The position is copied into the result by the ProcessorResult constructor.
            setting.index = i;

            ProcessorResult result = new ProcessorResult(setting);

            try {

                // generate prefix
                int sstart = setting.path.lastIndexOf("/");
                sstart = sstart == -1 ? 0 : sstart;

                // For path "image.jpg" there is no slash, so filename is "image". It serves as
                // both the asset name prefix and the part file prefix.
                String filename = setting.path.substring(sstart, setting.path.lastIndexOf("."));

                File folder = setting.context.getDir(Utils.tempPath, Context.MODE_PRIVATE);
                folder.mkdirs();
                String list[];
                // The parts count as a finished cache only once a cut has written this marker, so a
                // run that stopped partway is cut again.
                File done = new File(folder, "done");
                if ((list = folder.list()) == null || !done.exists()) {

                    List<Integer> sizes = new ArrayList<Integer>();
                    
                    for (String name : setting.context.getAssets().list("")) {

                        if (name.contains(filename)) {

                            int iend = name.lastIndexOf(".");
                            if( iend < name.length() && iend > 0 ) {

                                // For asset "image1080.jpg" and filename "image", this gives
                                // "1080".
                                String postFix = name.substring(filename.length(), iend);
                                // Only numeric suffixes longer than two characters are read as
                                // widths; other names that contain the filename are skipped.
                                if (postFix.length() > 2 && TextUtils.isDigitsOnly(postFix)) sizes.add(Integer.valueOf(postFix));
                            }
                        }
                    }

                    // Sorts in descending order, which selectImage relies on.
                    Collections.sort(sizes, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer lhs, Integer rhs) {

                            return rhs - lhs;
                        }
                    });

                    InputStream istr = setting.context.getAssets().open(selectImage(setting, sizes, filename));
                    BitmapRegionDecoder d = BitmapRegionDecoder.newInstance(istr, true);

                    int dw = d.getWidth(), dh = d.getHeight();
                    // Slice height in source pixels that keeps the output aspect: dw 1080,
                    // outWidth 1080 and outHeight 480 give th 480. With dh 2000 the count is
                    // (2000+479)/480 = 5, and the last slice is 2000 - 4*480 = 80 rows.
                    int th = (int) (dw * ((float) setting.outHeight / setting.outWidth));
                    // The count includes a trailing remainder slice, which is a full slice when dh
                    // divides evenly.
                    int yStart = 0, count = (dh + th - 1) / th, lastTh = dh - (count - 1) * th;

                    Matrix m = new Matrix();
                    // The scale is fixed from the full slice height, so the shorter last slice
                    // also comes out shorter than outHeight; in the example it is 80 rows high.
                    m.setScale((float) setting.outWidth / dw, (float) setting.outHeight / th);

                    Rect r = new Rect();
                    for (int k = 0; k < count; k++) {

                        th = k == count - 1 ? lastTh : th;
                        r.set(0, yStart, dw, yStart + th);

                        Bitmap cropped = d.decodeRegion(r, setting.options);
                        Bitmap scaled = Bitmap.createBitmap(cropped, 0, 0, dw, th, m, true);

                        // Parts are named by the running count, e.g. image_0.jpg, which the cached
                        // branch reproduces.
                        File file = new File(folder, String.format("%s_%d.jpg", filename, result.count));
                        FileOutputStream out = new FileOutputStream(file);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 94, out);
                        out.close();
                        cropped.recycle();
                        scaled.recycle();

                        result.partPath.add(file.getAbsolutePath());
                        result.count++;

                        yStart += th;

                        progresses[i] += (((float) k) / count);
                        publishProgress(progresses[i]);

                        if( oneTaskListener != null ) {
                            oneTaskListener.onPartDone(result);
                        }
                    }

                    d.recycle();
                    istr.close();
                    // Written only after every slice is saved and its stream closed.
                    done.createNewFile();

                } else {

                    // The parts are reported in part order, named as the cut names them; the count
                    // leaves out the "done" marker.
                    result.count = list.length - 1;

                    for (int k = 0; k < result.count; k++) {

                        result.partPath.add( new File(folder, String.format("%s_%d.jpg", filename, k)).getAbsolutePath());
                        progresses[i] = 1f;
                        publishProgress(progresses[i]);

                        if( oneTaskListener != null ) {
                            oneTaskListener.onPartDone(result);
                        }
                    }

                    // parts already on disk: report them and stop processing
                    results.add(result);

                    if( oneTaskListener != null ) {
                        oneTaskListener.onDone(results);
                    }

                    return results;
                }

            } catch (Exception e) {
                // Any failure marks the result with -1; the result is still added and reported
                // through onDone.
                result.resultcode = -1;
            }

            results.add(result);
            
            if( oneTaskListener != null ) {
                oneTaskListener.onDone(results);
            }
        }

        return results;
    }

    /**
     * Because sizes are sorted from largest to smallest, the last width that is at least outWidth
     * wins, which gives the smallest fitting one. With [1440, 1080, 720] and outWidth 1000 the
     * result is "image1080.jpg". With no fitting width, max stays 0 and the plain "image.jpg" is
     * used.
     */
    private String selectImage( ProcessorSettings settings, List<Integer> sizes, String filename ) {

        int max = 0;
        int necWidth = settings.outWidth;

        for( int i : sizes ) {

            max = i >= necWidth ? i : max;
        }

        return filename + ( ( max != 0 ? max : "") + ".jpg" );
    }

    /**
     * Output of one settings entry: the part file paths in order, their count, and a result code
     * that stays 0 unless an exception occurs.
     */
    public class ProcessorResult extends ProcessorSettings {

        public List<String> partPath = new CopyOnWriteArrayList<String>();
        public int count;
        public int resultcode;

        public ProcessorResult( ProcessorSettings settings ) {

            super( settings );
        }
    }

    public static class ProcessorSettings {

        public Context context;
        public String path;
        public int outWidth, outHeight;
        public int index;
        public BitmapFactory.Options options;

        /**
         * Copies only the index and the output size; context, path and options stay null in the
         * copy.
         */
        protected ProcessorSettings( ProcessorSettings set ) {

            this.index = set.index;
            this.outHeight = set.outHeight;
            this.outWidth = set.outWidth;
        }

        public ProcessorSettings() {

        }

        /**
         * Sets the source fields; outWidth and outHeight are set separately, as ScrolledImage does
         * before executing.
         */
        public void set( Context context, String path, BitmapFactory.Options options ) {

            this.options = options;
            this.context = context;
            this.path = path;
        }
    }
}
