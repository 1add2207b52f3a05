package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * A track's tags as its file holds them; a field is null when the file does not say.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
