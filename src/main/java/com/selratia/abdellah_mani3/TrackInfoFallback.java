package com.selratia.abdellah_mani3;

final class TrackInfoFallback implements Runnable {
	final Audio556425 owner;
	final AudioItem item;
	TrackInfoFallback(Audio556425 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updateBuffering();
		// Views are refreshed before the fields are filled, the reverse of TrackInfoCallback.
		owner.updateViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
