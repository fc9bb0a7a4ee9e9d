package com.obvavik.animalbirdsounds;

import android.widget.Toast;

final class Audioplayer_1591912331_8bf86e1877$19 implements Runnable {
  final Audioplayer_1591912331_8bf86e1877 player;

  Audioplayer_1591912331_8bf86e1877$19(Audioplayer_1591912331_8bf86e1877 player) {
    this.player = player;
  }
  
  @Override
  public final void run() {
    this.player.removeDialog(3);
    // The 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
