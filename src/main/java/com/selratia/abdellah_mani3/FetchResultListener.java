package com.selratia.abdellah_mani3;

final class FetchResultListener implements HttpMetadataTask.ResultListener {
	final Audio556425 owner;
	final AudioItem item;
	FetchResultListener(Audio556425 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.fetchTrackInfo(item, info);
	}
	@Override
	public final void onError(String badHtml, int error) {
		// Only error codes -3 and -1 keep the reported text
		if (error == -3 || error == -1) {
			owner.lastBadHtml = badHtml;
		}
	}
}
