package com.Veltafen.Ismail;

final class Audio231057$18 implements Runnable {
	final Audio231057 audio;
    final AudioItem item;

    Audio231057$18(Audio231057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's title and description. Every other track field is
     * blanked before dialog 2 opens.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio231057.access$5100(audio);
        Audio231057.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio231057.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
