/*
 * Hosts the app's services under Robolectric for a test. The constructor points java.io.tmpdir at
 * the cache directory, makes sure the track server answers, loads stubs/tracks.properties, and
 * binds AudioCacheService's binder. pump() drives everything: it idles the main looper, then pulls
 * started intents one at a time, creates the target service on first use, records the intent, runs
 * startCommand and idles again. Before each start, tellStandIns registers playback durations and
 * tags for the files in the cache directory. await() repeats pump with short sleeps until a
 * condition holds. Each Host must end with shutdown, which destroys its services and restores
 * java.io.tmpdir.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app in Robolectric: runs the stand-in track server of stubs/,
 * starts each service the app starts (one instance per service, as Android keeps it), hands the
 * bound AudioCacheService's own binder to whoever binds it, and tells MediaPlayer's and
 * MediaMetadataRetriever's stand-ins about the stand-in tracks that land in the cache.
 */
final class Host {

    /**
     * Static so that one server process serves every Host in the JVM; a shutdown hook destroys it.
     */
    private static Process server;
    /**
     * Captured when the class loads, before any constructor changes it, so shutdown restores the
     * JVM's own value.
     */
    private static final String TMPDIR = System.getProperty("java.io.tmpdir");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric records a bindService call under this same intent, and pump uses filterEquals
     * against it to skip that entry.
     */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * One controller per service class; service() and pump share it, so the service created for
     * binding is the one later started.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Properties tracks = new Properties();
    /**
     * Pre-incremented at each start, so start ids begin at 1 and never repeat within a Host.
     */
    private int startId;
    /** Every start request delivered, in order. */
    private final List<Intent> delivered = new ArrayList<>();

    Host() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        startServer(app.getResources().getStringArray(R.array.track_files)[0]);
        try (InputStream in = new FileInputStream("stubs/tracks.properties")) {
            tracks.load(in);
        }
        // Any later bindService for this component gets the created service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(),
                service(AudioCacheService.class).onBind(bindIntent));
    }

    /** The server named by the bundled playlist's first track, started once per test run. */
    private static synchronized void startServer(String track) throws IOException {
        URL url = new URL(track);
        // If the URL already answers, from an earlier run or another process, no server is
        // started.
        if (server == null && !answers(url)) {
            // Serves stubs/tracks on the port taken from the first track's URL, with output going
            // to a log file.
            server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(url.getPort()),
                    "--directory", "stubs/tracks").redirectErrorStream(true)
                    .redirectOutput(new File("target/track-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls at most 100 times with 10 ms sleeps, about one second, and returns quietly
            // even if the server still doesn't answer.
            for (int i = 0; i < 100 && !answers(url); i++) {
                sleep();
            }
        }
    }

    private static boolean answers(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            // Any HTTP status, 404 included, counts as answering; only an IOException gives false.
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The map is filled only here, keyed by class with that class's controller, so the cast
        // matches the key.
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate only; onStartCommand runs later, when pump delivers an
            // intent.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return controller.get();
    }

    /** How many start requests, with this action if one is given, the service was delivered. */
    int delivered(Class<?> serviceClass, String action) {
        int count = 0;
        for (Intent intent : delivered) {
            // Matches on the component's class name; a null action counts every start of that
            // service.
            count += (intent.getComponent().getClassName().equals(serviceClass.getName())
                    && (action == null || action.equals(intent.getAction())) ? 1 : 0);
        }
        return count;
    }

    /** Runs the main looper and delivers every start request, until none is left. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Idling first lets posted work that starts services run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists a bindService call among the started services; it starts nothing.
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            tellStandIns();
            try {
                // The class comes from the intent's component, so a service started by another
                // service is created here on first use.
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass);
                delivered.add(intent);
                ((ServiceController<?>) services.get(serviceClass)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each start queues any services that start triggered, so the same loop
            // delivers them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs once more after the last start, so files written by it have their media info
        // registered before the caller checks.
        tellStandIns();
    }

    /** Pumps until the condition holds, for at most 20 seconds. */
    void await(String what, BooleanSupplier condition) {
        // 2000 rounds with a 10 ms sleep each is the 20-second limit, not counting the time spent
        // pumping.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            pump();
            sleep();
        }
        pump();
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Every local broadcast of these actions from now on, in order. */
    List<Intent> record(String... actions) {
        // Synchronized because the receiver adds while tests read; readers such as has() hold the
        // list's lock.
        final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    static boolean has(List<Intent> heard, String action) {
        // Same locking as count() in the tests, since the list is iterated.
        synchronized (heard) {
            for (Intent intent : heard) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }

    void shutdown() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        // Restores the value the constructor replaced, so the next Host starts from the JVM's
        // original.
        System.setProperty("java.io.tmpdir", TMPDIR);
    }

    private void tellStandIns() {
        // listFiles gives null when the directory is missing, which is treated as empty below.
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            // The name after the first underscore is used, so "a_b.wav" becomes "b.wav"; with no
            // underscore, indexOf gives -1 and the whole name is kept.
            String name = file.getName().substring(file.getName().indexOf('_') + 1);
            // Only files with a duration property get registered; the other tags are optional.
            String duration = tracks.getProperty(name + ".duration");
            if (duration != null) {
                // Duration is parsed as an int; the MediaInfo's second argument, the preparation
                // delay, is zero.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
                tag(file, name + ".artist", MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tag(file, name + ".album", MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tag(file, name + ".year", MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
        }
    }

    private void tag(File file, String property, int key) {
        // A missing tag property leaves that key unset for the file.
        if (tracks.getProperty(property) != null) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), key, tracks.getProperty(property));
        }
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
