package com.obvador.pikatanruakruak.ampuhmp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A track list on a server (an M3U playlist), which a playlist expands into its remote tracks.
 */
public final class RemoteList {

    private RemoteList() { }

    /**
     * True for a track type that names a list of tracks rather than one track.
     */
    public static boolean isList(String type) {
        return "audio/x-mpegurl".equalsIgnoreCase(type) || "audio/mpegurl".equalsIgnoreCase(type);
    }

    /**
     * The tracks that the list at url names, with the titles of its #EXTINF lines and the list's
     * description; null when the list cannot be read, so that it stays one track until a refresh.
     */
    public static List<AudioItem> read(String url, String description) {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = "";
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        final String trackUrl = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(trackUrl, title, description, AudioItem.Source.REMOTE));
                        title = "";
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
        return items;
    }
}
