/*
 * Closes dialog 3 on the owner screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226280_ShowTrackInfoErrorTask implements Runnable
{
   final Audio226280 owner;

   Audio226280_ShowTrackInfoErrorTask(Audio226280 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
