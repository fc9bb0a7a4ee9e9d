package com.obvavik.animalbirdsounds;

final class Audioplayer_1591912331_8bf86e1877$17 implements TrackInfoCallback {
  final Audioplayer_1591912331_8bf86e1877 player;
  final AudioItem item;

  Audioplayer_1591912331_8bf86e1877$17(Audioplayer_1591912331_8bf86e1877 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.player.removeDialog(3);
    Audioplayer_1591912331_8bf86e1877.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // A null info gives empty strings rather than nulls, so every info text field always holds a
    // string.
    if (info != null)
    {
      this.player.infoHeading = info.heading;
      this.player.infoSummary = info.summary;
      this.player.infoDetails = info.details;
    }
    else
    {
      this.player.infoHeading = "";
      this.player.infoSummary = "";
      this.player.infoDetails = "";
    }
    this.player.infoExtra = "";
    this.player.infoSubtitle = this.item.subtitle;
    Audioplayer_1591912331_8bf86e1877.access$5100(this.player);
    // infoReady is set before showDialog(2).
    this.player.infoReady = true;
    Audioplayer_1591912331_8bf86e1877.access$5500(this.player);
    this.player.showDialog(2);
  }
}
