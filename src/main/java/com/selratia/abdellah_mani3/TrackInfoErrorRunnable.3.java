package com.selratia.abdellah_mani3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no track info fields are changed.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio556423 audio556423;

	TrackInfoErrorRunnable(Audio556423 Audio556423) {
		this.audio556423 = Audio556423;
	}

	@Override
	public final void run() {
		audio556423.removeDialog(3);
		Toast.makeText(audio556423, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
