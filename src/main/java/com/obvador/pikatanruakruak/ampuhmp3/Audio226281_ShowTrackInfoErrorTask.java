package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226281_ShowTrackInfoErrorTask implements Runnable {
    final Audio226281 owner;

    Audio226281_ShowTrackInfoErrorTask(Audio226281 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed and a long toast tells the user the info could not be obtained.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
