package com.selratia.abdellah_mani3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final AudioActivity audio;
	
	TrackInfoErrorRunnable(AudioActivity audio) { this.audio = audio; }
		 
	@Override
	public final void run() {
		// Closes dialog 3 first so it does not stay up behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
