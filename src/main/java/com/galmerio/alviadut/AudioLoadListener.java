package com.galmerio.alviadut;

final class AudioLoadListener implements TrackInfoDownloadTask.AudioLoaderListener {
	final AudioItem item;
	final Audio574980 audio;
	
	AudioLoadListener(final Audio574980 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata aMetadata) {
		Audio574980.access$3300(audio, item, aMetadata);
	}

	@Override
	public final void onLoadError(final String html, final int aRequestId) {
		if (aRequestId == -3 || aRequestId == -1) { 
			audio.lastBadHtml = html;
		}
	}

}
