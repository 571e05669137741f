package com.selratia.abdellah_mani3;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	
	final AudioActivity audio;
	
	ShowTrackInfoRunnable(AudioActivity audio, AudioItem item) { 
		this.audio = audio;
		this.item = item; 
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Prepared before the fields are set, unlike TrackInfoCallback; refreshTrackInfoViews
		// below then fills in the views.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
