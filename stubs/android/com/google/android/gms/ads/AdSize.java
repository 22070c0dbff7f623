// Stand-in for Google Mobile Ads' AdSize: the three banner sizes the app names (scrambled names).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * These carry no width or height, unlike the real AdSize constants.
     */
    public static final AdSize c = new AdSize();
    public static final AdSize e = new AdSize();
    public static final AdSize g = new AdSize();
}
