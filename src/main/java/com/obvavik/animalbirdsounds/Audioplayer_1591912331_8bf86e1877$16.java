package com.obvavik.animalbirdsounds;

/**
 * Callback for one info request, bound to the player and the item it was made for.
 */
final class Audioplayer_1591912331_8bf86e1877$16 implements InfoRequest.Callback {
  final Audioplayer_1591912331_8bf86e1877 player;
  final AudioItem item;

  Audioplayer_1591912331_8bf86e1877$16(Audioplayer_1591912331_8bf86e1877 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onResponse(InfoResponse response) {
    Audioplayer_1591912331_8bf86e1877.access$3300(this.player, this.item, response);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep their message
    if ((code == -3) || (code == -1))
    {
      this.player.errorMessage = message;
    }
  }
}
