/*
 * Keeps cache items in insertion order, keyed by URI, and its setters create an item on first use.
 * Only setState informs the listener; the other setters and read change fields silently. write
 * emits a count followed by five fields per item, and read rebuilds a map from the same sequence.
 * The parcel form wraps those bytes in a single byte array.
 */
package com.Veltafen.Ismail;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Veltafen.Ismail.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items in memory, keyed by URI. An item is created the first time a value is
 * set for its URI. The map is handed between services as a Parcelable and stored on disk through
 * {@link #write(DataOutputStream)} and {@link #read(DataInputStream)}, which the parcel form
 * reuses.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The parcel holds one byte array made by writeToParcel. A read failure is
                // rethrown unchecked, because createFromParcel can't throw IOException.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException ioEx) {
                throw new IllegalStateException(ioEx);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * A LinkedHashMap keeps insertion order, so write and read preserve the order in which URIs
     * were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Null until setListener is called; until then setState skips the notification.
     */
    private Listener listener;

    /**
     * Any setter adds the URI to the map this way, which makes contains true for it.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    @Override
    public void setState(String uri, int priority, CacheState state) {
        // Priority is set before the state, so the listener sees the item with its new priority
        // already in place.
        setPriority(uri, priority);
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheState state) {
        item(uri).state = state;
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // A missing URI gets a fresh empty item that isn't stored, so changes made to it are lost
        // and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFilePath(String uri) {
        // Uri.encode escapes '/' and spaces too, so the whole URI becomes a single file name in
        // the cache directory; for example, "a/b c" becomes "a%2Fb%20c".
        return new File(getCacheDirectory(), Uri.encode(uri)).getPath();
    }

    @Override
    public String createTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Strings go through writeUTF, whose encoded form is limited to 65535 bytes, so path and
        // state must be non-null.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeInt(item.priority);
            // The state is stored by enum name, so renaming or removing a CacheState constant
            // makes saved data fail in read's valueOf.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map. A URI that repeats reuses its item, so the
        // later fields win.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.priority = in.readInt();
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same format as the file, written into memory. An over-long string's
        // UTFDataFormatException is rethrown unchecked.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException ioEx) {
            throw new IllegalStateException(ioEx);
        }
        dest.writeByteArray(bytes.toByteArray());
    }
}
