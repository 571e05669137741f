package com.selratia.abdellah_mani3;

final class Audio556422$16 implements HttpMetadataTask.ResultListener {
    final Audio556422 this$0;
    final AudioItem val$item;

    Audio556422$16(Audio556422 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity. Other error codes are
        // ignored.
        if ((code == -3) || (code == -1))
            this$0.lastHtml = html;
    }

    @Override
    public final void onResult(ResultItem result) {
        Audio556422.access$2900(this$0, val$item, result);
    }
}
