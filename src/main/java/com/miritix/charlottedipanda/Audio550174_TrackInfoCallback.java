/*
 * Receives the tag-reading result for one track and copies it into Audio550174's shared track-info
 * fields, then opens DIALOG_TRACK_INFO. Along the way it ends the progress dialog, forgets the
 * finished metadataTask and clears pendingItem, the same state the fallback task resets.
 */
package com.miritix.charlottedipanda;

final class Audio550174_TrackInfoCallback implements TrackCallback {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackInfoCallback(Audio550174 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}

	/**
	 * Fills every track-info field before the info dialog shows. Null metadata becomes empty strings, and
	 * the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackResult result) {
		// removeDialog drops the cached progress dialog so it is rebuilt on its next show.
		audio.removeDialog(Audio550174.DIALOG_PROGRESS);
		audio.metadataTask = null;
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
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(Audio550174.DIALOG_TRACK_INFO);
	}
}
