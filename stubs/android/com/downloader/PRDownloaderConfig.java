// Stand-in for PRDownloaderConfig: the options are accepted and ignored.
package com.downloader;

public class PRDownloaderConfig {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The flag is dropped; in the real library it turns on the database that lets partial
         * downloads resume after the app restarts.
         */
        public Builder setDatabaseEnabled(boolean enabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig();
        }
    }
}
