package com.selratia.abdellah_mani3;

final class Audio556422$18 implements Runnable {
    final Audio556422 this$0;
    final AudioItem val$item;

    Audio556422$18(Audio556422 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo. The title and description come from the item, and all
        // other fields are empty.
        this$0.removeDialog(3);
        Audio556422.access$4500(this$0);
        Audio556422.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio556422.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
