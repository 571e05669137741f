package com.selratia.abdellah_mani3;

/**
 * Runnable that displays the song info of an item without retrieved track info.
 */
final class ShowTrackInfoRunnable
        implements Runnable {
    // Attributes
    /**
     * Owning activity.
     */
    final Audio556421 audio;

    /**
     * Audio item.
     */
    final AudioItem item;

    // Methods
    /**
     * Constructor
     */
    ShowTrackInfoRunnable(Audio556421 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Displays the song info.
     */
    @Override
    public final void run() {
        // Remove metadata dialog
        audio.removeDialog(3);

        // The locks are released and reacquired at once, before the fields are set, unlike
        // TrackInfoCallback, which reacquires them just before showing the dialog.
        audio.releaseLocks();
        audio.acquireLocks();

        // Only the item's title is known
        audio.trackTitle = item.title;
        // No track info is retrieved on this path, so artist, album and year are always empty.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";

        // Shoutcast is empty
        audio.trackShoutcast = "";

        // Item's description
        audio.trackDescription = item.description;

        // Constructed song info
        audio.prepareTrackInfo();

        // Display song info
        audio.showingTrackInfo = true;
        // The dialog is shown only after prepareTrackInfo has built the text from the fields
        // above.
        audio.showDialog(2);
    }
}
