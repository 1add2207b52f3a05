/*
 * CacheItem records are kept in a LinkedHashMap keyed by uri, so the parcel writes them in
 * insertion order and the reader rebuilds that order. Lookups fall back to CacheItem.empty() for
 * unknown uris, while each setter creates a record on first use through record. Status changes
 * call the registered listener only after the lock is released.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvador.pikatanruakruak.ampuhmp3.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one CacheItem per remote uri. It decides where a track is cached, and
 * travels as a Parcelable between AudioCacheService and the loader and saver that keep it in a file.
 * Screens read and update it from background tasks, so every access is synchronized.
 */
public class AudioCacheMap implements MetadataLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * The listener is not written to the parcel, so a map rebuilt from a parcel has no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() { }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri gives CacheItem.empty() rather than null, so the getters below read its
        // fields without a null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemFileName(String uri) {
        // getName keeps only the part after the last separator; for example, "/cache/1a_song.mp3"
        // gives "1a_song.mp3".
        return new File(getItemPath(uri)).getName();
    }

    @Override
    public String getCacheDirPath() {
        return CacheSettings.getCacheDirPath();
    }

    /**
     * The file for uri in the cache directory: its last path segment, made unique by the uri's hash.
     */
    @Override
    public String generateItemPath(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        // A last segment of "live set.mp3" becomes "live_set.mp3". A uri with no path segment uses
        // "track".
        final String name = segment == null ? "track" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints the hash unsigned, so a hash of -1 gives "ffffffff". Two uris with
        // the same hash and the same name would share one path.
        return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public synchronized void setListener(StatusListener l) {
        listener = l;
    }

    @Override
    public synchronized void setItemSize(String uri, int size) {
        record(uri).size = size;
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheState status) {
        // The two setters take the lock separately, so another thread can see the new size before
        // the new status.
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheState status) {
        final StatusListener l;
        synchronized (this) {
            record(uri).state = status;
            l = listener;
        }
        // The listener is read under the lock but called after it, so the lock is not held while
        // the listener runs.
        if (l != null) l.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        record(uri).path = path;
    }

    @Override
    public synchronized void setItemCached(String uri, boolean cached) {
        record(uri).cached = cached;
    }

    /**
     * Takes no lock itself. Each caller either holds the lock or owns a new map that no other
     * thread has yet.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // After the count, each entry is written as uri, path, size, cached as 0 or 1, and state
        // name; createFromParcel must read in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // A count of 0 or less gives an empty map. A uri that appears twice reuses its record,
            // so the later fields overwrite the earlier ones.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.record(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.cached = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for an unknown state name, which
                // AudioCacheLoader turns into ERROR.
                item.state = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
