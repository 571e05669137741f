package com.selratia.abdellah_mani3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service; only its State here, until the service itself is written. */
public class AudioService extends Service
{
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
