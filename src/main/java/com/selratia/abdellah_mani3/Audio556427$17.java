package com.selratia.abdellah_mani3;

/**
 * Fills the track-info fields from a loaded TrackInfo and shows dialog 2 in place of dialog 3.
 */
final class Audio556427$17 implements InfoCallback {
	final Audio556427 outer;
	final AudioItem item;

	Audio556427$17(Audio556427 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio556427.access$4500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with title and description but empty artist,
		// album and year.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio556427.access$4300(this.outer);
		// Set before showDialog so the dialog build sees that track info is showing.
		this.outer.showingTrackInfo = true;
		Audio556427.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
