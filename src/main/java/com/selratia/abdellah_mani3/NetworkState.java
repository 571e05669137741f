package com.selratia.abdellah_mani3;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is connected over Wi-Fi, where queued downloads may start. */
public class NetworkState
{
    public static boolean hasWifiAccess()
    {
        NetworkInfo network = App.getActiveNetwork();
        // No network, or a connected network that is not Wi-Fi, gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
