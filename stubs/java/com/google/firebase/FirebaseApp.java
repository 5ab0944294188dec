// Stand-in for FirebaseApp: holds the application context (set up by FirebaseAnalytics.getInstance or a test).
package com.google.firebase;

import android.content.Context;

/**
 * The real one is set up by a content provider before Application.onCreate; here
 * FirebaseAnalytics.getInstance(Context), which the app calls first, or a test calls initializeApp.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** A new application context (Robolectric makes one per test) replaces the default app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != applicationContext)
            defaultApp = new FirebaseApp(applicationContext);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process."
                    + " Make sure to call FirebaseApp.initializeApp(Context) first.");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
