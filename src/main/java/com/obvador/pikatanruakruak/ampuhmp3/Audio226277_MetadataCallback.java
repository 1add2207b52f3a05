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
    public final void onError(final String url, final int error) {
        // Only codes -3 and -1 keep the url, as the last page HTML; all other codes are ignored.
        switch (error) {
        case -3:
        case -1:
            audio.lastPageHtml = url;
            break;
        default:
            break;
        }
    }
}
