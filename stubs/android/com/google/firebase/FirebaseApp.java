// Stand-in for Firebase's FirebaseApp: initialising connects nowhere.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    /** initializeApp. */
    public static FirebaseApp a(Context context) {
        return new FirebaseApp();
    }
}
