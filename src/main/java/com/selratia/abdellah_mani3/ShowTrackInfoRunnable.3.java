package com.selratia.abdellah_mani3;

/**
 * Same display as TrackInfoCallback with no track info, except that setTimeout is called before
 * the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio556423 audio556423;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio556423 Audio556423, AudioItem item) {
		this.audio556423 = Audio556423;
		this.item = item;
	}

	@Override
	public final void run() {
		audio556423.removeDialog(3);
		audio556423.cancelSimpleProgressWatchdog();
		audio556423.setTimeout();
		audio556423.trackInfoTitle = item.title;
		audio556423.trackInfoArtist = "";
		audio556423.trackInfoAlbum = "";
		audio556423.trackInfoYear = "";
		audio556423.trackInfoShoutcast = "";
		audio556423.trackInfoDescription = item.description;
		audio556423.doGetTrackInfo();
		audio556423.showingTrackInfo = true;
		audio556423.showDialog(2);
	}
}
