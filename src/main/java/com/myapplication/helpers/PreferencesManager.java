/*
 * Singleton that keeps the application context and opens the app's private preferences file, by a
 * fixed name, on each getPref call.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the app's own SharedPreferences.
 */
public class PreferencesManager {

    private static PreferencesManager instance;
    private final Context context;

    private PreferencesManager(Context context) {
        this.context = context;
    }

    public static synchronized PreferencesManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Rebuilt whenever the stored application context differs from the caller's, so it never
        // keeps the context of an earlier application object.
        if (instance == null || instance.context != appContext) {
            instance = new PreferencesManager(appContext);
        }
        return instance;
    }

    public SharedPreferences getPref() {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }
}
