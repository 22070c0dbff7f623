// Stand-in for the Facebook mediation adapter of Google Mobile Ads: only the adapter class and its extras builder.
package com.google.ads.mediation.facebook;

import android.os.Bundle;

public class FacebookAdapter {
    public static class FacebookExtrasBundleBuilder {
        /** Ignored. */
        public FacebookExtrasBundleBuilder setNativeAdChoicesIconExpandable(boolean expandable) {
            return this;
        }

        public Bundle build() {
            // The real builder stores the expandable flag in the returned bundle; this one always
            // returns an empty bundle.
            return new Bundle();
        }
    }
}
