package com.selratia.abdellah_mani3;

import android.widget.Toast;

/**
 * Runnable that tells the user that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable
        implements Runnable {
    // Attributes
    /**
     * Owning activity.
     */
    final Audio556421 audio;

    // Methods
    /**
     * Constructor
     */
    TrackInfoErrorRunnable(Audio556421 audio) {
        // Holds only the activity; it is needed both for removing the dialog and as the context
        // for the toast.
        this.audio = audio;
    }

    /**
     * Removes the metadata dialog and shows an error message.
     */
    @Override
    public final void run() {
        // Remove metadata dialog
        audio.removeDialog(3);

        // Display message to user
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
