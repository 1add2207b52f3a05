package com.obvador.pikatanruakruak.ampuhmp3;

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
}
