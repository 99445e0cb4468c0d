package com.Veltafen.Ismail;

import android.widget.Toast;

final class Audio231057$19 implements Runnable {
	final Audio231057 audio;

    Audio231057$19(Audio231057 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of any track info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
