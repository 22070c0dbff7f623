// Stand-in for Google Mobile Ads' VideoOptions (scrambled k): holds nothing.
package com.google.android.gms.ads;

public class k {
    /** VideoOptions.Builder. */
    public static class a_2 {
        /** setStartMuted. */
        public a_2 a(boolean startMuted) {
            return this;
        }

        /** build. */
        public k a() {
            return new k();
        }
    }
}
