/*
 * Handles each download intent on the IntentService worker thread, one at a time. It first
 * broadcasts DOWNLOADING with the source and target. It then opens the connection, rejects non-2xx
 * codes and refused content types, and copies the body to the target path. It ends with either
 * DOWNLOADED, which echoes the AUTOPLAY flag, or ERROR, which carries the exception text.
 */
package com.Veltafen.Ismail;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI to a local path and reports its progress as broadcasts.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");

        final Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra("com.example.player.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The caller's Accept value is passed through unchanged.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // A status outside 200–299 becomes an IOException and so reaches the same ERROR
            // broadcast; a 404, for example, fails before the target file is opened.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // Replies whose Content-Type starts with an unacceptable type are refused unread.
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Only the reply's type is lowercased, so refused entries must be lowercase to
                    // match. The test is a prefix check: an entry text/html refuses text/html;
                    // charset=UTF-8.
                    if (type.toLowerCase(Locale.ROOT).startsWith(refused)) {
                        throw new IOException("Unacceptable Content-Type " + type + " for " + fromUri);
                    }
                }
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toPath)) {
                final byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            final Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.example.player.extra.TO_PATH", toPath);
            downloaded.putExtra("com.example.player.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException ioEx) {
            final Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.example.player.extra.ERROR_MESSAGE", ioEx.toString());
            sendBroadcast(error);
        } finally {
            // disconnect runs on every path once a connection exists.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(String name, String fromUri) {
        // Each action is the fixed prefix plus the outcome name, and every broadcast carries the
        // source URI.
        final Intent broadcast = new Intent("com.example.player.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        return broadcast;
    }
}
