/*
 * Shows the tracks of one playlist in a list and, when one is tapped, gathers that track's info
 * into a dialog. onCreate registers a receiver and then starts the load. When nothing was loaded,
 * the receiver starts an expand from the string arrays; otherwise it refills the list. A tap opens
 * progress dialog 3 and takes one of three paths: a toast when the track has no file, a server
 * fetch raced against a timed fallback for streams, or a tag read for files. Each path that yields
 * info writes the shared trackInfo fields, rebuilds dialog 2 from them and shows it.
 */
package com.Veltafen.Ismail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio screen: lists the tracks of its playlist and shows a track's info when it is tapped.
 * The playlist is loaded from its file, or else expanded from the string-array resources and
 * saved, by {@link Audio231057_PlaylistManager}.
 */
public class Audio231057 extends ActionBarListActivity {

    /**
     * File name passed to both the load and the expand.
     */
    static final String PLAYLIST_FILE = "Audio231057_playlist.dat";
    /**
     * ID given to the new Playlist made when no saved one was loaded.
     */
    static final String PLAYLIST_ID = "231057";
    /**
     * Track type that selects the server fetch in showTrackInfo; any other track with a non-empty
     * file gets a tag read.
     */
    static final String TRACK_TYPE_STREAM = "stream";

    /** How long a stream's info is waited for before the fallback shows. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    String lastBadHtml;
    /**
     * These fields are read by onCreateDialog(2). Every path that shows dialog 2 sets all six, so
     * values from an earlier tap never show.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;

    /**
     * Created on the activity's thread, so the posted fallback runs on the UI thread, like the
     * task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a fallback is posted; both cancelTrackInfoFallback and the fallback's
     * own run set it back to null.
     */
    private Runnable trackInfoFallback;
    /**
     * The fetch or tag read in flight, kept so that a shown result or onDestroy can cancel it. A
     * cancelled AsyncTask calls onCancelled instead of onPostExecute, so its listener is not told.
     */
    private AsyncTask<String, Void, ?> metadataTask;
    private ArrayAdapter<String> adapter;

