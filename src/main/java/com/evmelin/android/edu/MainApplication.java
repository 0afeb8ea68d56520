package com.evmelin.android.edu;

import android.app.Application;
import android.util.Log;

import com.evmelin.android.edu.push.Push;

/**
 * Main Application class
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        Log.d(Config.APP_LOG_TAG, "MainApplication onCreate");
        // Push is initialized once per process here, before any activity; MainActivity also
        // initializes it again.
        super.onCreate();

        // Config first, so its static settings are in place before Push reads them
        Config.getInstance(getApplicationContext());
        // Initialize Push
        Push.init(getApplicationContext());
    }

    @Override
    public void onTerminate()
    {
        Log.d(Config.APP_LOG_TAG, "MainApplication onTerminate");
        super.onTerminate();
    }
}
