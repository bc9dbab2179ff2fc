/*
 * Drives AudioCacheService through downloads that succeed, repeat, are cancelled, fail, are
 * refused offline and are deleted, checking the files, the cache state and the order of
 * broadcasts. Each test gets a fresh Host and takes the service from it. It records broadcasts by
 * action into lists and waits on conditions over those lists or over the service. tearDown shuts
 * down the host and clears the static downloads cache registration that switchToCache leaves
 * behind.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    private static final String BROADCAST = "com.rennotia.djopusviral.AudioCache.broadcast.";
    private static final String EXTRA = "com.rennotia.djopusviral.extra.";

    private Host host;
    private AudioCacheService service;
    private String[] tracks;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioCacheService.class);
        // track_files holds the URIs the tests download; indexes 0, 1 and 2 are used.
        tracks = host.app.getResources().getStringArray(R.array.track_files);
    }

    @After
    public void tearDown() {
        host.shutdown();
        // registerCache is static, so without this reset the registration would carry into the
        // next test in the same process.
        AudioCacheService.registerCache("downloads", null);
    }

    private Intent download(String track) {
        // Builds a DOWNLOAD request addressed to AudioCacheService, with the track as FROM_URI.
        return new Intent("com.rennotia.djopusviral.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", track);
    }

    @Test
    public void downloadLandsInTheCacheWithProgressAndStatusBroadcasts() {
        final List<Integer> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.rennotia.djopusviral.FileDownloader.broadcast.PROGRESS");
        // FileDownloader broadcasts carry the DEFAULT category, so the filter must list it to
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast takes a sample of the download notification's current
                // progress value.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        List<Intent> heard = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE");

        host.app.startService(download(tracks[1]));
        host.await("DOWNLOADED", () -> Host.has(heard, BROADCAST + "DOWNLOADED"));

        File file = new File(service.getItemPath(tracks[1]));
        // tracks[1] is expected to be served from high_tone.wav, so the cached copy must have the
        // same length.
        assertEquals(new File("stubs/tracks/high_tone.wav").length(), file.length());
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertTrue(service.isCached(tracks[1]));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(tracks[1]).status);
        // The last sample equals the file length, which shows the notification counts progress in
        // bytes.
        assertEquals((int) file.length(), (int) progress.get(progress.size() - 1));
        List<String> seen = new ArrayList<>();
        for (Intent intent : heard) {
            seen.add(intent.getAction().equals(BROADCAST + "STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : intent.getAction());
        }
        // Each status change is broadcast before its matching action: QUEUED, then DOWNLOADING and
        // its broadcast, then DOWNLOADED and its broadcast.
        assertEquals(List.of("QUEUED", "DOWNLOADING", BROADCAST + "DOWNLOADING", "DOWNLOADED", BROADCAST + "DOWNLOADED"), seen);
    }

    @Test
    public void autoplayIntentIsSentWhenTheTrackLandsAndTheSameDownloadAgainFetchesNothing() {
        List<Intent> heard = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                "com.rennotia.djopusviral.FileDownloader.broadcast.DOWNLOADING");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(download(tracks[1]).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.await("DOWNLOADED", () -> Host.has(heard, BROADCAST + "DOWNLOADED"));
        // Sending the autoplay PendingIntent appears as the first broadcast intent the app sent.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        host.app.startService(download(tracks[1]));
        host.await("ALREADY_IN_CACHE", () -> Host.has(heard, BROADCAST + "ALREADY_IN_CACHE"));
        // heard holds FileDownloader's DOWNLOADING, then DOWNLOADED and ALREADY_IN_CACHE, so index
        // 2 is the answer to the repeated request, carrying the cached path.
        assertEquals(service.getItemPath(tracks[1]), heard.get(2).getStringExtra(EXTRA + "TO_PATH"));
        // Three entries mean the second request started no new FileDownloader run.
        assertEquals(3, heard.size());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutAFile() {
        List<Intent> heard = host.record(BROADCAST + "DOWNLOADED");
        // The second download waits behind the first, so the cancel reaches it while it runs.
        assertTrue(service.downloadFile(tracks[0]));
        assertTrue(service.downloadFile(tracks[1]));
        service.cancelDownload(tracks[1]);
        // The first wait sees the cancel, and the second lets the first track finish before its
        // cache state is asserted.
        host.await("CANCELLED", () -> service.getCacheItem(tracks[1]).status == CacheItem.Status.CANCELLED);
        host.await("first track", () -> Host.has(heard, BROADCAST + "DOWNLOADED"));
        assertFalse(new File(service.getItemPath(tracks[1])).exists());
        assertFalse(service.isCached(tracks[1]));
        assertTrue(service.isCached(tracks[0]));
    }

    @Test
    public void missingTrackAndHtmlAnswerEndInAnErrorWithTheMessage() {
        List<Intent> heard = host.record(BROADCAST + "ERROR");
        // Expected to end in an HTTP error whose message contains 404.
        String missing = tracks[0].replace("low_tone", "missing");
        // The track's directory URL, which the test expects to answer with text/html, a type the
        // download rejects.
        String page = tracks[0].replace("low_tone.wav", "");
        host.app.startService(download(missing));
        host.app.startService(download(page));
        // Requests run one at a time in the order they were sent, so heard.get(0) is the missing
        // track's error.
        host.await("two errors", () -> heard.size() == 2);
        assertEquals(missing, heard.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(heard.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, heard.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        // No file is left, because the MIME check comes before the output file is opened.
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void withoutNetworkTheDownloadIsRefusedAndNothingQueued() {
        List<Intent> heard = host.record(BROADCAST + "SAVED");
        // Selects the downloads cache, which the SAVED broadcast below must name.
        service.switchToCache("downloads");
        host.pump();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, downloadFile refuses at once: it creates no cache entry, starts no service and
        // posts no foreground notification.
        assertFalse(service.downloadFile(tracks[0]));
        assertFalse(service.containsItem(tracks[0]));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The refusal leaves the count alone: the next download to end stops the foreground and saves.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.startService(download(tracks[0]));
        host.await("downloads saved", () -> Host.has(heard, BROADCAST + "SAVED"));
        assertEquals("downloads", heard.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileEvenOffline() {
        List<Intent> heard = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED");
        host.app.startService(download(tracks[2]));
        host.await("DOWNLOADED", () -> Host.has(heard, BROADCAST + "DOWNLOADED"));
        String path = service.getItemPath(tracks[2]);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline before the delete shows that deleting needs no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.startService(new Intent("com.rennotia.djopusviral.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", tracks[2]));
        host.await("DELETED", () -> Host.has(heard, BROADCAST + "DELETED"));
        // heard.get(0) is DOWNLOADED, so index 1 is the DELETED broadcast, which names the removed
        // file in TO_PATH.
        assertEquals(path, heard.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(tracks[2]));
    }
}
