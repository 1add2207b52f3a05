package com.obvador.pikatanruakruak.ampuhmp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a remote track's info: asks its server for the file's headers, once per url (see
 * RemoteInfoCache). The result is null when the server does not serve the file.
 */
public class RemoteInfoTask extends TrackInfoTask<String, RemoteInfoCache.CacheItem> {

    public interface Listener extends ResultListener<RemoteInfoCache.CacheItem> { }

    /**
     * Hears any of the info lookups as stream metadata with the url that was looked up (html;
     * null where none was), or as an error when no tags were found. A stream fetch that fails
     * reports its url first and then the empty metadata, so that the url comes with it.
     */
    public abstract static class ProgressListener implements MetadataFetchTask.AudioListener, TrackInfoListener {
        private String failedUrl;

        public abstract void onMetadata(StreamMetadata metadata, String html);

        public abstract void onError(String message, String html);

        @Override
        public void onError(String url, int error) {
            failedUrl = url;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            onMetadata(metadata, failedUrl);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo != null) {
                onMetadata(StreamMetadata.empty(), null);
            } else {
                onError(null, null);
            }
        }
    }

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * For a screen whose callback takes a track's tags: a remote file's tags are not read, so it
     * gets none and shows the track's own title and description.
     */
    public RemoteInfoTask(final TrackInfoListener listener) {
        super(new Listener() {
            @Override
            public void onPostExecute(RemoteInfoCache.CacheItem item) {
                listener.onTrackInfo(null);
            }
        });
    }

    @Override
    protected RemoteInfoCache.CacheItem doInBackground(String... urls) {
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
}
