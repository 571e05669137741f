package com.selratia.abdellah_mani3;

final class TrackInfoCallback implements TrackInfoListener {
	private final Audio556423 audio556423;
	private final AudioItem item;

	TrackInfoCallback(Audio556423 Audio556423, AudioItem item) {
		this.audio556423 = Audio556423;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and shows dialog 2 at the end; the fields are filled first so dialog 2
		// is built from them.
		audio556423.removeDialog(3);
		audio556423.cancelSimpleProgressWatchdog();
		audio556423.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio556423.trackInfoArtist = trackInfo.artist;
			audio556423.trackInfoAlbum = trackInfo.album;
			audio556423.trackInfoYear = trackInfo.year;
		} else {
			audio556423.trackInfoArtist = "";
			audio556423.trackInfoAlbum = "";
			audio556423.trackInfoYear = "";
		}
		audio556423.trackInfoShoutcast = "";
		audio556423.trackInfoDescription = item.description;
		audio556423.doGetTrackInfo();
		audio556423.showingTrackInfo = true;
		audio556423.setTimeout();
		audio556423.showDialog(2);
	}
}
