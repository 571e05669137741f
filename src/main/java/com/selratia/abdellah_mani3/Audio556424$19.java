package com.selratia.abdellah_mani3;

import android.widget.Toast;

final class Audio556424$19
  implements Runnable
{
  final Audio556424 activity;

  Audio556424$19(Audio556424 paramAudio556424)
  {
    this.activity = paramAudio556424; } 
  @Override
  public final void run() { this.activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay on screen
    // behind the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
