// Stand-in for Google Mobile Ads' AdLoader (scrambled b_2): never delivers a native ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.c_2;
import com.google.android.gms.ads.formats.j;

public class b_2 {
    /** loadAd: loads nothing. */
    public void a(AdRequest request) {
    }

    /** AdLoader.Builder. */
    public static class a_2 {
        public a_2(Context context, String adUnitId) {
        }

        /** forUnifiedNativeAd. */
        public a_2 a(j.a_2 listener) {
            return this;
        }

        /** withNativeAdOptions. */
        public a_2 a(c_2 options) {
            return this;
        }

        /** withAdListener. */
        public a_2 a(AdListener listener) {
            return this;
        }

        /** build. */
        public b_2 a() {
            return new b_2();
        }
    }
}
