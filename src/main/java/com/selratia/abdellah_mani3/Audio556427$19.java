package com.selratia.abdellah_mani3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a toast that track info could not be fetched.
 */
final class Audio556427$19 implements Runnable {
	final Audio556427 outer;

	Audio556427$19(Audio556427 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
