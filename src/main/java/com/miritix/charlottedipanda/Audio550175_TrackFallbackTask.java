package com.miritix.charlottedipanda;

final class Audio550175_TrackFallbackTask implements Runnable
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackFallbackTask(Audio550175 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // No metadata is available on this path, so these fields are cleared to avoid showing a
      // previous track's details.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // Opened only after every field is assigned.
      this.owner.showDialog(2);
    }
  }
