/*
 * Holds one track's immutable fields; the audio screen checks trackType against "stream" to pick a
 * server fetch over a tag read.
 */
package com.Veltafen.Ismail;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** A URL or a local path. */
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
