/*
 * Receives the tag-reading result for one track and writes it into the owning screen's shared
 * track-info fields, then opens the info dialog. It ends the wait dialog, forgets the finished
 * task and clears pendingInfoItem, the same state the fallback task resets.
 */
package com.miritix.charlottedipanda;

final class Audio550171_TrackInfoCallback implements TrackCallback {

	final Audio550171 audio;

	final AudioItem track;

	Audio550171_TrackInfoCallback(Audio550171 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}

	/**
	 * Fills every track-info field before showDialog(2). Null metadata becomes empty strings, and
	 * the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackResult result) {
		// removeDialog drops the cached dialog 3 so it is rebuilt on its next show.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = track.title;
		if (result != null) {
			// The tags are copied as given, so a null field inside a non-null result is passed on
			// unchanged.
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		// The scroll offset starts at 0 for each newly shown track.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
