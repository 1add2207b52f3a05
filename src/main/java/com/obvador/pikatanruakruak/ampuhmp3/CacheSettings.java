package com.obvador.pikatanruakruak.ampuhmp3;

import android.os.Environment;

/**
 * Settings of the download cache: where cached tracks are stored and which upkeep the screens do
 * on their cache records.
 */
public final class CacheSettings {

    private CacheSettings() { }

    /**
     * True when the storage that holds the cache directory can be written.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's own cache directory on the shared storage.
     */
    public static String getCacheDirPath() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.obvador.pikatanruakruak.ampuhmp3/cache/audio";
    }

    /**
     * While caching is enabled, a cache record stays cached as long as its file is there.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Queued downloads are started again when a screen brings its cache records up to date.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
