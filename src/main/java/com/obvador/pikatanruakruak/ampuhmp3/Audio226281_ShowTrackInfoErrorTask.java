package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226281_ShowTrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio226281 this$0;

    Audio226281_ShowTrackInfoErrorTask(Audio226281 audio226281) {
        this.this$0 = audio226281;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed and a long toast, duration 1, tells the user the info could not be
        // obtained.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
