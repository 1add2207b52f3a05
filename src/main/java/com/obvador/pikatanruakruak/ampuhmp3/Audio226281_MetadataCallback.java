package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_MetadataCallback implements MetadataFetchTask.AudioListener {
    final /* synthetic */ Audio226281 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio226281_MetadataCallback(Audio226281 audio226281, AudioItem audioItem) {
        this.this$0 = audio226281;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message for later display; all other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
