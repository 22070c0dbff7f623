// Stand-in for PRDownloaderConfig (scrambled com.b.h): the options are accepted and ignored.
package com.b;

public class h {
    /** newBuilder. */
    public static Builder f() {
        return new Builder();
    }

    public static class Builder {
        /** setDatabaseEnabled. */
        public Builder a(boolean enabled) {
            return this;
        }

        /** build. */
        public h a() {
            return new h();
        }
    }
}
