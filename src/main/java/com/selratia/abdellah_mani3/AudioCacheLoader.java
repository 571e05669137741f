package com.selratia.abdellah_mani3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder and publishes the map with
 * AudioCacheService.registerMap, then reports LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // getFileStreamPath takes a plain name directly inside the files folder and rejects one
        // containing a path separator.
        String fileName = request.getStringExtra("com.example.audioapp.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        // A missing file registers no map and reports FILE_NOT_FOUND.
        if (!file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = "ERROR";
            }
        }
        // The result becomes the action's last segment, and the request's extras are copied so
        // receivers get FILENAME and MERGE_AND_DELETE back.
        Intent reply = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
