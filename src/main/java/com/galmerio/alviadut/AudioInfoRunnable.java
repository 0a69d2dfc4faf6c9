/*
 * Runnable that closes the getting-track-info dialog, clears the pending lookup, fills the
 * activity's track-info fields from the item alone, with blank artist, album, year and shoutcast,
 * resets scrolling and shows the track-info dialog.
 */
package com.galmerio.alviadut;

final class AudioInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio574980 audio;

	AudioInfoRunnable(final Audio574980 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio574980.DIALOG_GETTING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio574980.DIALOG_TRACK_INFO);
	}
}
