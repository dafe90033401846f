/*
 * Links a TrackLoader to the owning screen for one track. A load result goes to
 * showTrackInfoDialog, and list errors only record the failing address.
 */
package com.miritix.charlottedipanda;

/**
 * Forwards load results for the single track captured at creation.
 */
final class Audio550171_TrackLoadListener implements TrackLoader.Listener {

	final Audio550171 audio;

	final AudioItem track;

	Audio550171_TrackLoadListener(Audio550171 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onLoadError(String streamUri, int code) {
		// Only a missing or bad status list records the address; all other codes are ignored.
		if (code == TrackLoader.ERROR_BAD_LIST || code == TrackLoader.ERROR_NO_LIST) {
			audio.lastFailedStreamUri = streamUri;
		}
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		// The result is passed on as received, so any null handling is left to the screen.
		audio.showTrackInfoDialog(track, result);
	}
}
