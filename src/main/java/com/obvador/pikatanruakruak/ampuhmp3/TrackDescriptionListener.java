package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Hears the info lookup of a bundled or remote track as a description: the tags that a bundled
 * file holds (artist, album, year), joined by commas, or null when the lookup found none.
 */
public abstract class TrackDescriptionListener implements TrackInfoListener {

    public abstract void onTrackInfoReady(String description);

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        String description = null;
        if (trackInfo != null) {
            for (String tag : new String[] { trackInfo.artist, trackInfo.album, trackInfo.year }) {
                if (tag != null && tag.length() > 0) {
                    description = description == null ? tag : description + ", " + tag;
                }
            }
        }
        onTrackInfoReady(description);
    }
}
