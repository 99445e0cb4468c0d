/*
 * Runs on the IntentService worker thread. The map arrives as a Parcelable extra and is written to
 * the named file with MODE_PRIVATE, which replaces earlier contents, and then SAVED or ERROR is
 * broadcast with the filename.
 */
package com.Veltafen.Ismail;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to the app's private files and broadcasts the result to
 * the {@link AudioCacheService}.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.example.player.extra.AUDIO_CACHE");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", filename);
        // Closing the buffered stream flushes it inside the try, so a failed final write still
        // ends in ERROR, and SAVED is sent only after the file is complete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
            result.setAction("com.example.player.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException ioEx) {
            result.setAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
