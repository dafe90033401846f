package com.miritix.charlottedipanda;

import android.widget.Toast;

final class Audio550174_TrackErrorTask implements Runnable {

	final Audio550174 audio;

	Audio550174_TrackErrorTask(Audio550174 audio) {
		super();
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast. No track-info field or showingTrackInfo changes.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
				.show();
	}
}
