package com.selratia.abdellah_mani3;

import android.widget.Toast;

final class Audio556426$19
  implements Runnable
{
  final Audio556426 this$0;

  Audio556426$19(Audio556426 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and reports the failure. Duration 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
