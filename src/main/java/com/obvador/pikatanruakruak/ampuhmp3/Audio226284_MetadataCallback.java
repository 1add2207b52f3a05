package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Called back with metadata for one item of the activity that created it.
 */
final class Audio226284_MetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio226284 this$0;
    final AudioItem val$item;

    Audio226284_MetadataCallback(final Audio226284 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String str, final int n) {
        // Only codes -1 and -3 keep the error text; other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastErrorHtml = str;
                break;
            }
        }
    }

    @Override
    public final void onMetadata(final StreamMetadata trackInfo) {
        this.this$0.showStreamTrackInfo(this.val$item, trackInfo);
    }
}
