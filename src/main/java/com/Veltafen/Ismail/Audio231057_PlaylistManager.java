/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * keeps the resulting playlist in a static field that outlives any single service instance. Each
 * step writes its progress as a PlaylistStatus name to SharedPreferences, so other components can
 * poll it through readStatus and the is-helpers, and each job ends by sending a broadcast. An
 * expand needs currentPlaylist to be set first, either by a load or by setCurrentPlaylist. A
 * cancel request is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after loading or expanding.
 */
package com.Veltafen.Ismail;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio231057_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL is acted on in onStartCommand before it is queued; once its turn comes on the
     * worker thread, onHandleIntent does nothing with it.
     */
    private static final String ACTION_LOAD = "com.example.app.Audio231057.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.app.Audio231057.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.app.Audio231057.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.example.app.Audio231057.PlaylistManager.action.SAVE";

    /**
     * Asks the manager to load the playlist saved in the given file.
     */
    static void startLoad(Context context, String fileName) {
        // No max-age extra is set here, so the load uses the default of 24*60*60*1000 = 86,400,000
        // ms, which is one day.
        context.startService(new Intent(context, Audio231057_PlaylistManager.class)
                .setAction(ACTION_LOAD).putExtra(EXTRA_FILENAME, fileName));
    }

    /**
     * Asks the manager to expand the current playlist from four string-array resources, and to
     * save it to the given file afterwards if asked.
     */
    static void startExpand(Context context, String fileName, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        // The save flag is honoured only when fileName is not the empty string; all four resource
        // ids are always put, so the zero defaults in onHandleIntent apply only to intents built
        // elsewhere.
        context.startService(new Intent(context, Audio231057_PlaylistManager.class)
                .setAction(ACTION_EXPAND)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_FILES_RES_ID, filesResId)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding));
    }

    /**
     * EXTRA_STATUS carries a PlaylistStatus constant name, which is the same form that setStatus
     * stores in preferences.
     */
    public static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast adds CATEGORY_DEFAULT and sets no package or component, so receivers pick
     * these up by action alone.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.app.Audio231057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.app.Audio231057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.app.Audio231057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.app.Audio231057.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.example.app.Audio231057.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored as an enum name under this key, so that readStatus can turn it back
     * with valueOf.
     */
    public static final String SHARED_PREFS_NAME = "com.example.app.Audio231057.PlaylistManager";
    public static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static, so a playlist built by one service instance stays reachable through
     * getCurrentPlaylist and later instances after onDestroy.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces and reads these objects; loader is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * read this field, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so any later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio231057_PlaylistManager() {
        super("Audio231057_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so during an expand
     * both helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;


        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save also runs through loader, and the SAVING check keeps a write in progress from
        // being marked cancelled. Only PENDING or RUNNING states are changed, so a finished or
        // failed state is kept.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.PlaylistBuilder.BuildState.PENDING || expander.state == Playlist.PlaylistBuilder.BuildState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService handles queued intents one at a time, so a cancel is acted on here, before
        // it is queued, instead of waiting behind the running job. The worker thread sees the
        // flags once the current step returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A null or empty file name skips loading and goes straight to ERROR_LOADING plus
                // an error broadcast.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a result, so a playlist loaded just before a cancel
                    // is thrown away and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Without a current playlist there is nothing to expand, and the error broadcast
                // carries neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                if (currentPlaylist != null) {
                    // Captured before building, so error and cancel broadcasts name the playlist
                    // that was being expanded.
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name with the flag set still
                    // asks for a save; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Resources res = getResources();

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);

                    } else if (currentPlaylist != null) {


                        if (res != null) {
                            // The builder starts from the current id and name, copies the four
                            // metadata fields, and then gets the tracks from the four string
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.language = currentPlaylist.language;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // This branch is empty on purpose: the cancel flag was already turned into
                    // CANCELLED_EXPANDING and a broadcast at the first check.
                    if (cancelled) {
                        // already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save starts only after the EXPANDED broadcast has gone out, so
                        // receivers see EXPANDED first and then either SAVED or an ERROR_SAVING
                        // error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when there is no current playlist; savePlaylist then changes
                // it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The file name and id extras are added only when they are non-null, and the status extra is
     * the current value of the field.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns null whenever the loader is cancelled, has failed, or its data is stale. When the
     * loader is cancelled without failing, the status stays at LOADING. FileNotFoundException is
     * caught before IOException because it is a subclass of it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before loading, so the time spent loading is not added to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = now - loader.timestamp;

                    // A maxAgeMillis of zero or less turns the check off. With the default of
                    // 86,400,000 and a timestamp 90,000,000 ms old, age > max, so the result is
                    // STALE; a negative age, meaning a timestamp in the future, also counts as
                    // stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist, and replaces this.loader, which is why
     * onDestroy checks for SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                    // openFileOutput with MODE_PRIVATE replaces any existing app-private file of
                    // that name, and try-with-resources closes the stream on both success and
                    // failure.
                    try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                        loader.write(stream);
                        stream.flush();
                        loader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
                    } catch (IOException ioEx) {
                        loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                        // Rethrown after marking FAILED so that the outer catch skips the success
                        // broadcast and falls through to ERROR_SAVING.
                        throw ioEx;
                    }

                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(broadcast);
                    // Success returns early; every other path reaches the error status and
                    // broadcast below.
                    return;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached for a null playlist, a null or empty file name, or a write that failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
