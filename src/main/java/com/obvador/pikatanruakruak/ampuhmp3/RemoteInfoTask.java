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

    public RemoteInfoTask(Listener listener) {
        super(listener);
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
