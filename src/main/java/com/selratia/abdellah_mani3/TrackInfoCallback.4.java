package com.selratia.abdellah_mani3;

final class TrackInfoCallback implements InfoCallback {
	final Audio556425 owner;
	final AudioItem item;

	TrackInfoCallback(Audio556425 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Every result path, including the fallback
		// and the error toast, removes dialog 3 first.
		owner.removeDialog(3);
		owner.updateBuffering();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, because this path has no Shoutcast data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.updateViews();
		owner.showDialog(2);
	}
}
