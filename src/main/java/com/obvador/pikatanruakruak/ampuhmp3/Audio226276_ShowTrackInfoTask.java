/*
 * Shows the track info dialog, 2, for an item after closing dialog 3. Only the item's own title
 * and description are used, and artist, album, year and Shoutcast are blanked.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226276_ShowTrackInfoTask
		implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// Prepared before the fields are set here, unlike the track info path.
		owner.prepareInfoDialog();
		this.owner.trackInfoTitle = audioItem.title;
		// Blanked rather than left as they were, so values from a previous track never carry into
		// this dialog.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = audioItem.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio226276 owner;
	final AudioItem audioItem;

	Audio226276_ShowTrackInfoTask(Audio226276 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
}
