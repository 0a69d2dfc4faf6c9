/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.galmerio.alviadut;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	private final Audio574980 audio;

	@Override
	public final void run() {
		audio.removeDialog(Audio574980.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	AudioToastRunnable(final Audio574980 audio) {
		this.audio = audio;
	}
}
