// Stand-in for Google Mobile Ads' NativeAd (scrambled b_2) and its Image (b_3).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class b_2 {
    /** NativeAd.Image. */
    public abstract static class b_3 {
        /** getDrawable. */
        public abstract Drawable a();
    }
}
