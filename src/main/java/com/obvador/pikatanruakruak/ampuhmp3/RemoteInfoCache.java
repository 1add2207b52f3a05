package com.obvador.pikatanruakruak.ampuhmp3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The info found for remote tracks, kept per url so that each track is looked up once.
 */
public final class RemoteInfoCache {

    /**
     * A remote track's info: the stream metadata its server sends with it, or
     * StreamMetadata.empty() when it sends none.
     */
    public static final class CacheItem {
        public final StreamMetadata metadata;

        CacheItem(StreamMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private static final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    private RemoteInfoCache() { }

    static CacheItem get(String url) {
        return items.get(url);
    }

    static void put(String url, CacheItem item) {
        items.put(url, item);
    }
}
