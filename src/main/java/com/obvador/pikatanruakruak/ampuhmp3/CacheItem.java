package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * One entry of the download cache index (AudioCacheMap): the file a remote track is cached in, its
 * size, whether the file is complete, and the track's cache or playback state.
 */
public class CacheItem {

    /**
     * The states a cached track goes through, from queued to downloaded and on to playback.
     * NONE is the state of a track that the cache does not know.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public int size;
    public boolean cached;
    public CacheState state = CacheState.NONE;

    /**
     * The shared item that stands for "not in the cache".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
