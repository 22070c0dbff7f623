// Stand-in for Firebase's FirebaseApp: initialising connects nowhere.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    /**
     * Always returns a new instance and reads no options, where Firebase keeps a single default
     * app per process.
     */
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
