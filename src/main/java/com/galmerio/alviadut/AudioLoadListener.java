/*
 * Listener for a TrackInfoDownloadTask that shows the item's track info once metadata arrives and,
 * on a parse or fetch error, records the failing URI in the activity.
 */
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
		audio.showTrackInfo(item, aMetadata);
	}

	@Override
	public final void onLoadError(final String uri, final int code) {
		if (code == TrackInfoDownloadTask.ERROR_PARSE || code == TrackInfoDownloadTask.ERROR_FETCH) {
			audio.lastBad7HtmlUri = uri;
		}
	}

}
