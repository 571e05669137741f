package com.selratia.abdellah_mani3;

/**
 * Result listener for a metadata request about one AudioItem.
 */
final class Audio556426$16
  implements HttpMetadataTask.ResultListener
{
  final Audio556426 this$0;
  final AudioItem val$item;

  Audio556426$16(Audio556426 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other codes are ignored.
    int i = -3;
    if ((errorCode == i) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onResult(ResultItem resultItem)
  {
    Audio556426.access$2900(this.this$0, this.val$item, resultItem);
  }
}
