/*
 * Runs the same tests against two playlist manager services, once per parameter. The constructor
 * picks the manager class and action prefix, and the helpers route to that manager's differently
 * named static accessors. Each test sets the manager's static current playlist, starts the service
 * with an action intent, and checks the action and STATUS extra of the broadcast that answers it.
 * All broadcasts in a test land in one shared list, so run finds its answer by the list's size
 * before sending. setUp and tearDown clear the current playlist so that no test sees another's
 * state.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of both playlist managers, run by its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Both managers are addressed with these same extra keys, while actions and broadcasts are
     * built from the per-manager prefix.
     */
    private static final String EXTRA = "com.rennotia.djopusviral.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each array becomes one constructor call, and the string also names the run through the
        // {0} pattern.
        return Arrays.asList(new Object[] {"1599968810"}, new Object[] {"1599968814"});
    }

    private final boolean first;
    private final Class<? extends Service> manager;
    private final String prefix;
    private Host host;
    private List<Intent> heard;

    public PlaylistManagerTest(String which) {
        // Every later choice between the two managers branches on this flag.
        first = which.equals("1599968810");
        manager = first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.class : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.class;
        // The two managers expose their prefix through differently named getters. "action." or
        // "broadcast." is appended to it to form intent actions.
        prefix = first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.getActionPrefix() : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getPackagePrefix();
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // These five actions are every broadcast the tests expect. The returned list grows as they
        // arrive, which run and the waits in the tests rely on.
        heard = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The current playlist is static, so it outlives a test unless it is cleared.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        host.shutdown();
        setCurrent(null);
    }

    /**
     * Hides the differently named static setters and getters of the two managers.
     */
    private void setCurrent(Playlist playlist) {
        if (first) {
            Audioplayer_1599968810_3c041d5926_PlaylistManager.setPlaylist(playlist);
        } else {
            Audioplayer_1599968814_58c4bb4df3_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.getPlaylist() : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.getStatus(host.app) : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.getStatus(host.app);
    }

    /** The metadata this manager keeps when expanding, and a track. */
    private Playlist master() {
        // The extra fields differ because each manager keeps its own set. describe still compares
        // all nine, so fields left unset must match too.
        Playlist playlist = new Playlist("mix", "Friday Mix");
        playlist.description = "for the weekend";
        if (first) {
            playlist.category = "dance";
            playlist.owner = "dj";
            playlist.options = "shuffle";
        } else {
            playlist.author = "dj";
            playlist.artwork = "cover.png";
            playlist.genre = "house";
        }
        playlist.tracks.add(new AudioItem("http://localhost/a.wav", "A", "first track", "audio/wav"));
        return playlist;
    }

    /**
     * Nine metadata fields come first, then four per track in order, so subList(0, 9) is the
     * metadata alone. For example, master() gives 9 + 4 = 13 entries.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> fields = new ArrayList<>(Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.category,
                playlist.owner, playlist.options, playlist.author, playlist.artwork, playlist.genre));
        for (AudioItem item : playlist.tracks) {
            fields.addAll(Arrays.asList(item.path, item.title, item.description, item.type));
        }
        return fields;
    }

    /** Sends the intent and waits for the manager's next broadcast, which it returns. */
    private Intent run(String action, Intent extras) {
        // Recording the size first makes heard.get(before) the first broadcast after this intent,
        // even with older broadcasts still in the list.
        int before = heard.size();
        host.app.startService(new Intent(prefix + "action." + action, null, host.app, manager).putExtras(extras));
        // Returns once at least one new broadcast is recorded. Any later broadcast from the same
        // job stays in heard for the tests to inspect.
        host.await(action, () -> heard.size() > before);
        return heard.get(before);
    }

    private static Intent named(String filename) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void savedPlaylistLoadsBackWholeUntilItIsStale() {
        Playlist playlist = master();
        setCurrent(playlist);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run("SAVE", named("list")).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing it means current() below can only hold what LOAD produced, not the object that
        // was saved.
        setCurrent(null);
        Intent loaded = run("LOAD", named("list"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(playlist), describe(current()));
        assertEquals(PlaylistStatus.FRESH, status());

        // The pause lets the file age past the 5 ms limit passed next, so the same file is refused
        // as STALE.
        Host.sleep();
        Intent stale = run("LOAD", named("list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() {
        // With no current playlist, both SAVE and EXPAND fail.
        assertEquals("ERROR_SAVING", run("SAVE", named("list")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", run("EXPAND", named("list")).getStringExtra(EXTRA + "STATUS"));
        setCurrent(master());
        // Even with a playlist set, an empty file name makes saving fail.
        assertEquals("ERROR_SAVING", run("SAVE", named("")).getStringExtra(EXTRA + "STATUS"));
        Intent notFound = run("LOAD", named("absent"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notFound.getAction());
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
        // A missing file is reported as NOT_LOADED with NOT_FOUND, but an empty name goes out as
        // ERROR with ERROR_LOADING.
        Intent noName = run("LOAD", named(""));
        assertEquals(prefix + "broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsAsErrorLoading() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any file of that name, so LOAD reads only
        // this text.
        try (FileOutputStream out = host.app.openFileOutput("list", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent notLoaded = run("LOAD", named("list"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // After the failed load, none of the busy queries report work still in progress.
        assertFalse(first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.isLoadingOrExpanding(host.app)
                : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.isExpanding(host.app)
                : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.isExpanding(host.app));
        assertFalse(first ? Audioplayer_1599968810_3c041d5926_PlaylistManager.isSavingOrExpanding(host.app)
                : Audioplayer_1599968814_58c4bb4df3_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void expandReplacesTheTracksKeepsTheMetadataAndSaves() {
        Playlist playlist = master();
        setCurrent(playlist);
        // Four parallel arrays give each new track's path, title, description and type.
        // SAVE_AFTER_EXPANDING makes a save follow the EXPANDED broadcast.
        Intent expand = named("list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", run("EXPAND", expand).getAction());
        // The save answers after EXPANDED, which run already took, so the test waits for it
        // anywhere in heard.
        host.await("saved", () -> Host.has(heard, prefix + "broadcast.PLAYLIST_SAVED"));

        Playlist expanded = current();
        // Only the metadata must survive, because the single track from master() is replaced by
        // three built from the arrays.
        assertEquals(describe(playlist).subList(0, 9), describe(expanded).subList(0, 9));
        assertEquals(3, expanded.tracks.size());
        assertEquals("High Tone", expanded.tracks.get(1).title);
        assertEquals(host.app.getResources().getStringArray(R.array.track_files)[1], expanded.tracks.get(1).path);
        assertEquals(PlaylistStatus.SAVED, status());
        // Reloading from the file shows that the automatic save stored the expanded playlist.
        setCurrent(null);
        run("LOAD", named("list"));
        assertEquals(describe(expanded), describe(current()));
    }

    @Test
    public void cancelStopsTheJobsBehindIt() {
        setCurrent(master());
        run("SAVE", named("list"));
        setCurrent(null);
        // Nothing waits on CANCEL itself. The next broadcast taken is the load's, which the cancel
        // turns into CANCELLED_LOADING, leaving no playlist set.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        Intent cancelled = run("LOAD", named("list"));
        assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        setCurrent(master());
        // Counting from here checks that the expansion and the load behind it each answer exactly
        // once.
        int before = heard.size();
        assertEquals("CANCELLED_EXPANDING", run("EXPAND", named("list")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A job queued behind the expansion answers only once the expansion has ended.
        assertEquals("CANCELLED_LOADING", run("LOAD", named("list")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(before + 2, heard.size());
    }
}
