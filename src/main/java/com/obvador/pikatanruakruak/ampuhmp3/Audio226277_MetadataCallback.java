package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226277_MetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio226277 audio;
    final AudioItem item;

    Audio226277_MetadataCallback(final Audio226277 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // Only codes -3 and -1 keep the message, as the last page HTML; all other codes are
        // ignored.
        switch (statusCode) {
        case -3:
        case -1:
            audio.lastPageHtml = message;
            break;
        default:
            break;
        }
    }
}
