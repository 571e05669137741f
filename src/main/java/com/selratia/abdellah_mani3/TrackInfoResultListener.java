package com.selratia.abdellah_mani3;

final class TrackInfoResultListener implements Scraper.ResultListener {
	private final Audio556423 audio556423;
	private final AudioItem item;

	TrackInfoResultListener(Audio556423 Audio556423, AudioItem item) {
		this.audio556423 = Audio556423;
		this.item = item;
	}

	@Override
	public final void onResult(ScrapeResult result) {
		Audio556423.scrape(this.audio556423, this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The page HTML is kept only for error codes -3 and -1; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio556423.lastHtml = html;
		}
	}
}
