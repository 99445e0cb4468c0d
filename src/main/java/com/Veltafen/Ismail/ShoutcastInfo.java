/*
 * Two final texts, each holding whatever the caller passed, null included.
 */
package com.Veltafen.Ismail;

/**
 * What a stream server's status page tells of the stream.
 */
final class ShoutcastInfo {

    final String streamTitle;
    final String currentSong;

    ShoutcastInfo(String streamTitle, String currentSong) {
        this.streamTitle = streamTitle;
        this.currentSong = currentSong;
    }
}
