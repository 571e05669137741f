package com.selratia.abdellah_mani3;

/**
 * Shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio556427$18 implements Runnable {
	final Audio556427 outer;
	final AudioItem item;

	Audio556427$18(Audio556427 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio556427.access$4500(this.outer);
		Audio556427.access$4700(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio556427.access$4300(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
