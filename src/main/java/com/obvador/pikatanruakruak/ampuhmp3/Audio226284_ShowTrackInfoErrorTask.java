package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that the track info could not be fetched.
 */
final class Audio226284_ShowTrackInfoErrorTask implements Runnable {
    final Audio226284 this$0;

    Audio226284_ShowTrackInfoErrorTask(final Audio226284 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
