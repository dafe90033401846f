/*
 * Failure path of the track-info request: it runs on the screen's thread, removes dialog 3 and
 * leaves all earlier track-info state as it was.
 */
package com.miritix.charlottedipanda;

import android.widget.Toast;

final class Audio550171_TrackErrorTask implements Runnable {

	final Audio550171 audio;

	Audio550171_TrackErrorTask(Audio550171 audio) {
		super();
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast. No track-info field or showingTrackInfo changes.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
