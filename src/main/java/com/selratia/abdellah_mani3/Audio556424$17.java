package com.selratia.abdellah_mani3;

final class Audio556424$17
  implements InfoCallback
{
  final Audio556424 activity; final AudioItem item;

  Audio556424$17(Audio556424 paramAudio556424, AudioItem paramAudioItem)
  {
    this.activity = paramAudio556424; this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Closes dialog 3 before showing dialog 2 with the new details.
    this.activity.removeDialog(3);
    Audio556424.access$4500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio556424.access$4300(this.activity);
    this.activity.showingTrackInfo = true;
    Audio556424.access$4700(this.activity);
    this.activity.showDialog(2);
  }
}
