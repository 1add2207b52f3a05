/*
 * Passes stream metadata for one item to the owner's showTrackInfo. On error code -3 or -1 it
 * stores the error's message string in lastFailedHtml; any other code changes nothing.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226280_MetadataCallback implements MetadataFetchTask.AudioListener
{
   final AudioItem item;
   final Audio226280 owner;

   Audio226280_MetadataCallback(Audio226280 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code)
   {
      switch(code)
      {
      case -3:
      case -1:
         this.owner.lastFailedHtml = message;
         break;
      default:
         break;
      }

   }
}
