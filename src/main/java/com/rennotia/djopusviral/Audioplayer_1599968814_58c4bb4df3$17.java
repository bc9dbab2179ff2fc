package com.rennotia.djopusviral;

/**
 * Fills the activity's info fields for one item, replacing dialog 3 with dialog 2.
 */
final class Audioplayer_1599968814_58c4bb4df3$17 implements TrackInfoListener {
  final Audioplayer_1599968814_58c4bb4df3 activity;
  final AudioItem item;

  Audioplayer_1599968814_58c4bb4df3$17(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    Audioplayer_1599968814_58c4bb4df3.access$5300(activity);
    activity.infoTitle = item.title;
    // With no info, the fields are blanked so values from an earlier track do not show.
    if (info != null) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoPath = item.path;
    Audioplayer_1599968814_58c4bb4df3.access$5100(activity);
    // Set only after every info field is assigned.
    activity.trackInfoReady = true;
    Audioplayer_1599968814_58c4bb4df3.access$5500(activity);
    activity.showDialog(2);
  }
}
