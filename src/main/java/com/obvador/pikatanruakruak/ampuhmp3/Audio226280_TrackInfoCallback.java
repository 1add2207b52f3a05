/*
 * Copies a TrackInfo result for one item into the owner's track-info fields, then replaces dialog
 * 3 with dialog 2. The title and description always come from the item, and the shoutcast field is
 * always blanked.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226280_TrackInfoCallback implements TrackInfoListener
{
   final AudioItem item;
   final Audio226280 owner;

   Audio226280_TrackInfoCallback(Audio226280 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null info sets artist, album and year to empty strings, so none of these fields is left
      // null.
      if (info != null)
      {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.showingTrackInfo = true;
      // updateTrackInfoDisplay runs only after all fields are set and showingTrackInfo is true.
      this.owner.updateTrackInfoDisplay();
      this.owner.showDialog(2);
   }
}
