/*
 * Holds the three tags read from a file; any one of them may be null.
 */
package com.Veltafen.Ismail;

/**
 * The tags of an audio file.
 */
final class MetadataInfo {

    final String artist;
    final String album;
    final String year;

    MetadataInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
