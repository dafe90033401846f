package com.miritix.charlottedipanda;

final class Audio550175_TrackInfoCallback implements TrackCallback
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackInfoCallback(Audio550175 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackResult metadata)
    {
      // Dialog 3 is removed first so it no longer shows once dialog 2 opens.
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      if (metadata != null)
      {
        this.owner.trackInfoArtist = metadata.artist;
        this.owner.trackInfoAlbum = metadata.album;
        this.owner.trackInfoYear = metadata.year;
      }
      else
      {
        // Without metadata, the fields are blanked so values from a previously shown track do not
        // appear.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackInfoItem = null;
      // All fields are set before this, so the dialog reads the current track's values.
      this.owner.showDialog(2);
    }
  }
