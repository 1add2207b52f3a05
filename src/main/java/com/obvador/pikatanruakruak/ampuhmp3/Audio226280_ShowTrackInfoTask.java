/*
 * Shows dialog 2 for an item using only its title and description. Artist, album, year and
 * shoutcast are set to empty strings, then the view is refreshed.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226280_ShowTrackInfoTask implements Runnable
{
   final AudioItem item;
   final Audio226280 owner;

   Audio226280_ShowTrackInfoTask(Audio226280 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      // updateTrackInfoDisplay runs here before the fields are set, whereas
      // Audio226280_TrackInfoCallback calls it after them.
      this.owner.updateTrackInfoDisplay();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
