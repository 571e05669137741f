package com.selratia.abdellah_mani3;

final class Audio556422$17 implements InfoCallback {
    final Audio556422 this$0;
    final AudioItem val$item;

    Audio556422$17(Audio556422 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
        // with empty artist, album and year.
        this$0.removeDialog(3);
        Audio556422.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings, not null, so the dialog fields always hold text.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio556422.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio556422.access$4700(this$0);
        this$0.showDialog(2);
    }
}
