package com.selratia.abdellah_mani3;

/**
 * Passes a Shoutcast lookup result for one item back to the activity.
 */
final class Audio556427$16 implements ShoutcastInfoLoader.ResultListener {
	final Audio556427 outer;
	final AudioItem item;

	Audio556427$16(Audio556427 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio556427.access$2900(this.outer, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastHtml = html;
	}
}
