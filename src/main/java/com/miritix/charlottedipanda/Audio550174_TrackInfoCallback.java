package com.miritix.charlottedipanda;

final class Audio550174_TrackInfoCallback implements TrackCallback {

	final Audio550174 audio;

	final AudioItem track;

	Audio550174_TrackInfoCallback(Audio550174 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		track = audioitem;
	}

	/**
	 * Fills every track-info field before showDialog(2). Null metadata becomes empty strings, and
	 * the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackResult trackmetadata) {
		// removeDialog drops the cached dialog 3 so it is rebuilt on its next show.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = track.title;
		if (trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
