// Stand-in for the Facebook mediation adapter of Google Mobile Ads: only the adapter class and its extras builder.
package com.google.ads.mediation.facebook;

import android.os.Bundle;

public class FacebookAdapter {
    /** FacebookExtrasBundleBuilder. */
    public static class d {
        /** setNativeAdChoicesIconExpandable: ignored. */
        public d a(boolean expandable) {
            return this;
        }

        /** build. */
        public Bundle a() {
            return new Bundle();
        }
    }
}
