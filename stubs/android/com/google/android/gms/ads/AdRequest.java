// Stand-in for Google Mobile Ads' AdRequest: an empty request.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder() {
        }

        /** addNetworkExtrasBundle: the extras are dropped. */
        public Builder a(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
