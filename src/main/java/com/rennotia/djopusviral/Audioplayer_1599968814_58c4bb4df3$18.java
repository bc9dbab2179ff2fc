package com.rennotia.djopusviral;

/**
 * Shows dialog 2 with title and path only, without track info. Here access$5500 runs before the
 * fields are filled, not after.
 */
final class Audioplayer_1599968814_58c4bb4df3$18 implements Runnable {
  final Audioplayer_1599968814_58c4bb4df3 activity;
  final AudioItem item;

  Audioplayer_1599968814_58c4bb4df3$18(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1599968814_58c4bb4df3.access$5300(activity);
    Audioplayer_1599968814_58c4bb4df3.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoPath = item.path;
    Audioplayer_1599968814_58c4bb4df3.access$5100(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
