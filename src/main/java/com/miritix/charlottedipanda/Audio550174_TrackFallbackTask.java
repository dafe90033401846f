/*
 * Shows DIALOG_TRACK_INFO for one track when no tags were read, using only the item's title and
 * description. It also drops the screen's metadataTask and pendingItem references so neither
 * points at the finished request.
 */
package com.miritix.charlottedipanda;

final class Audio550174_TrackFallbackTask implements Runnable {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackFallbackTask(Audio550174 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}

	/**
	 * Same fields as the metadata callback, with the tags always empty. Here the pending item is cleared
	 * before the fields are filled, not after.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio550174.DIALOG_PROGRESS);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		// Resets the stored scroll offset so the new track's text does not reuse the previous
		// position.
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio550174.DIALOG_TRACK_INFO);
	}
}
