package com.miritix.charlottedipanda;

/**
 * Forwards load results for the single track captured at creation.
 */
final class Audio550171_TrackLoadListener implements TrackLoader.Listener {

	final Audio550171 audio;

	final AudioItem track;

	Audio550171_TrackLoadListener(Audio550171 audio, AudioItem audioitem) {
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
		audio.showTrackInfoDialog(track, trackresult);
	}
}
