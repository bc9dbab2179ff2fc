/*
 * Exercises AudioCacheService through Host, driving it both by direct calls and by start intents
 * built with command(), then waiting on the local broadcasts collected in heard. count() tallies
 * those broadcasts by action and, optionally, by the FILENAME extra, and every wait is phrased as
 * an exact tally. switchAndAdd depends on a switch to a cache with no saved file producing exactly
 * one ERROR broadcast before the entry is added. Saved files are checked by reading them back with
 * AudioCacheLoader. tearDown clears the named registrations so one test's caches don't leak into
 * the next.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every recorded action; setUp appends SAVED, LOADED, ERROR, DOWNLOADED and DELETED
     * to it.
     */
    private static final String BROADCAST = "com.rennotia.djopusviral.AudioCache.broadcast.";
    private static final String KEY = "http://localhost/first.wav";
    private static final String OTHER_KEY = "http://localhost/second.wav";

    private Host host;
    private AudioCacheService service;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The Host constructor already created this service for binding, so this returns that same
        // instance.
        service = host.service(AudioCacheService.class);
        // Recording starts here, so every count covers only broadcasts sent after setUp.
        heard = host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED");
    }

    @After
    public void tearDown() {
        host.shutdown();
        for (String name : new String[] {"first", "second", "old"}) {
            // Registering null for each name used by these tests keeps a cache from this test from
            // being found by the next one.
            AudioCacheService.registerCache(name, null);
        }
    }

    private Intent command(String action) {
        // An explicit intent aimed at AudioCacheService whose action is the prefix plus the given
        // name; nothing handles it until the host pumps.
        return new Intent("com.rennotia.djopusviral.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private int count(String action, String filename) {
        int count = 0;
        // heard is a synchronized list filled by the receiver, so iterating it needs the list's
        // own lock.
        synchronized (heard) {
            for (Intent intent : heard) {
                // A null filename counts every broadcast of the action; otherwise only matching
                // FILENAME extras count, so count("SAVED", "first") ignores saves of "second".
                count += (intent.getAction().equals(BROADCAST + action)
                        && (filename == null || filename.equals(intent.getStringExtra("com.rennotia.djopusviral.extra.FILENAME"))) ? 1 : 0);
            }
        }
        return count;
    }

    /** Switches to a cache that has no file yet and gives it a cached entry. */
    private void switchAndAdd(String name, String key) {
        // Taken before the switch, so the wait below looks for one new error and not one seen
        // earlier.
        int errors = count("ERROR", null);
        service.switchToCache(name);
        // Waiting for that error means the switch has been handled before the entry is added to
        // the now current cache.
        host.await("no file for " + name, () -> count("ERROR", null) == errors + 1);
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
    }

    private void awaitSaved(String name, int times) {
        // The count must equal times exactly, so a later save of the same name makes an earlier
        // expected count fail.
        host.await(name + " saved", () -> count("SAVED", name) == times);
    }

    @Test
    public void saveCacheWritesTheCurrentCacheOnlyAfterAChange() throws Exception {
        // An entry of the cache that has no name yet is taken into the first named one.
        service.setItemFlag(OTHER_KEY, true);
        switchAndAdd("first", KEY);
        // The entry just added is a change, so this first conditional save goes through.
        host.app.startService(command("SAVE_CACHE").putExtra("com.rennotia.djopusviral.extra.ONLY_IF_CHANGED", true));
        awaitSaved("first", 1);
        assertTrue(AudioCacheLoader.load(host.app, "first").isCached(KEY));
        assertTrue(AudioCacheLoader.load(host.app, "first").isCached(OTHER_KEY));

        // Nothing changed since the last save, and the saver count staying at 1 shows no
        // AudioCacheSaver start was delivered.
        host.app.startService(command("SAVE_CACHE").putExtra("com.rennotia.djopusviral.extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(1, host.delivered(AudioCacheSaver.class, null));
    }

    @Test
    public void aSavedCacheIsReadBackInANewProcessAndReloadedFromItsFile() throws Exception {
        switchAndAdd("first", KEY);
        host.app.startService(command("SAVE_CACHE"));
        awaitSaved("first", 1);

        // Destroying the services and clearing the registration drops the in-memory copy, so the
        // new Host's switch has to read the file, which gives the first LOADED.
        host.shutdown();
        AudioCacheService.registerCache("first", null);
        host = new Host();
        service = host.service(AudioCacheService.class);
        service.switchToCache("first");
        host.await("loaded", () -> count("LOADED", "first") == 1);
        assertTrue(service.isCached(KEY));

        // Clearing the flag in memory and then reloading makes isCached true again only through
        // the file.
        service.setItemFlag(KEY, false);
        host.app.startService(command("LOAD_CACHE"));
        host.await("reloaded", () -> count("LOADED", "first") == 2);
        assertTrue(service.isCached(KEY));
    }

    @Test
    public void switchingCachesSavesTheOldOneAndAdoptsTheNewOneAndBack() throws Exception {
        switchAndAdd("second", OTHER_KEY);
        // Leaving "second" for "first" saves "second" once.
        switchAndAdd("first", KEY);
        awaitSaved("second", 1);
        // Unregistering "second" makes the next switch to it load from its file; "first" stays
        // registered, so switching back to it is checked at once, with no wait for a load.
        AudioCacheService.registerCache("second", null);

        service.switchToCache("second");
        host.await("second loaded", () -> count("LOADED", "second") == 1);
        awaitSaved("first", 1);
        assertTrue(service.containsItem(OTHER_KEY));
        assertFalse(service.containsItem(KEY));
        assertTrue(AudioCacheLoader.load(host.app, "first").isCached(KEY));

        service.switchToCache("first");
        assertTrue(service.containsItem(KEY));
        assertFalse(service.containsItem(OTHER_KEY));
        // Leaving "second" a second time saves it again, raising its count to 2.
        awaitSaved("second", 2);
    }

    @Test
    public void mergeAndDeleteCacheTakesInASavedCacheOnce() {
        switchAndAdd("old", OTHER_KEY);
        switchAndAdd("first", KEY);
        awaitSaved("old", 1);

        service.mergeAndDeleteCache("old");
        // A merge loads "old" once and then removes its file; both must hold before the entries
        // are checked.
        host.await("merged and deleted", () -> count("LOADED", "old") == 1 && !host.app.getFileStreamPath("old").exists());
        assertTrue(service.isCached(OTHER_KEY));
        assertTrue(service.isCached(KEY));
        assertNull(AudioCacheService.findCache("old"));

        // With the registration and the file both gone, a second merge must deliver no further
        // AudioCacheLoader start.
        int loads = host.delivered(AudioCacheLoader.class, null);
        service.mergeAndDeleteCache("old");
        host.pump();
        assertEquals(loads, host.delivered(AudioCacheLoader.class, null));
    }

    @Test
    public void downloadThatLandsAfterASwitchUpdatesTheCacheItWasStartedFor() throws Exception {
        String track = host.app.getResources().getStringArray(R.array.track_files)[2];
        switchAndAdd("first", KEY);
        // The download starts while "first" is current and finishes after the switch to "second".
        assertTrue(service.downloadFile(track));
        switchAndAdd("second", OTHER_KEY);

        host.await("downloaded", () -> count("DOWNLOADED", null) == 1);
        // The result goes to the cache that started it, both in memory and in its saved file, and
        // not to the current one.
        assertTrue(AudioCacheService.findCache("first").isCached(track));
        assertTrue(AudioCacheLoader.load(host.app, "first").isCached(track));
        assertFalse(service.containsItem(track));
    }

    @Test
    public void anEntryPastTheCapacityTakesTheEldestFileAway() {
        String track = host.app.getResources().getStringArray(R.array.track_files)[2];
        service.downloadFile(track);
        host.await("downloaded", () -> count("DOWNLOADED", null) == 1);
        String path = service.getItemPath(track);
        // After the download there are getDefaultCacheSize() further READY entries, so the cache
        // is one over capacity and the eldest entry, the downloaded track, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(KEY + i, CacheItem.Status.READY);
        }
        host.pump();
        assertEquals(1, count("DELETED", null));
        // The DELETED broadcast is the last one heard, and its TO_PATH extra holds the evicted
        // file's path.
        assertEquals(path, heard.get(heard.size() - 1).getStringExtra("com.rennotia.djopusviral.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(track));
    }
}
