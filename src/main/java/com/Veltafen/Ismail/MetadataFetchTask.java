/*
 * Runs the fetch on a background thread and reports on the main thread through its callback.
 * doInBackground reads the root page of the stream's host, checks it for the word shoutcast, then
 * pulls labelled fields from it with a regex. The page and the parsed info are kept in fields for
 * onPostExecute.
 */
package com.Veltafen.Ismail;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a stream's server and reads the stream title and the current song
 * from it. The result code is 0 when both were read, -1 for a page that isn't a status page, -2
 * when no page could be read, and -3 for a status page without the song.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, Integer> {

    interface Callback {
        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

        void onResult(String html, int resultCode);
    }

    /** A stream never ends, so no more than this is read of the page. */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Callback callback;
    private String html;
    private ShoutcastInfo info;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... streamUrls) {
        try {
            // The stream URL is resolved against "/", so the root page of the same host and port
            // is read rather than the stream's path.
            html = readPage(new URL(new URL(streamUrls[0]), "/"));
        } catch (IOException ioEx) {
            // No page was read, so html stays null in the onResult call.
            return -2;
        }
        if (!html.toLowerCase(Locale.ROOT).contains("shoutcast")) {
            return -1;
        }
        final String song = field(html, "Current Song");
        if (song == null) {
            return -3;
        }
        final String title = field(html, "Stream Title");
        // A missing stream title becomes an empty string; only the song is required for code 0.
        info = new ShoutcastInfo(title != null ? title : "", song);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        // info is set only for code 0; onShoutcastInfo then comes first, and onResult always
        // follows.
        if (info != null) {
            callback.onShoutcastInfo(info);
        }
        callback.onResult(html, resultCode);
    }

    private static String readPage(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Stream servers show their status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                // The size check comes before each read, so up to one buffer beyond 64 KiB can be
                // kept, at most 73727 bytes.
                for (int read; page.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, read);
                }
            }
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text that follows a label such as "Current Song:" in the page's table, or null.
     */
    private static String field(String html, String label) {
        // Matches the label and colon, skips whitespace and any tags, then captures text up to the
        // next '<'. For example, Current Song:</td><td><b>A &amp; B gives A & B once Html.fromHtml
        // decodes the entity.
        final Matcher matcher = Pattern.compile(Pattern.quote(label) + ":\\s*(?:<[^>]*>\\s*)*([^<]+)",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!matcher.find()) {
            return null;
        }
        final String text = Html.fromHtml(matcher.group(1)).toString().trim();
        // Text that is only whitespace counts as missing.
        return text.length() > 0 ? text : null;
    }
}
