package com.selratia.abdellah_mani3;

import android.content.Context;

/** The player settings of the app; the audio screens play through the stream player. */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        // Always the stream player; the context is not read.
        return PlayerType.STREAM;
    }
}
