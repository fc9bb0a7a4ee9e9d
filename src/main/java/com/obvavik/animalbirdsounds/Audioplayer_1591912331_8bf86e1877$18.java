package com.obvavik.animalbirdsounds;

final class Audioplayer_1591912331_8bf86e1877$18 implements Runnable {
  final Audioplayer_1591912331_8bf86e1877 player;
  final AudioItem item;

  Audioplayer_1591912331_8bf86e1877$18(Audioplayer_1591912331_8bf86e1877 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Fills in the same fields as the track-info callback, but leaves heading, summary and details
    // empty. Here access$5500 runs before the title is set.
    this.player.removeDialog(3);
    Audioplayer_1591912331_8bf86e1877.access$5300(this.player);
    Audioplayer_1591912331_8bf86e1877.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoHeading = "";
    this.player.infoSummary = "";
    this.player.infoDetails = "";
    this.player.infoExtra = "";
    this.player.infoSubtitle = this.item.subtitle;
    Audioplayer_1591912331_8bf86e1877.access$5100(this.player);
    // infoReady is set before showDialog(2).
    this.player.infoReady = true;
    this.player.showDialog(2);
  }
}
