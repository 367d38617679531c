/*
 * Custom view that shows the cut image as a vertical strip of parts that can be dragged and flung.
 * The first draw starts the ImageProcessor with the canvas width and a quarter of the canvas
 * height. Each written part then adds its path and an entry in a bitmap cache. Each draw picks
 * about eight parts near the scroll position, decodes missing ones, and paints them one below
 * another. The scroll value is the negative of the Scroller position.
 */
package com.daltatra.CaloriesTimeline.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.daltatra.CaloriesTimeline.LoadingListener;
import com.daltatra.CaloriesTimeline.processor.ImageProcessor;
import com.daltatra.CaloriesTimeline.processor.ImageProcessor.OnOneTaskDone;
import com.daltatra.CaloriesTimeline.processor.ImageProcessor.ProcessorResult;
import com.daltatra.CaloriesTimeline.processor.ImageProcessor.ProcessorSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ScrolledImage extends LinearLayout {

    /**
     * Cache size in parts; evicted bitmaps are recycled by the removal listener.
     */
    private static final long CACHED = 8;
    /**
     * Number of part indexes visited on each draw.
     */
    private static final int LOOP = 8;
    private static final int PRERENDER = 8;
    /**
     * Parts per view height: each part is a quarter of the canvas height tall.
     */
    private static final int DIVIDER = 4;
    private final SparseArray<String> paths;
    private final ImageProcessor processor;
    private final ProcessorSettings settings;
    private LoadingCache<Integer, BitmapLoader> bitmaps;
    /**
     * scroll is the vertical offset added to every part's position, so it goes negative as the
     * strip moves up. maxScrollY bounds -scroll during a fling. dh is the drawn height of one
     * part.
     */
    private int height, maxScrollY, scroll, dh;
    /**
     * The processor is an AsyncTask, which can be executed only once, so these flags start it on
     * the first draw only.
     */
    private boolean loaded = false, loading = false;
    private LoadingListener listener;
    private Paint paint;
    private Scroller scroller;
    private int oldScroll = 0;
    private int imageH = 0;
    /**
     * Set once the last part's height has been applied to maxScrollY.
     */
    private boolean lazyH = false;
    private final OnOneTaskDone taskListener = new OnOneTaskDone() {
        @Override
        public void onDone(List<ProcessorResult> result) {

            loaded = true;
            loading = false;
            postInvalidate();

            if( listener != null ) {

                // onDone runs on the processor thread, so the loaded callback is posted to the UI
                // thread.
                post( new Runnable() {

                    @Override
                    public void run() {

                        listener.loaded();
                    }
                });
            }
        }

        // Synchronized with drawing, so a bitmap that a put evicts and recycles on the processor's
        // thread is never drawn.
        @Override
        public synchronized void onPartDone(final ProcessorResult result) {

            try {
                LinkedList<String> results = new LinkedList<String>(result.partPath);

                // partPath grows by one per call, so the newest path sits at index count - 1.
                int index = results.size() - 1;
                String path = results.getLast();

                paths.put(index, path);
                // Only part 0 is decoded here; later parts start empty and are decoded during
                // drawing through refresh.
                bitmaps.put(index, new BitmapLoader( index == 0 ? decodePart(path) : null));

                imageH = result.outHeight;
                // The scroll range is the total strip height less one view height: 10 parts of 480
                // give 4800 - 480*4 = 2880.
                maxScrollY = results.size() * result.outHeight - result.outHeight * DIVIDER;

                postInvalidate();

            } catch (IOException e) {
            }
        }
    };

    public ScrolledImage(Context context) {

        super(context);
        processor = new ImageProcessor( taskListener );
        settings = new ProcessorSettings();
        paths = new SparseArray<String>();

        initialize();
    }

    public ScrolledImage(Context context, AttributeSet attrs) {

        super(context, attrs);
        processor = new ImageProcessor( taskListener );
        settings = new ProcessorSettings();
        paths = new SparseArray<String>();

        initialize();
    }

    @TargetApi(11)
    public ScrolledImage(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        processor = new ImageProcessor( taskListener );
        settings = new ProcessorSettings();
        paths = new SparseArray<String>();

        initialize();
    }

    public void setOnLoadedListener( LoadingListener listener ) {

        this.listener = listener;
    }

    private void initialize() {

        setWillNotDraw(false);

        scroller = new Scroller(getContext());
        scroller.extendDuration(1000);

        setOnTouchListener(new SwipeGestureDetector(getContext()));
        settings.set( getContext(), "image.jpg", null );

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // The loader returns an empty entry for indexes beyond the known paths, so drawing ahead
        // of the cut does not fail.
        bitmaps = CacheBuilder.newBuilder().maximumSize(CACHED)
                .removalListener(new RemovalListener<Integer, BitmapLoader>() {

                    @Override
                    public void onRemoval(RemovalNotification<Integer, BitmapLoader> removalNotification) {

                        BitmapLoader b = removalNotification.getValue();
                        if( b != null && b.bitmap != null ) {

                            b.bitmap.recycle();
                            b.bitmap = null;
                        }
                    }
                })
                .build(new CacheLoader<Integer, BitmapLoader>() {

                    @Override
                    public BitmapLoader load(Integer integer) throws Exception {

                        return integer < paths.size() ? new BitmapLoader(decodePart(paths.get(integer))) : new BitmapLoader(null);
                    }
                });

    }

    /**
     * Decodes the part file at path and closes its stream.
     */
    private static Bitmap decodePart(String path) throws IOException {

        FileInputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        synchronized (taskListener) { onCanvas(canvas); }
    }

    private void onCanvas(Canvas canvas) {

        height = canvas.getHeight();

        if (!loading && !loaded) {

            loading = true;
            // Lets a fling reach one view height until the parts report the real range.
            maxScrollY = height;

            settings.outWidth = canvas.getWidth();
            settings.outHeight = height / DIVIDER;

            processor.execute(settings);
        }

        if (bitmaps.size() > 0) {

            if (scroller.computeScrollOffset()) {

                oldScroll = scroll;
                scroll = -scroller.getCurrY();

                postInvalidate();
            }

            // Index of the part at the top edge: scroll -1000 with height 1920 gives 1000/1920*4 =
            // 2.
            int part, firstVisible = (int) (((float) -scroll) / height * DIVIDER );
            firstVisible = firstVisible < 0 ? 0 : firstVisible;

            boolean atTop = firstVisible == 0;
            boolean forward;

            // Backward is chosen only when the strip moved down since the last change and the top
            // part is not part 0.
            if( !(scroll - oldScroll > 0 && firstVisible > 0) ) {
                forward = true;
            }
            else {
                forward = false;
            }

            int lastPart = paths.size() - 1;

            for( int i = 0;  i < LOOP; i++) {

                if( forward ) {

                    if( atTop ) {
                        part = firstVisible + i;
                    }
                    else {

                        // One part above the top one is included, so a part still partly visible
                        // above the edge is drawn.
                        part = firstVisible + i - 1;
                    }
                }
                else {

                    // The backward order runs down from firstVisible + 5. With firstVisible 2 it
                    // visits 7, 6, ... 0, and the break below stops at 0.
                    part = firstVisible + DIVIDER - i + 1;
                    part = part < 0 ? 0 : part;
                }

                try {

                    BitmapLoader b = bitmaps.get(part);

                    if (b != null) {

                        if (b.bitmap == null) {

                            // b is still the empty loader, so the bitmap decoded by the refresh is
                            // drawn on a later frame.
                            bitmaps.refresh(part);
                        }

                        if (b.bitmap != null && i < PRERENDER) {

                            if (dh == 0) {

                                // dh is measured once, from the first decoded bitmap drawn, and is
                                // used for all offsets.
                                dh = b.bitmap.getHeight();
                            }

                            // The last part may be shorter, so maxScrollY is reduced once by the
                            // difference.
                            if (lastPart == part && loaded && !lazyH) {

                                int h = b.bitmap.getHeight();

                                if (h != 0) {

                                    maxScrollY -= imageH - h;
                                }
                                lazyH = true;
                            }

                            // Parts are stacked by index, each dh pixels below the previous one.
                            int offset = part * dh;
                            canvas.drawBitmap(b.bitmap, 0, scroll + offset, paint);
                        }
                    }
                }
                catch (ExecutionException e) {
                }

                if( part == 0 && !forward ) break;
            }
        }
    }

    private class SwipeGestureDetector implements OnTouchListener {

        private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                oldScroll = scroll;
                scroll -= distanceY;
                postInvalidate();

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // The Scroller works in -scroll coordinates, limited to 0..maxScrollY, which
                // onCanvas turns back with scroll = -currY.
                scroller.fling(0, -scroll, -(int) velocityX, -(int) velocityY, 0, 0, 0, maxScrollY);
                postInvalidate();

                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                // A touch stops a running fling, and returning true keeps the detector receiving
                // the rest of the gesture.
                if (!scroller.isFinished()) {

                    scroller.forceFinished(true);
                }

                return true;
            }
        }

        private final GestureDetector detector;

        public SwipeGestureDetector(Context context) {

            detector = new GestureDetector(context, new SwipeListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return detector.onTouchEvent(event);
        }
    }

    /**
     * Mutable holder, so the cache can keep an entry whose bitmap is absent or has been recycled.
     */
    private class BitmapLoader {

        public Bitmap bitmap;

        public BitmapLoader( Bitmap bitmap ) {

            this.bitmap = bitmap;
        }
    }
}
