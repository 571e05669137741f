package com.selratia.abdellah_mani3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track (a bundled asset or a file at a URL) the default ringtone, notification sound or
 * alarm: registers a file in the shared Ringtones, Notifications or Alarms folder of external
 * storage with the media store, copies the track into it and sets it as the default of that type.
 * Answers with the local broadcast RINGTONE_SET, or ERROR when the track cannot be copied or
 * registered.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.selratia.abdellah_mani3.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent must carry an AUDIO_ITEM, since item is dereferenced without a check.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        // Assets are read under the folder when one is given; folder "sounds" with uri "a.mp3"
        // opens "sounds/a.mp3".
        try(InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream())
        {
            // The track is registered only after it opens, so a track that cannot be opened adds
            // nothing to the media store.
            Uri uri = register(item, type);
            // insert gives null when the store refuses the entry, and ERROR is then broadcast.
            if(uri != null)
            {
                try(OutputStream out = getContentResolver().openOutputStream(uri))
                {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for(int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                // Reached only when the copy finished without an IOException.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch(IOException e)
        {
            // Any IOException leaves result at ERROR, and the answer is still broadcast.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Adds a sound of the type to the media store, named after the track's file, in the folder of the type. */
    private Uri register(AudioItem item, int type)
    {
        // Any type other than alarm or notification goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        // From Android 10 the media store places the file itself; before, it is given the path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else
        {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The shared folder may not exist yet.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // This is null when the extension is not known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
