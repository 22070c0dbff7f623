// Stand-in for Google Mobile Ads' UnifiedNativeAd (scrambled j): no instance is ever made, since no ad loads.
package com.google.android.gms.ads.formats;

public abstract class j {
    /** getHeadline. */
    public abstract String a();

    /** getBody. */
    public abstract String c();

    /** getCallToAction. */
    public abstract String e();

    /** getIcon. */
    public abstract b_2.b_3 d();

    /** getPrice. */
    public abstract String i();

    /** getStore. */
    public abstract String h();

    /** getStarRating. */
    public abstract Double g();

    /** getAdvertiser. */
    public abstract String f();

    /** OnUnifiedNativeAdLoadedListener. */
    public interface a_2 {
        void a(j ad);
    }
}
