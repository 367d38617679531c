/*
 * Shows the main layout with a scrolling image and a banner ad, and hides the splash view once
 * both have finished loading. Each of the two listeners sets its own flag and then calls
 * hideSplash. hideSplash hides the splash only when both flags are set, so it does not matter
 * whether the image or the ad finishes first. The image view reports through the first listener
 * and the ad callbacks report through the second. The ad view is released in onDestroy.
 */
package com.daltatra.CaloriesTimeline;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalrador.calories.R;
import com.daltatra.CaloriesTimeline.view.ScrolledImage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ScrollImageActivity12 extends Activity {

    public static final boolean TEST = false;
    /**
     * One flag per listener, indexed the same way as listeners.
     */
    private volatile boolean partsLoaded[] = new boolean[]{ false, false };
    private LoadingListener listeners[] = new LoadingListener[]{

            new LoadingListener() {
                @Override
                public void loaded() {

                    partsLoaded[0] = true;
                    hideSplash();
                }
            },
            
            new LoadingListener() {
                @Override
                public void loaded() {

                    partsLoaded[1] = true;
                    hideSplash();
                }
            }
	};
    private LinearLayout splash;
    private AdView adView;

    /**
     * Called after each flag is set: the first call finds the other flag still false and does
     * nothing, and the second call hides the splash.
     */
    private void hideSplash() {

        if( partsLoaded[0] && partsLoaded[1] ) {
            splash.setVisibility( View.GONE );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        splash = findViewById(R.id.splash);

        ScrolledImage scroller = findViewById( R.id.view );
        scroller.setOnLoadedListener(listeners[0]);

        LinearLayout banner = findViewById(R.id.banner);
        adView = new AdView(this);
        banner.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();

        // The listener is set before loadAd, so the result of this load reaches the splash logic.
        adView.setAdUnitId(getResources().getString(R.string.admob));
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(adListener);
        adView.loadAd(builder.build());
    }

    @Override
    protected void onDestroy() {

        adView.destroy();
        super.onDestroy();
    }

    private final AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {

            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            super.onAdFailedToLoad(errorCode);

            // A failed ad load also counts as done for the ad part, so the splash is still hidden
            // when no ad arrives.
            listeners[1].loaded();
        }

        @Override
        public void onAdLeftApplication() {

            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {

            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {

            super.onAdLoaded();
            listeners[1].loaded();
        }
    };

    /**
     * Returns the hex MD5 of the string's bytes in the platform default charset, or an empty
     * string if MD5 is unavailable. Each byte gives two hex digits, so 0x0A becomes "0a" through
     * the zero pad.
     */
    private static String md5( String in ) {

        MessageDigest digest;
        String result = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update( in.getBytes() );
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : digest.digest()) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                int nh = h.length();
                if (nh < 2) {
                    for (; nh > 0; nh--) {
                        hexString.append('0');
                    }
                }
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // do nothing
        }

        return result;
    }
}
