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
		audio.removeDialog(3);
		Audio574980.access$5300(audio);
		Audio574980.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio574980.access$5100(audio);
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
