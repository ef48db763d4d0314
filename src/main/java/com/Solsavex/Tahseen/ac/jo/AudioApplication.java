package com.Solsavex.Tahseen.ac.jo;

import android.app.Application;

/**
 * The app's start: hands {@link ConnectivityChecker} the application context.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
    }
}
