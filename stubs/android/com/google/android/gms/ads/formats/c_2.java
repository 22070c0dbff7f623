// Stand-in for Google Mobile Ads' NativeAdOptions (scrambled c_2): holds nothing.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.k;

public class c_2 {
    /** NativeAdOptions.Builder. */
    public static class a_2 {
        /** setVideoOptions. */
        public a_2 a(k videoOptions) {
            return this;
        }

        /** build. */
        public c_2 a() {
            return new c_2();
        }
    }
}
