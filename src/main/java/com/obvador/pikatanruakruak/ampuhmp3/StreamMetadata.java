package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * A live stream's status as its server reports it: online or not, listener figures, bitrate and the
 * title now playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one shared instance that means "no metadata"; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
