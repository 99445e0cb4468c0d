package com.Veltafen.Ismail;

final class Audio231057$16 implements MetadataFetchTask.Callback {
	final Audio231057 audio;
    final AudioItem item;

    Audio231057$16(Audio231057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio231057.access$3100(audio, item, shoutcastInfo);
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
