/*
 * Copies a looked-up TrackInfo for one item into the owner screen's track-info fields, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, and the shoutcast
 * field is always blanked.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226276_TrackInfoCallback
		implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, not null, so the dialog
		// can still show the item's title and description.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = audioItem.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.prepareInfoDialog();
		this.owner.showDialog(2);
	}

	final Audio226276 owner;
	final AudioItem audioItem;

	Audio226276_TrackInfoCallback(Audio226276 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
}
