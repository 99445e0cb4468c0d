/*
 * Robolectric tests of Audio231057_PlaylistManager's expand, load, save and cancel work and of the
 * status it stores in shared preferences. Requests go out through its start helpers or raw intents
 * and run through Host; results are read from the current playlist held by the class, the stored
 * status and the broadcasts sent. header makes a playlist with every header text and no tracks,
 * the starting point that expand fills.
 */
package com.Veltafen.Ismail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action word, such as LOAD or SAVE, is appended to this prefix, and broadcasts use
     * BROADCAST the same way.
     */
    private static final String ACTION = "com.example.app.Audio231057.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.app.Audio231057.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void setUp() {
        // The current playlist is held by the class, not an instance, so it is cleared to keep one
        // test's playlist out of the next.
        Audio231057_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist header() {
        final Playlist playlist = new Playlist("p1", "Name");
        playlist.description = "Desc";
        playlist.author = "Author";
        playlist.category = "Category";
        playlist.language = "en";
        return playlist;
    }

    private void expand(boolean saveAfter) throws Exception {
        // Every track value comes from the four string arrays, and list.dat is the file written
        // when saveAfter is true.
        Audio231057_PlaylistManager.startExpand(app, "list.dat", R.array.audio231057_files,
                R.array.audio231057_titles, R.array.audio231057_descriptions,
                R.array.audio231057_track_types, saveAfter);
        host.runStartedServices();
    }

    private Intent run(String action, String fileName, long maxAge) throws Exception {
        app.startService(new Intent(app, Audio231057_PlaylistManager.class).setAction(ACTION + action)
                .putExtra(Audio231057_PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(Audio231057_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        host.runStartedServices();
        return lastBroadcast();
    }

    private static Intent lastBroadcast() {
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Returns the last broadcast sent so far; with none sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio231057_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromItsArraysAndSaves() throws Exception {
        Audio231057_PlaylistManager.setCurrentPlaylist(header());
        expand(true);
        final Playlist playlist = Audio231057_PlaylistManager.getCurrentPlaylist();
        final String[] files = app.getResources().getStringArray(R.array.audio231057_files);
        final String[] titles = app.getResources().getStringArray(R.array.audio231057_titles);
        final String[] descriptions = app.getResources().getStringArray(R.array.audio231057_descriptions);
        final String[] types = app.getResources().getStringArray(R.array.audio231057_track_types);
        assertEquals(files.length, playlist.items.size());
        for (int i = 0; i < files.length; i++) {
            final AudioItem item = playlist.items.get(i);
            // Tracks follow the array order, index for index.
            assertEquals(files[i] + titles[i] + descriptions[i] + types[i],
                    item.file + item.title + item.description + item.trackType);
        }
        // Expanding adds tracks but keeps the header that was already set.
        assertEquals("Author", playlist.author);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // PLAYLIST_EXPANDED goes out first with the playlist id p1, then PLAYLIST_SAVED.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("p1", sent.get(0).getStringExtra(Audio231057_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
        assertTrue(app.getFileStreamPath("list.dat").exists());
        // The stored status is that of the last step, the save.
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() throws Exception {
        expand(false);
        // With no current playlist nothing is expanded and the last broadcast is ERROR.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
    }

    @Test
    public void loadReadsBackWhatExpandSaved() throws Exception {
        Audio231057_PlaylistManager.setCurrentPlaylist(header());
        expand(true);
        final Playlist saved = Audio231057_PlaylistManager.getCurrentPlaylist();
        // Cleared so the playlist read next can only come from list.dat.
        Audio231057_PlaylistManager.setCurrentPlaylist(null);
        Audio231057_PlaylistManager.startLoad(app, "list.dat");
        host.runStartedServices();
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        final Playlist loaded = Audio231057_PlaylistManager.getCurrentPlaylist();
        // Every header text survives the save and load, giving p1 Name Desc Author Category en.
        assertEquals("p1 Name Desc Author Category en", String.join(" ", loaded.id, loaded.name,
                loaded.description, loaded.author, loaded.category, loaded.language));
        assertEquals(saved.items.size(), loaded.items.size());
        assertEquals(saved.items.get(1).file, loaded.items.get(1).file);
        assertEquals(saved.items.get(1).trackType, loaded.items.get(1).trackType);
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        Audio231057_PlaylistManager.setCurrentPlaylist(header());
        expand(true);
        // Sleeps so the saved file is older than the 1 ms max age given next, which makes it
        // STALE.
        Thread.sleep(5);
        Intent sent = run("LOAD", "list.dat", 1);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("STALE", sent.getStringExtra(Audio231057_PlaylistManager.EXTRA_STATUS));

        // A max age of 0 does not make a file stale, as the later load of saved.dat shows, so only
        // the absence of missing.dat matters here.
        sent = run("LOAD", "missing.dat", 0);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());

        // An empty file name is an ERROR, not NOT_FOUND.
        sent = run("LOAD", "", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(BROADCAST + "ERROR", sent.getAction());
    }

    @Test
    public void saveWritesWhatLoadReadsAndNeedsAPlaylist() throws Exception {
        // No current playlist, so there is nothing to save.
        assertEquals(BROADCAST + "ERROR", run("SAVE", "saved.dat", 0).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        final Playlist playlist = header();
        playlist.items.add(new AudioItem("/music/a.mp3", "A", null, "file"));
        Audio231057_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run("SAVE", "saved.dat", 0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Audio231057_PlaylistManager.setCurrentPlaylist(null);
        // The playlist was cleared, so the track read back came from saved.dat.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", run("LOAD", "saved.dat", 0).getAction());
        assertEquals("/music/a.mp3", Audio231057_PlaylistManager.getCurrentPlaylist().items.get(0).file);
    }

    @Test
    public void cancelBeforeALoadOrAnExpandEndsInOneCancelledError() throws Exception {
        Audio231057_PlaylistManager.setCurrentPlaylist(header());
        expand(true);
        // Built directly, not through Host, so each call below is made by hand in the given order.
        final Audio231057_PlaylistManager manager =
                Robolectric.buildService(Audio231057_PlaylistManager.class).create().get();
        // The cancel comes before any work, yet the load below still ends as CANCELLED_LOADING
        // with one ERROR broadcast.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(Audio231057_PlaylistManager.EXTRA_FILENAME, "list.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        final int sent = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));
        // Exactly one more broadcast: the cancel still holds for the next operation and reports it
        // once.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private void store(PlaylistStatus status) {
        // commit writes at once, so the status read next sees it.
        app.getSharedPreferences(Audio231057_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Audio231057_PlaylistManager.SHARED_PREFS_STATUS, status.name()).commit();
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // Nothing stored reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        store(PlaylistStatus.EXPANDING);
        // EXPANDING answers true to all three questions.
        assertTrue(Audio231057_PlaylistManager.isLoading(app) && Audio231057_PlaylistManager.isExpanding(app)
                && Audio231057_PlaylistManager.isSaving(app));
        store(PlaylistStatus.LOADING);
        // LOADING and SAVING each answer true only to their own question.
        assertTrue(Audio231057_PlaylistManager.isLoading(app));
        assertFalse(Audio231057_PlaylistManager.isExpanding(app) || Audio231057_PlaylistManager.isSaving(app));
        store(PlaylistStatus.SAVING);
        assertTrue(Audio231057_PlaylistManager.isSaving(app));
        assertFalse(Audio231057_PlaylistManager.isLoading(app) || Audio231057_PlaylistManager.isExpanding(app));
    }
}
