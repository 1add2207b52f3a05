package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
