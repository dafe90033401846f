/*
 * Shows the info dialog for one track when no tags were read, using only the item's own title and
 * description. It also drops the screen's infoTask and pendingInfoItem references.
 */
package com.miritix.charlottedipanda;

final class Audio550171_TrackFallbackTask implements Runnable {

	final Audio550171 audio;

	final AudioItem track;

	Audio550171_TrackFallbackTask(Audio550171 audio, AudioItem track) {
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
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		// Resets the stored scroll offset so the new track's text does not reuse the previous
		// position.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
