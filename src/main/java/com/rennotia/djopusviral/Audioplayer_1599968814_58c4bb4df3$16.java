package com.rennotia.djopusviral;

/**
 * Load listener tied to one item. A loaded track is passed back to the activity together with that
 * item.
 */
final class Audioplayer_1599968814_58c4bb4df3$16 implements TrackLoader.LoadListener {
  final Audioplayer_1599968814_58c4bb4df3 activity;
  final AudioItem item;

  Audioplayer_1599968814_58c4bb4df3$16(Audioplayer_1599968814_58c4bb4df3 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Any other code leaves trackLoadError as it was.
   */
  @Override
  public final void onLoadError(String message, int code) {
    // Only these error codes keep their message
    if ((code == -3) || (code == -1))
      activity.trackLoadError = message;
  }
  
  @Override
  public final void onLoaded(LoadedTrack track) {
    Audioplayer_1599968814_58c4bb4df3.access$3300(activity, item, track);
  }
}
