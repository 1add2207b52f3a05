package com.obvador.pikatanruakruak.ampuhmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info, handing its result to a listener on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface ResultListener<Result> {
        void onPostExecute(Result result);
    }

    private final ResultListener<Result> listener;

    protected TrackInfoTask(ResultListener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        listener.onPostExecute(result);
    }

    /**
     * The tags of the file that the retriever was given: its artist, album and year, or null when
     * it holds none of them.
     */
    protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist != null || info.album != null || info.year != null ? info : null;
    }
}
