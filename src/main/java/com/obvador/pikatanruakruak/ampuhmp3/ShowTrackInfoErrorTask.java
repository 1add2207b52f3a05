/*
 * Runnable that removes dialog 3 on owner, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio226286 owner;

    ShowTrackInfoErrorTask(Audio226286 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
