/*
 * Holds a playlist header and its ordered AudioItem list, filled in two ways: PlaylistLoader reads
 * an app-private file in the layout its write produces, and PlaylistBuilder appends tracks from
 * parallel arrays and copies header fields on build. Both keep a volatile state that another
 * thread may set to CANCELLED, checked before each track; a cancelled load leaves playlist unset
 * and a cancelled build returns null.
 */
package com.Veltafen.Ismail;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks with its header.
 */
final class Playlist {

    String id;
    String name;
    String description;
    String author;
    String category;
    String language;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.name);
        copyHeader(loader.playlist.description, loader.playlist.author, loader.playlist.category,
                loader.playlist.language);
        // The list is new, but the AudioItem objects in it are shared with the loader's playlist.
        items.addAll(loader.playlist.items);
    }

    private void copyHeader(String description, String author, String category, String language) {
        this.description = description;
        this.author = author;
        this.category = category;
        this.language = language;
    }

    /**
     * Reads a saved playlist from the app's private files, or writes one.
     */
    static final class PlaylistLoader {

        enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * load overwrites this with RUNNING at its start, so only a cancel made during the read
         * stops it.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Stops early, with no playlist, once the state becomes CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // Read order mirrors write: save time, id, name, four header texts, track count,
                // then four texts per track; texts saved as empty come back empty, not null.
                timestamp = in.readLong();
                final Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.copyHeader(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                // A file cut short throws EOFException, which becomes FAILED below; a count of
                // zero or less reads no tracks.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // On cancel, state stays CANCELLED and playlist keeps its earlier value.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoadState.FINISHED;
                }
            } catch (IOException ioEx) {
                state = LoadState.FAILED;
                throw ioEx;
            }
        }

        /**
         * Writes the current time as the save time, then the playlist. Missing texts are written
         * as empty ones.
         */
        void write(DataOutputStream out) throws IOException {
            // Writes the present time, not the timestamp field; the stream is left open for the
            // caller to close.
            out.writeLong(System.currentTimeMillis());
            for (String text : new String[] {playlist.id, playlist.name, playlist.description,
                    playlist.author, playlist.category, playlist.language}) {
                // writeUTF stores a 2-byte length, so a text over 65535 encoded bytes throws
                // UTFDataFormatException.
                out.writeUTF(text != null ? text : "");
            }
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                for (String text : new String[] {item.file, item.title, item.description, item.trackType}) {
                    out.writeUTF(text != null ? text : "");
                }
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track values.
     */
    static final class PlaylistBuilder {

        enum BuildState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile BuildState state = BuildState.PENDING;
        private final Playlist playlist;
        String description;
        String author;
        String category;
        String language;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * Adds one track for each file, taking the same index of the other arrays.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING; a cancelled builder stays cancelled.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // Other arrays must be at least as long as files: with 3 files and 2 titles, two
            // tracks are added, then index 2 throws ArrayIndexOutOfBoundsException. A cancel keeps
            // the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Header fields are read at this moment, so set them first; each call returns the same
            // Playlist object.
            playlist.copyHeader(description, author, category, language);
            state = BuildState.FINISHED;
            return playlist;
        }
    }
}
