package com.obvador.pikatanruakruak.ampuhmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Looks up a remote track's info: asks its server for the file's headers, once per url (see
 * RemoteInfoCache). The result is null when the server does not serve the file.
 */
public class RemoteInfoTask extends TrackInfoTask<String, RemoteInfoCache.CacheItem> {

    public interface Listener extends ResultListener<RemoteInfoCache.CacheItem> { }

    /**
     * Hears a stream's metadata fetch as stream metadata with the url that was looked up (html;
     * null where none was). A stream fetch that fails reports its url first and then the empty
     * metadata, so that the url comes with it.
     */
    public abstract static class ProgressListener implements MetadataFetchTask.AudioListener {
        private String failedUrl;

        public abstract void onMetadata(StreamMetadata metadata, String html);

        @Override
        public void onError(String url, int error) {
            failedUrl = url;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            onMetadata(metadata, failedUrl);
        }
    }

    private TrackInfoListener trackInfoListener;
    /** The remote file's tags, read for a TrackInfoListener. */
    private TrackInfo trackInfo;

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * For a screen whose callback takes a track's tags: it gets the remote file's tags, or null
     * when the server does not serve the file or it holds none.
     */
    public RemoteInfoTask(TrackInfoListener listener) {
        super(null);
        trackInfoListener = listener;
    }

    @Override
    protected RemoteInfoCache.CacheItem doInBackground(String... urls) {
        if (trackInfoListener != null) trackInfo = readFileTags(urls[0]);
        RemoteInfoCache.CacheItem item = RemoteInfoCache.get(urls[0]);
        if (item != null) return item;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("HEAD");
            final int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) return null;
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        // A remote file is no live stream, so its server reports no stream status.
        item = new RemoteInfoCache.CacheItem(StreamMetadata.empty());
        RemoteInfoCache.put(urls[0], item);
        return item;
    }

    /**
     * Reads the remote file's tags as AssetInfoTask reads an asset's: null when it holds none or
     * cannot be read.
     */
    private static TrackInfo readFileTags(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(RemoteInfoCache.CacheItem item) {
        if (trackInfoListener == null) {
            super.onPostExecute(item);
            return;
        }
        trackInfoListener.onTrackInfo(item != null ? trackInfo : null);
    }
}
