package com.selratia.abdellah_mani3;

import android.widget.Toast;

final class Audio556422$19 implements Runnable {
    final Audio556422 this$0;

    Audio556422$19(Audio556422 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed first so it does not stay on screen behind the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
