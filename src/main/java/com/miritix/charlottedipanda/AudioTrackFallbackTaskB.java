package com.miritix.charlottedipanda;

final class AudioTrackFallbackTaskB implements Runnable {

	final Audio550174 audio;

	final AudioItem track;

	AudioTrackFallbackTaskB(Audio550174 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		track = audioitem;
	}

	/**
	 * Same fields as the metadata callback, but always empty. Here access$5500 runs before the
	 * fields are filled, not after.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio550174.access$5300(audio);
		Audio550174.access$5500(audio);
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		Audio550174.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
