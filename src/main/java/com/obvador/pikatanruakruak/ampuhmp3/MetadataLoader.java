package com.obvador.pikatanruakruak.ampuhmp3;

import com.obvador.pikatanruakruak.ampuhmp3.CacheItem.CacheState;

/**
 * Reads and updates the download cache index: one record per remote uri.
 */
public interface MetadataLoader {

    /**
     * Told of every status that is set on a record.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheState status);
    }

    boolean containsItem(String uri);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    CacheState getItemStatus(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String getCacheDirPath();

    String generateItemPath(String uri);

    void setListener(StatusListener listener);

    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheState status);

    void setItemStatus(String uri, CacheState status);

    void setItemPath(String uri, String path);

    void setItemCached(String uri, boolean cached);
}
