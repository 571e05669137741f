package com.selratia.abdellah_mani3;

final class Audio556424$16
  implements HttpMetadataTask.ResultListener
{
  /**
   * Captured activity and item so the callback can hand the result back to them.
   */
  final Audio556424 activity; final AudioItem item;

  Audio556424$16(Audio556424 paramAudio556424, AudioItem paramAudioItem)
  {
    this.activity = paramAudio556424; this.item = paramAudioItem;
  }
  @Override
  public final void onResult(ResultItem paramResultItem) {
    Audio556424.access$2900(this.activity, this.item, paramResultItem);
  }
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the returned text; other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
