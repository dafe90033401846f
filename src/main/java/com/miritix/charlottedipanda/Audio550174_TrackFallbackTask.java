package com.miritix.charlottedipanda;

final class Audio550174_TrackFallbackTask implements Runnable {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackFallbackTask(Audio550174 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		track = audioitem;
	}

	/**
	 * Same fields as the metadata callback, but always empty. Here the pending item is cleared
	 * before the fields are filled, not after.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
