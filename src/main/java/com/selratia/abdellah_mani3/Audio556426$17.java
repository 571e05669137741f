package com.selratia.abdellah_mani3;

final class Audio556426$17
  implements InfoCallback
{
  final Audio556426 this$0;
  final AudioItem val$item;

  Audio556426$17(Audio556426 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Runs when a track-info lookup returns. It closes dialog 3 and fills the track-info fields
   * before showing dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio556426.access$4500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result leaves artist, album and year as empty strings, never null.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, because this path has no stream information.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio556426.access$4300(this.this$0);
    // Set before dialog 2 is shown so the dialog sees that track info is being displayed.
    this.this$0.showingTrackInfo = true;
    Audio556426.access$4700(this.this$0);
    this.this$0.showDialog(2);
  }
}
