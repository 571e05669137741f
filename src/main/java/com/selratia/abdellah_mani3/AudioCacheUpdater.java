package com.selratia.abdellah_mani3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.abdellah_mani3.CacheItem.Status;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the open one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, else the one in the file,
 * gets KEY as downloaded and kept at PATH and is written back. It reports SAVED or ERROR with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.saving_audio_cache)).build());
        String fileName = request.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.audioapp.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try
        {
            // A registered map is changed in place, so its holders see the download; otherwise the
            // file's map is used, or a new empty one if there is no file.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
            {
                // A missing file starts an empty map; save below creates the file.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // setPath runs first, so a different earlier file for the key is deleted; a map loaded
            // here has no delete listener to hear of it.
            map.setPath(key, request.getStringExtra("com.example.audioapp.extra.PATH"));
            map.setKeep(key, true);
            // Only a registered map can carry a status listener to notify.
            map.setStatus(key, Status.DOWNLOADED);
            map.save(file);
        }
        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
