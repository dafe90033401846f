/*
 * Failure path of the track-info request on Audio550174: it removes DIALOG_PROGRESS and leaves
 * every stored track-info value as it was.
 */
package com.miritix.charlottedipanda;

import android.widget.Toast;

final class Audio550174_TrackErrorTask implements Runnable {

	final Audio550174 audio;

	Audio550174_TrackErrorTask(Audio550174 audio) {
		super();
		this.audio = audio;
	}

	/**
	 * Closes the progress dialog and shows a long toast. No track-info field or showingTrackInfo changes.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio550174.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
