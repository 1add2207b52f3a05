/*
 * Runnable that closes dialog 3 on the owner activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226283_ShowTrackInfoErrorTask implements Runnable {

    final Audio226283 owner;

    Audio226283_ShowTrackInfoErrorTask(final Audio226283 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
