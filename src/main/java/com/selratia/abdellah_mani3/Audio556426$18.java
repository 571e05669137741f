package com.selratia.abdellah_mani3;

final class Audio556426$18
  implements Runnable
{
  final Audio556426 this$0;
  final AudioItem val$item;

  Audio556426$18(Audio556426 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio556426.access$4500(this.this$0);
    Audio556426.access$4700(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Every looked-up field is blanked so values from an earlier item are not shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio556426.access$4300(this.this$0);
    // Set before dialog 2 is shown, as in the lookup result path.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
