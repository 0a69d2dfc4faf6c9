package com.galmerio.alviadut;

final class ItemInfoCallback implements ItemInfoListener {
	private final AudioItem item;
	private final Audio574980 audio;

	ItemInfoCallback(final Audio574980 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ItemInfo aItemInfo) {
		audio.removeDialog(3);
		Audio574980.access$5300(audio);

		audio.trackInfoTitle = item.title;
		if (aItemInfo != null) {
			audio.trackInfoArtist = aItemInfo.artist;
			audio.trackInfoAlbum = aItemInfo.album;
			audio.trackInfoYear = aItemInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio574980.access$5100(audio);

		audio.showingTrackInfo = true;
		Audio574980.access$5500(audio);

		audio.showDialog(2);
	}
}
