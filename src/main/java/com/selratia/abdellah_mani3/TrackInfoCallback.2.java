package com.selratia.abdellah_mani3;

/**
 * Callback that displays the track info once it has been retrieved.
 */
final class TrackInfoCallback
        implements InfoCallback {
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
    TrackInfoCallback(Audio556421 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handles result.
     *
     * @param result  Result.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Remove track info dialog
        audio.removeDialog(3);

        // Locks are released before the fields change and reacquired just before the dialog is
        // shown.
        audio.releaseLocks();

        // Display actual track info
        audio.trackTitle = item.title;
        // Without a result the fields are set to empty strings, not null, so prepareTrackInfo
        // never receives null for artist, album or year.
        if (result != null) {
            audio.trackArtist = result.artist;
            audio.trackAlbum = result.album;
            audio.trackYear = result.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        // Shoutcast is empty
        audio.trackShoutcast = "";

        // Item's description
        audio.trackDescription = item.description;

        // Constructed song info
        audio.prepareTrackInfo();

        // Display song info
        audio.showingTrackInfo = true;
        audio.acquireLocks();
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        audio.showDialog(2);
    }
}
