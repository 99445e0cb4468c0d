/*
 * Robolectric tests of AudioCacheService driven by start intents, as the system would send them,
 * with results read from its broadcasts and getters. Each action is the action prefix plus a word
 * such as SAVE_CACHE, and each extra is EXTRA plus a name. A local HTTP server counts requests and
 * returns AUDIO as audio/mpeg for any path except those ending .html, which get an HTML page, so a
 * download can be made to succeed or be refused. start returns the single running instance that
 * Host keeps.
 */
package com.Veltafen.Ismail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Veltafen.Ismail.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * Five bytes, compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Counts every request the server receives, so a repeat download can be shown to make no
     * second fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Host.serve(exchange -> {
            requests.incrementAndGet();
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            Host.reply(exchange, page ? "text/html; charset=utf-8" : "audio/mpeg", page ? "<html></html>".getBytes() : AUDIO);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Host keeps a plain service running, so every start through the same Host reaches the same
     * instance.
     */
    private AudioCacheService start(Host host, String action, String extra, String value) throws Exception {
        app.startService(new Intent(app, AudioCacheService.class)
                .setAction("com.example.player.AudioCache.action." + action).putExtra(EXTRA + extra, value));
        host.runStartedServices();
        return host.service(AudioCacheService.class);
    }

    private static List<Intent> broadcasts(String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Exact match, so each action word is counted apart from others that share its start.
            if ((BROADCAST + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static List<String> actions() {
        final List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                // Gives the action words in the order they were sent, for example SAVED then
                // LOADED.
                found.add(intent.getAction().replace(BROADCAST, ""));
            }
        }
        return found;
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        // A START with an empty FILENAME is used just to get a running instance.
        final AudioCacheService service = start(host, "START", "FILENAME", "");
        service.setPath("http://a/1", "/cache/1");
        service.setCached("http://a/1", true);
        service.setState("http://a/1", CacheState.READY);
        // This form also sets priority 7, which must survive the save.
        service.setState("http://a/2", 7, CacheState.ERROR);
        start(host, "SAVE_CACHE", "FILENAME", "cache.dat");
        assertTrue(app.getFileStreamPath("cache.dat").exists());
        assertEquals("cache.dat", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A new Host has no running controller, so LOAD_CACHE builds a new instance that has only
        // the file to go on.
        final AudioCacheService fresh = start(new Host(), "LOAD_CACHE", "FILENAME", "cache.dat");
        assertTrue(fresh != service);
        assertEquals(1, broadcasts("LOADED").size());
        assertEquals("/cache/1", fresh.getPath("http://a/1"));
        assertTrue(fresh.isCached("http://a/1"));
        assertEquals(CacheState.READY, fresh.getState("http://a/1"));
        assertEquals(7, fresh.getItem("http://a/2").priority);
        assertEquals(CacheState.ERROR, fresh.getState("http://a/2"));
        // a/2 was never marked cached, and that false survives too.
        assertFalse(fresh.isCached("http://a/2"));
    }

    @Test
    public void loadAskedDuringSaveWaitsForSavedAndMissingFileIsAnError() throws Exception {
        final AudioCacheService service = start(host, "START", "FILENAME", "");
        service.setCached("http://a/1", true);
        for (String action : new String[] {"SAVE_CACHE", "LOAD_CACHE"}) {
            app.startService(new Intent(app, AudioCacheService.class)
                    .setAction("com.example.player.AudioCache.action." + action).putExtra(EXTRA + "FILENAME", "c.dat"));
        }
        // Two separate runs hand SAVE_CACHE and then LOAD_CACHE to the same instance, so the held
        // load can be seen between them.
        host.runNext();
        host.runNext();
        // The load asked for while the save runs is held rather than started.
        assertEquals("c.dat", service.pendingLoadFileName);
        host.runStartedServices();
        // The rest of the queue runs the held load after SAVED and clears pendingLoadFileName to
        // empty.
        assertEquals(List.of("SAVED", "LOADED"), actions());
        assertEquals("c.dat", service.loadedFileName);
        assertEquals("", service.pendingLoadFileName);
        // The reloaded cache still marks a/1 cached.
        assertTrue(service.isCached("http://a/1"));

        start(host, "LOAD_CACHE", "FILENAME", "missing.dat");
        // A file that is not there adds one ERROR and no LOADED.
        assertEquals(List.of("SAVED", "LOADED", "ERROR"), actions());
    }

    @Test
    public void downloadRunsToDownloadedThenReportsAlreadyInCache() throws Exception {
        final String uri = url("/track.mp3");
        // AUTOPLAY true is carried through to the DOWNLOADED broadcast checked below.
        app.startService(new Intent(app, AudioCacheService.class)
                .setAction("com.example.player.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        host.runStartedServices();
        final AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheState.DOWNLOADED, service.getState(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        final List<String> states = new ArrayList<>();
        for (Intent status : broadcasts("STATUS_CHANGE")) {
            states.add(status.getStringExtra(EXTRA + "STATUS"));
        }
        // Each state change is broadcast in turn, so all three steps are seen.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(broadcasts("DOWNLOADED").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));

        start(host, "DOWNLOAD", "FROM_URI", uri);
        // A repeat request for a cached URI reports ALREADY_IN_CACHE and sets READY, while the
        // request count stays at one.
        assertEquals(CacheState.READY, service.getState(uri));
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        assertEquals(1, requests.get());
    }

    @Test
    public void downloadRefusesHtmlAndNeedsANetwork() throws Exception {
        final AudioCacheService service = start(host, "DOWNLOAD", "FROM_URI", url("/page.html"));
        // The .html path is served as text/html, which the service refuses.
        assertEquals(CacheState.ERROR, service.getState(url("/page.html")));
        assertFalse(service.isCached(url("/page.html")));
        assertEquals(1, broadcasts("ERROR").size());

        final ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so download returns false at once and the URI never gets past NONE;
        // the earlier ERROR entry is left as it was.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/track.mp3"), true, false));
        assertEquals(CacheState.NONE, service.getState(url("/track.mp3")));
        assertEquals(CacheState.ERROR, service.getState(url("/page.html")));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        final AudioCacheService service = start(host, "START", "FILENAME", "");
        final File file = new File(app.getCacheDir(), "cached.mp3");
        Files.write(file.toPath(), AUDIO);
        service.setPath("http://a/1", file.getPath());
        service.setCached("http://a/1", true);
        start(host, "DELETE", "FROM_URI", "http://a/1");
        assertFalse(file.exists());
        assertFalse(service.isCached("http://a/1"));
        // Deleting clears the cached flag but leaves the state READY.
        assertEquals(CacheState.READY, service.getState("http://a/1"));
        assertEquals(1, broadcasts("DELETED").size());

        // A folder that holds a file can't be deleted.
        final File folder = new File(app.getCacheDir(), "folder");
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), AUDIO);
        service.setPath("http://a/2", folder.getPath());
        service.setCached("http://a/2", true);
        start(host, "DELETE", "FROM_URI", "http://a/2");
        // The error broadcast carries the formatted unable_to_delete_file text with the folder
        // path, and the entry stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://a/2"));
    }

    @Test
    public void boundClientGetsTheServiceAndItsStateChanges() throws Exception {
        final AudioCacheService service = start(host, "START", "FILENAME", "");
        // onBind returns a ServiceBinder whose getService is the service itself, which is also the
        // CacheStore a client uses.
        final CacheStore store = (CacheStore) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class)))
                .getService();
        assertSame(service, store);
        final List<String> told = new ArrayList<>();
        store.setListener((uri, state) -> told.add(uri + " " + state));
        store.setState("http://a/1", CacheState.QUEUED);
        // The listener gets one call per setState, with uri and state, and a STATUS_CHANGE
        // broadcast goes out as well.
        assertEquals(List.of("http://a/1 QUEUED"), told);
        assertEquals(1, broadcasts("STATUS_CHANGE").size());
    }
}
