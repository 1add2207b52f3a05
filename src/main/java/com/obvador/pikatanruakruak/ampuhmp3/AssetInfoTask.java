package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags, its artist, album and year, from the asset file itself. The
 * listener gets null when the file holds none of them or cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(final TrackInfoListener listener) {
        super(new ResultListener<TrackInfo>() {
            @Override
            public void onPostExecute(TrackInfo trackInfo) {
                listener.onTrackInfo(trackInfo);
            }
        });
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
