// Stand-in for OneSignal: starting it does nothing, no push messages arrive.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    /** startInit. */
    public static Builder b(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /** unsubscribeWhenNotificationsAreDisabled. */
        public Builder a(boolean value) {
            return this;
        }

        /** init. */
        public void a() {
        }
    }
}
