package com.obvador.pikatanruakruak.ampuhmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is the line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * The result is StreamMetadata.empty() when the page cannot be read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener extends ResultListener<StreamMetadata> { }

    /**
     * Hears a fetch's metadata, or the url and an error code when it fails.
     */
    public interface AudioListener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int error);
    }

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Stream servers send the stream itself to players; the status page goes to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) page.write(buffer, 0, n);
            }
            finally {
                connection.disconnect();
            }
            final String body = page.toString("UTF-8").replaceAll("(?is).*<body>|</body>.*", "");
            final String[] fields = body.split(",", 7);
            final StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        }
        catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }
}
