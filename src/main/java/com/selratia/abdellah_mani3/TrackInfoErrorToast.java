package com.selratia.abdellah_mani3;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio556425 owner;
	TrackInfoErrorToast(Audio556425 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
