package com.selratia.abdellah_mani3;

final class TrackInfoCallback implements InfoCallback {

	private final AudioActivity audio;
	final AudioItem item;
	
	TrackInfoCallback(AudioActivity audio, AudioItem item) { 
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 opens, so only one of them is showing at a time.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with title and description filled and the other
		// fields left empty.
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
