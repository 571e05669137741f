package com.selratia.abdellah_mani3;

/**
 * Listener class for the results of an HttpMetadataTask.
 */
final class TrackMetadataListener
        implements HttpMetadataTask.ResultListener {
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
    TrackMetadataListener(Audio556421 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handles result.
     * 
     * @param result  Result.
     */
    @Override
    public final void onResult(ShoutcastInfo result) {
        // Pass the result to the activity
        this.audio.onTrackMetadataSuccess(item, result);
    }

    /**
     * Handles error. Keeps the HTML for error codes -3 and -1.
     */
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML; other error codes are dropped without any effect.
        if (code == -3
         || code == -1)
            audio.lastHtml = html;
    }
}
