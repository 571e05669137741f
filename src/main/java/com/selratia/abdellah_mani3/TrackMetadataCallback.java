package com.selratia.abdellah_mani3;

final class TrackMetadataCallback implements ShoutcastInfoTask.ResultListener {

	final AudioActivity audio;
	
	final AudioItem item;
	
	TrackMetadataCallback(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info) {
		audio.fetchTrackMetadata(item, info);		
	}
	
	@Override
	public final void onStatus(String html, int status) {
		// Only status -3 and -1 are handled, and only to keep the page text; other codes are
		// ignored.
		if(status == -3 || status == -1) {
			audio.lastHtml = html;
			return;
		}
	}
}
