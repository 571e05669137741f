package com.selratia.abdellah_mani3;

final class Audio556424$18
  implements Runnable
{
  final Audio556424 activity; final AudioItem item;

  Audio556424$18(Audio556424 paramAudio556424, AudioItem paramAudioItem)
  {
    this.activity = paramAudio556424; this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    // Same as a track-info result with no data: only the item's title and description are shown.
    this.activity.removeDialog(3);
    Audio556424.access$4500(this.activity);
    Audio556424.access$4700(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio556424.access$4300(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
