/*
 * Closes dialog 3 on the owner screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226284_ShowTrackInfoErrorTask implements Runnable {
    final Audio226284 owner;

    Audio226284_ShowTrackInfoErrorTask(final Audio226284 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
