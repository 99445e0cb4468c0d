/*
 * Robolectric tests of the Audio231057 screen: the list it shows, its saved playlist and the track
 * info for stream and file tracks. setUp clears the class-held current playlist, runs AsyncTask
 * work inline and starts a local HTTP server that answers every path with page. launch builds the
 * screen and runs the services it started; replace swaps in a test track before tap clicks the row
 * and runs the main looper, so the dialog or toast is there when asserted.
 */
package com.Veltafen.Ismail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio231057Test {

    /**
     * Shaped like a stream server's status page, with a stream title row and a current song row;
     * the expected info in the stream test is built from these two cells.
     */
    private static final String STATUS_PAGE = "<html><body><h1>SHOUTcast Server</h1><table>"
            + "<tr><td>Stream Title: </td><td><b>Test FM</b></td></tr>"
            + "<tr><td>Current Song: </td><td><b>Artist - Song</b></td></tr></table></body></html>";

    private final Host host = new Host();
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while a test may assign a new page.
     */
    private volatile String page = STATUS_PAGE;

    @Before
    public void setUp() throws Exception {
        Audio231057_PlaylistManager.setCurrentPlaylist(null);
        // Background work then runs on the calling thread, so its results are posted before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Host.serve(exchange -> Host.reply(exchange, "text/html", page.getBytes("UTF-8")));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio231057 launch() throws Exception {
        final Audio231057 screen = Robolectric.buildActivity(Audio231057.class).setup().get();
        host.runStartedServices();
        return screen;
    }

    private static ListView list(Audio231057 screen) {
        // Assumes the screen's content view has the list as its first child.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(Audio231057 screen) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            titles.add((String) list(screen).getAdapter().getItem(i));
        }
        return titles;
    }

    private static void tap(Audio231057 screen, int position) {
        final ListView list = list(screen);
        // The row view comes from the adapter, as a real click would pass it; idling afterwards
        // runs anything the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownInfo() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Puts a track in the place of the screen's playlist item at that position. */
    private static void replace(int position, String file, String trackType) {
        // Changes the shared playlist in place, and the screen reads it when a row is tapped.
        Audio231057_PlaylistManager.getCurrentPlaylist().items.set(position,
                new AudioItem(file, "Track", "About the track", trackType));
    }

    @Test
    public void launchExpandsAndSavesThePlaylistThenLoadsItNextTime() throws Exception {
        final List<String> expected = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.audio231057_titles));
        assertEquals(expected, titles(launch()));
        // After the first launch the playlist file exists; clearing the held playlist then makes
        // the second launch read it, which stores FRESH.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(Audio231057.PLAYLIST_FILE).exists());

        Audio231057_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(expected, titles(launch()));
        assertEquals(PlaylistStatus.FRESH, Audio231057_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void streamInfoComesFromTheServerPage() throws Exception {
        final Audio231057 screen = launch();
        // The path holds ;stream.mp3, yet the server's / context still answers it with the status
        // page.
        replace(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "stream");
        tap(screen, 1);
        // A ProgressDialog is the first dialog shown while the page is fetched.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Robolectric's Activity forgets a removed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Title: Track\nNow playing: Test FM\nArtist - Song\nDescription: About the track", shownInfo());
        assertTrue(screen.showingTrackInfo);
        // The fallback was called off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio231057.TRACK_INFO_TIMEOUT_MILLIS));
        // Two dialogs in all, the progress one and the info one; waiting out the whole timeout
        // adds none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pageThatIsNotAStatusPageFallsBackToTitleAndDescription() throws Exception {
        // Set before launch, so the first fetch already gets it.
        page = "<html>Not found</html>";
        final Audio231057 screen = launch();
        replace(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "stream");
        tap(screen, 1);
        assertEquals(page, screen.lastBadHtml);
        // Only the progress dialog until the timeout passes; then the info shows title and
        // description alone.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio231057.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Title: Track\nDescription: About the track", shownInfo());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void fileInfoShowsItsTagsOrBlanks() throws Exception {
        final Audio231057 screen = launch();
        replace(0, "/music/tagged.mp3", "file");
        // Tags registered for this path are what the screen's metadata read returns.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tap(screen, 0);
        assertEquals("Title: Track\nArtist: Artist\nAlbum: Album\nYear: 1999\nDescription: About the track", shownInfo());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling runs the dismiss handling that clears showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        replace(0, "/music/untagged.mp3", "file");
        tap(screen, 0);
        // A file with no tags leaves the fields empty, and an empty tag gets no line in the info.
        assertEquals("", screen.trackInfoArtist);
        assertEquals("Title: Track\nDescription: About the track", shownInfo());
    }

    @Test
    public void trackWithoutAFileShowsTheFailureToast() throws Exception {
        final Audio231057 screen = launch();
        // An empty file name gives a toast and neither dialog id 2 nor 3.
        replace(0, "", "file");
        tap(screen, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
