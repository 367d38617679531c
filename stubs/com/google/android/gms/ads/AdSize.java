// Stand-in for the ad service's banner sizes (the ad service is not rebuilt here): a height in dp.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Fixed at 50 dp; the real one varies with screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
