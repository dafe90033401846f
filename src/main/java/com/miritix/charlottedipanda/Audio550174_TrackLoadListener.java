package com.miritix.charlottedipanda;

/**
 * Forwards load results for the single track captured at creation.
 */
final class Audio550174_TrackLoadListener implements TrackLoader.Listener {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackLoadListener(Audio550174 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		track = audioitem;
	}

	@Override
	public final void onLoadError(String s, int i) {
		// Only codes -3 and -1 record the text; all other codes are ignored.
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}

	@Override
	public final void onTrackLoaded(TrackResult trackresult) {
		audio.showTrackInfo(track, trackresult);
	}
}
