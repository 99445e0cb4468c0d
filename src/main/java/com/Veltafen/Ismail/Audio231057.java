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

import java.io.IOException;

/**
 * The audio screen: lists the tracks of its playlist and shows a track's info when it is tapped.
 * The playlist is loaded from its file, or else expanded from the string-array resources and
 * saved, by {@link Audio231057_PlaylistManager}.
 */
public class Audio231057 extends ActionBarListActivity {

    static final String PLAYLIST_FILE = "Audio231057_playlist.dat";
    static final String PLAYLIST_ID = "231057";
    static final String TRACK_TYPE_STREAM = "stream";

    /** How long a stream's info is waited for before the fallback shows. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private final Handler handler = new Handler();
    private Runnable trackInfoFallback;
    private AsyncTask<String, Void, ?> metadataTask;
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio231057_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }
        Audio231057_PlaylistManager.startLoad(this, PLAYLIST_FILE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playlistReceiver);
        access$5100(this);
        access$5300(this);
        super.onDestroy();
    }

    private void showPlaylist() {
        adapter.clear();
        for (AudioItem item : Audio231057_PlaylistManager.getCurrentPlaylist().items) {
            adapter.add(item.title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showTrackInfo(Audio231057_PlaylistManager.getCurrentPlaylist().items.get(position));
    }

    /**
     * Shows the progress dialog, then fetches a stream's info from its server, with the title and
     * description as the fallback, or reads a file's tags.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        if (TextUtils.isEmpty(item.file)) {
            new Audio231057$19(this).run();
        } else if (TRACK_TYPE_STREAM.equals(item.trackType)) {
            metadataTask = new MetadataFetchTask(new Audio231057$16(this, item)).execute(item.file);
            trackInfoFallback = new Audio231057$18(this, item);
            handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        } else {
            metadataTask = new TagReadTask(new Audio231057$17(this, item)).execute(item.file);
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
            dialog.setOnDismissListener(closed -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void appendField(StringBuilder text, int labelResId, String value) {
        if (!TextUtils.isEmpty(value)) {
            text.append(getString(labelResId)).append(": ").append(value).append('\n');
        }
    }

    /**
     * Shows a stream's info, as {@link Audio231057$17} shows a file's tags.
     */
    static void access$3100(Audio231057 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.removeDialog(3);
        access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = shoutcastInfo.streamTitle + "\n" + shoutcastInfo.currentSong;
        audio.trackInfoDescription = item.description;
        access$4900(audio);
        audio.showingTrackInfo = true;
        access$5300(audio);
        audio.showDialog(2);
    }

    /**
     * Cancels the pending fallback.
     */
    static void access$5100(Audio231057 audio) {
        if (audio.trackInfoFallback != null) {
            audio.handler.removeCallbacks(audio.trackInfoFallback);
            audio.trackInfoFallback = null;
        }
    }

    /**
     * Removes dialog 2, so that the next showDialog(2) builds it from the current fields.
     */
    static void access$4900(Audio231057 audio) {
        audio.removeDialog(2);
    }

    /**
     * Drops the metadata task; one still running is cancelled, so it reports nothing more.
     */
    static void access$5300(Audio231057 audio) {
        if (audio.metadataTask != null) {
            audio.metadataTask.cancel(true);
            audio.metadataTask = null;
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
                retriever.setDataSource(files[0]);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return artist == null && album == null && year == null ? null : new MetadataInfo(artist, album, year);
            } catch (RuntimeException unreadable) {
                return null;
            } finally {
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
