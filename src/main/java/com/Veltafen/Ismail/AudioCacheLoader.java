/*
 * Runs on the IntentService worker thread and reads the named app-private file into an
 * AudioCacheMap. It broadcasts LOADED with the map, or ERROR without it, and both carry the
 * filename back.
 */
package com.Veltafen.Ismail;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from the app's private files and broadcasts it to the
 * {@link AudioCacheService}.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", filename);
        // A missing file throws FileNotFoundException, which is an IOException, so it ends in
        // ERROR. The stream is closed before the broadcast.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result.putExtra("com.example.player.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            result.setAction("com.example.player.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException ioEx) {
            result.setAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