    /**
     * LOADED and EXPANDED both take the else branch and refill the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio231057_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // An empty playlist with this screen's ID and title is set before the expand
                // starts, which is handed the files, titles, descriptions and track-type arrays.
                Audio231057_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.audio_title)));
                Audio231057_PlaylistManager.startExpand(Audio231057.this, PLAYLIST_FILE,
                        R.array.audio231057_files, R.array.audio231057_titles,
                        R.array.audio231057_descriptions, R.array.audio231057_track_types, true);
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        final IntentFilter filter = new IntentFilter(Audio231057_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio231057_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio231057_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 the receiver is registered as not exported, so only the app's own
        // broadcasts reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }
        // The load starts only after the receiver is registered, so its result broadcast can't
        // arrive unheard.
        Audio231057_PlaylistManager.startLoad(this, PLAYLIST_FILE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; without it the receiver outlives the activity.
        unregisterReceiver(playlistReceiver);
        // Cancelling the fallback and dropping the task keep a late result from opening a dialog
        // on a destroyed activity.
        cancelTrackInfoFallback();
        dropMetadataTask();
        super.onDestroy();
    }

    private void showPlaylist() {
        // Clearing first means a second LOADED or EXPANDED broadcast replaces the rows instead of
        // doubling them. Rows stay in playlist order, which onItemClick relies on.
        adapter.clear();
        for (AudioItem item : Audio231057_PlaylistManager.getCurrentPlaylist().items) {
            adapter.add(item.title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the index into the current playlist's items.
        showTrackInfo(Audio231057_PlaylistManager.getCurrentPlaylist().items.get(position));
    }

    /**
     * Shows the progress dialog, then fetches a stream's info from its server, with the title and
     * description as the fallback, or reads a file's tags.
     */
    private void showTrackInfo(AudioItem item) {
        // Dialog 3 stays open until whichever path ends the lookup removes it.
        showDialog(3);
        // A null or empty file skips any lookup and goes straight to the failure toast.
        if (TextUtils.isEmpty(item.file)) {
            new TrackInfoFailure(this).run();
        } else if (TRACK_TYPE_STREAM.equals(item.trackType)) {
            // The fetch and a 10 s fallback race. Whichever comes first cancels the other, so only
            // one of them shows dialog 2.
            metadataTask = new MetadataFetchTask(new StreamInfoCallback(this, item)).execute(item.file);
            trackInfoFallback = new TrackInfoFallback(this, item);
            handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        } else {
            // Files get no fallback; the tag read reports once it finishes, with null when nothing
            // could be read.
            metadataTask = new TagReadTask(new FileTagsListener(this, item)).execute(item.file);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        } else if (id == 2) {
            // Empty fields are left out. For example, with only a title and a description set the
            // message has two lines, and trim drops the final line break.
            final StringBuilder text = new StringBuilder();
            appendField(text, R.string.track_title, trackInfoTitle);
            appendField(text, R.string.track_artist, trackInfoArtist);
            appendField(text, R.string.track_album, trackInfoAlbum);
            appendField(text, R.string.track_year, trackInfoYear);
            appendField(text, R.string.track_shoutcast, trackInfoShoutcast);
            appendField(text, R.string.track_description, trackInfoDescription);
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(text.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Clears the flag whichever way the dialog is closed.
            dialog.setOnDismissListener(closed -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void appendField(StringBuilder text, int labelResId, String value) {
        // TextUtils.isEmpty is also true for null, so a tag missing from a file, such as a null
        // artist, is skipped as well.
        if (!TextUtils.isEmpty(value)) {
            text.append(getString(labelResId)).append(": ").append(value).append('\n');
        }
    }

    /**
     * Shows a stream's info, as {@link FileTagsListener} shows a file's tags.
     */
    private void showStreamInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Cancelling the fallback keeps the timeout from replacing this info 10 s later.
        removeDialog(3);
        cancelTrackInfoFallback();
        trackInfoTitle = item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The stream title goes on one line and the song on the next; a page without a title gives
        // an empty first line.
        trackInfoShoutcast = shoutcastInfo.streamTitle + "\n" + shoutcastInfo.currentSong;
        trackInfoDescription = item.description;
        removeTrackInfoDialog();
        showingTrackInfo = true;
        // The task is already in onPostExecute here, so cancelling it doesn't stop the onResult
        // call that follows, and code 0 stores nothing there.
        dropMetadataTask();
        showDialog(2);
    }

    /**
     * Cancels the pending fallback.
     */
    private void cancelTrackInfoFallback() {
        if (trackInfoFallback != null) {
            handler.removeCallbacks(trackInfoFallback);
            trackInfoFallback = null;
        }
    }

    /**
     * Removes dialog 2, so that the next showDialog(2) builds it from the current fields.
     */
    private void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Drops the metadata task; one still running is cancelled, so it reports nothing more.
     */
    private void dropMetadataTask() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
    }

    /**
     * Info arrives only for code 0, and onResult always follows it.
     */
    private static final class StreamInfoCallback implements MetadataFetchTask.Callback {
        final Audio231057 audio;
        final AudioItem item;

        StreamInfoCallback(Audio231057 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            audio.showStreamInfo(item, shoutcastInfo);
        }

        @Override
        public final void onResult(String html, int resultCode) {
            // for these result codes the fetched html is kept
            switch(resultCode) {
                // Only codes -3 and -1 store the html in lastBadHtml; every other code leaves the
                // previous value untouched.
                case -3:
                case -1:
                    audio.lastBadHtml = html;
                    break;
            }
        }
    }

    private static final class FileTagsListener implements MetadataInfoListener {
        final Audio231057 audio;
        final AudioItem item;

        FileTagsListener(Audio231057 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataInfo(MetadataInfo metadataInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so the two never show together.
            audio.removeDialog(3);
            audio.cancelTrackInfoFallback();
            audio.trackInfoTitle = item.title;
            // Null means no tags or an unreadable file; the three fields are then blanked so that
            // the previous track's values don't show.
            if(metadataInfo != null) {
                audio.trackInfoArtist = metadataInfo.artist;
                audio.trackInfoAlbum = metadataInfo.album;
                audio.trackInfoYear = metadataInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.removeTrackInfoDialog();
            // All fields and the flag are set before showDialog(2) is called.
            audio.showingTrackInfo = true;
            audio.dropMetadataTask();
            audio.showDialog(2);
        }
    }

    private static final class TrackInfoFallback implements Runnable {
        final Audio231057 audio;
        final AudioItem item;

        TrackInfoFallback(Audio231057 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Fallback that shows only the item's title and description. Every other track field is
         * blanked before dialog 2 opens.
         */
        @Override
        public final void run() {
            // For stream result codes other than 0 nothing else closes dialog 3, so this fallback
            // does it, up to 10 s after the tap.
            audio.removeDialog(3);
            audio.cancelTrackInfoFallback();
            // Dropping the task keeps a late server reply from replacing this dialog.
            audio.dropMetadataTask();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.removeTrackInfoDialog();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    private static final class TrackInfoFailure implements Runnable {
        final Audio231057 audio;

        TrackInfoFailure(Audio231057 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast instead of any track info.
            audio.removeDialog(3);
            // Only the empty-file case reaches this; the trackInfo fields and dialog 2 are left
            // untouched.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads an audio file's artist, album and year, and reports null when it has none of them.
     */
    private static final class TagReadTask extends AsyncTask<String, Void, MetadataInfo> {

        private final MetadataInfoListener listener;

        TagReadTask(MetadataInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected MetadataInfo doInBackground(String... files) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A missing or unreadable source throws a RuntimeException here, which becomes the
                // null result.
                retriever.setDataSource(files[0]);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Any one tag is enough for an info object. For example, an artist alone gives
                // (artist, null, null), and the null album and year are then skipped in the
                // dialog.
                return artist == null && album == null && year == null ? null : new MetadataInfo(artist, album, year);
            } catch (RuntimeException unreadable) {
                return null;
            } finally {
                // release runs on every path, including the failure return.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(MetadataInfo metadataInfo) {
            listener.onMetadataInfo(metadataInfo);
        }
    }
}
