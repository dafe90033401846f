/*
 * Links a TrackLoader to Audio550174 for one track. A load result goes to showTrackInfo, and list
 * errors only record the failing address in lastFailedStreamUri.
 */
package com.miritix.charlottedipanda;

/**
 * Forwards load results for the single track captured at creation.
 */
final class Audio550174_TrackLoadListener implements TrackLoader.Listener {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackLoadListener(Audio550174 audio, AudioItem track) {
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
		audio.showTrackInfo(track, result);
	}
}
