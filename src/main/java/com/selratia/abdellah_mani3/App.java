/*
 * Keeps the running Application in a static field so that code with no Context can ask the
 * connectivity service whether a network is connected.
 */
package com.selratia.abdellah_mani3;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The application; it answers whether the device is online for code that has no context. */
public class App extends Application
{
    /**
     * Set in onCreate; getActiveNetwork reads it, so isOnline only works once the application has
     * been created.
     */
    static App instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    static NetworkInfo getActiveNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager)instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null, which isOnline treats as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isOnline()
    {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }
}
