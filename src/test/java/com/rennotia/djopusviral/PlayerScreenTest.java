/*
 * Launches Audioplayer_1599968814_58c4bb4df3 from the package's launcher intent under Host. Tests
 * check the playlist's expansion and saving, tap-to-play through AudioService with download and
 * cache reuse, the track info dialog and its toast on failure, the message for a failed download,
 * and the grid's column count. setUp clears the static current playlist and the "audio_cache"
 * registration so each launch reads from storage. Every test must call launch(), because tearDown
 * destroys the controller that launch sets.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Host host;
    private ActivityController<Audioplayer_1599968814_58c4bb4df3> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The current playlist is static; clearing it makes launch load it again instead of
        // reusing one from an earlier test.
        Audioplayer_1599968814_58c4bb4df3_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache", null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.shutdown();
    }

    /** Starts the app from its launcher intent and waits for the screen to list the tracks. */
    private Audioplayer_1599968814_58c4bb4df3 launch() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audioplayer_1599968814_58c4bb4df3.class, launcher).setup();
        list = controller.get().findViewById(R.id.track_list);
        // Tracks are listed only after service work that await pumps, so the list starts out
        // empty.
        host.await("tracks listed", () -> list.getChildCount() > 0);
        return controller.get();
    }

    private String title(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylistAndTheNextStartLoadsIt() {
        launch();
        assertEquals(3, list.getChildCount());
        assertEquals("Low Tone", title(0));
        // Waits for SAVED before destroying the activity, so the second launch finds a saved
        // playlist.
        host.await("saved", () -> Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        controller.destroy();

        // Cleared again so the second launch reads the saved playlist instead of the one still in
        // memory.
        Audioplayer_1599968814_58c4bb4df3_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals("High Tone", title(1));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getStatus(host.app));
        // ACTION_EXPAND was delivered only once across both launches, so the second start loaded
        // the saved playlist without expanding.
        assertEquals(1, host.delivered(Audioplayer_1599968814_58c4bb4df3_PlaylistManager.class,
                Audioplayer_1599968814_58c4bb4df3_PlaylistManager.ACTION_EXPAND));
    }

    @Test
    public void tappingATrackDownloadsAndPlaysItAndTheNextTapPlaysItFromTheCache() {
        Audioplayer_1599968814_58c4bb4df3 activity = launch();
        list.getChildAt(1).performClick();
        AudioService player = host.service(AudioService.class);
        host.await("playing", () -> shadowOf(player.player).getState() == ShadowMediaPlayer.State.STARTED);
        String track = activity.getResources().getStringArray(R.array.track_files)[1];
        // The data source is the cache item's path, which shows playback runs from the cached
        // file.
        assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getItemPath(track)), shadowOf(player.player).getDataSource());
        assertEquals(activity.getString(R.string.app_name), shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals("High Tone", shadowOf(player).getLastForegroundNotification().extras.getString("android.text"));
        assertEquals(1, host.delivered(FileDownloader.class, null));

        // Stopping first lets the next wait for STARTED come only from the second tap.
        player.player.stop();
        list.getChildAt(1).performClick();
        host.await("playing again", () -> shadowOf(player.player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(2, host.delivered(AudioService.class, null));
        // A second AudioService start with still just one FileDownloader start means the replay
        // used the cache.
        assertEquals(1, host.delivered(FileDownloader.class, null));
    }

    @Test
    public void trackInfoShowsTagsOfACachedTrackOnlyTitleAndPathOfAnotherAndAToastWhenReadingFails() {
        Audioplayer_1599968814_58c4bb4df3 activity = launch();
        String[] tracks = activity.getResources().getStringArray(R.array.track_files);
        // Track 2 hasn't been downloaded, so its info carries only its title and path, and the
        // artist is empty.
        list.getChildAt(2).performLongClick();
        host.await("info without tags", () -> activity.trackInfoReady);
        assertEquals("Silence", activity.infoTitle);
        assertEquals(tracks[2], activity.infoPath);
        assertEquals("", activity.infoArtist);

        list.getChildAt(0).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.await("downloaded", () -> cache.isCached(tracks[0]));
        // An extra pump runs tellStandIns for the newly downloaded file, so its tags are
        // registered before the long click reads them.
        host.pump();
        list.getChildAt(0).performLongClick();
        host.await("info with tags", () -> activity.trackInfoReady);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Low Tone", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Artist: Signal Generator\nAlbum: Test Tones\nYear: 2020"));

        // Makes the metadata retriever throw for that file, so the next info request ends in the
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getItemPath(tracks[0])), new IllegalArgumentException());
        list.getChildAt(0).performLongClick();
        host.await("toast", () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTrackWhoseDownloadFailsShowsItsMessage() throws Exception {
        Playlist playlist = new Playlist("broken", "Broken");
        // The first track's URL with "low_tone" replaced by "gone", which names nothing on the
        // server; it is saved as "playlist" before launch.
        playlist.tracks.add(new AudioItem(host.app.getResources().getStringArray(R.array.track_files)[0].replace("low_tone", "gone"),
                "Gone", "not on the server", "audio/wav"));
        new Playlist.PlaylistLoader(playlist).save(host.app, "playlist");
        launch();
        list.getChildAt(0).performClick();
        host.await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's 404 status appears in the toast shown for the failed download.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("404"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletInLandscapeTheGridTakesMoreColumns() {
        launch();
        int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);
        // Attached again, as when a screen comes back, the grid keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the list brings it back onto the screen, and the span count
        // must survive that.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void onAPhoneTheGridKeepsTheRequestedColumns() {
        launch();
        // Under default qualifiers the grid uses exactly two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
