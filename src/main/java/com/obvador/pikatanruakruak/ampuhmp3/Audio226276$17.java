package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226276$17
		implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		this.owner.infoTitle = audioItem.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoExtra = "";
		this.owner.infoDescription = audioItem.description;
		this.owner.updateTrackInfo();
		this.owner.infoDialogShown = true;
		// The info fields are filled before preparing the dialog so it shows current values.
		this.owner.prepareInfoDialog();
		this.owner.showDialog(2);
	}

	final Audio226276 owner;
	final AudioItem audioItem;

	Audio226276$17(Audio226276 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
}
