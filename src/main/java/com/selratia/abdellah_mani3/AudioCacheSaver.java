package com.selratia.abdellah_mani3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to that file in the app's
 * files folder, then reports SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // startForeground comes first in every request, before any writing; on Android 8 and later
        // the audio_cache channel must already exist.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.saving_audio_cache)).build());
        String fileName = request.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "SAVED";
        try
        {
            // A missing map takes the IOException path, so it reports ERROR and no file is
            // written.
            if (map == null)
            {
                throw new IOException("no map for " + fileName);
            }
            map.save(getFileStreamPath(fileName));
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The reply carries the request's extras, FILENAME among them, with the result as the
        // action's last segment.
        Intent reply = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
