package com.belvera.VideoToMp3;

import android.app.Application;
import android.content.Context;

/**
 * The application; appContext is set as it starts, for code that has no Context of its own.
 */
public class MainApp extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
