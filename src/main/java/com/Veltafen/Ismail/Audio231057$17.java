package com.Veltafen.Ismail;

final class Audio231057$17 implements MetadataInfoListener {
	final Audio231057 audio;
    final AudioItem item;

    Audio231057$17(Audio231057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataInfo(MetadataInfo metadataInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never show together.
        audio.removeDialog(3);
        Audio231057.access$5100(audio);
        audio.trackInfoTitle = item.title;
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
        Audio231057.access$4900(audio);
        // All fields and the flag are set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        Audio231057.access$5300(audio);
        audio.showDialog(2);
    }
}
