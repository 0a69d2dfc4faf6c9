/*
 * Callback that, once item info loads, closes the progress dialog, fills the track-info fields
 * from the item and the loaded info, clears the pending item and shows the track-info dialog.
 */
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
		audio.removeDialog(Audio574980.DIALOG_GETTING_TRACK_INFO);
		audio.infoTask = null;

		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled.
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
		
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingItem = null;

		audio.showDialog(Audio574980.DIALOG_TRACK_INFO);
	}
}
