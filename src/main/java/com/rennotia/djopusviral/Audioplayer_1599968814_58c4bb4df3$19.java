package com.rennotia.djopusviral;

import android.widget.Toast;

final class Audioplayer_1599968814_58c4bb4df3$19 implements Runnable {
  final Audioplayer_1599968814_58c4bb4df3 activity;

  Audioplayer_1599968814_58c4bb4df3$19(Audioplayer_1599968814_58c4bb4df3 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
