// Stand-in for OneSignal: starting it does nothing, no push messages arrive.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both builder setters drop their argument, whereas OneSignal's builder stores the
         * in-focus display choice and the unsubscribe setting and applies them when init() runs.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean value) {
            return this;
        }

        public void init() {
        }
    }
}
