/*
 * Receives the tag-reading result for one track and copies it into Audio550175's shared track-info
 * fields, then opens DIALOG_VIEW_TRACK_INFO. Along the way it forgets the finished trackInfoTask
 * and clears pendingTrackInfoItem; the fallback task resets the same state but with no tags.
 */
package com.miritix.charlottedipanda;

final class Audio550175_TrackInfoCallback implements TrackCallback
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackInfoCallback(Audio550175 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackResult result)
    {
      // The progress dialog is removed first so it no longer shows once the info dialog opens.
      this.owner.removeDialog(Audio550175.DIALOG_TRACK_INFO_DOWNLOADING);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      if (result != null)
      {
        // The tags are copied as given, so a null field inside a non-null result is passed on
        // unchanged.
        this.owner.trackInfoArtist = result.artist;
        this.owner.trackInfoAlbum = result.album;
        this.owner.trackInfoYear = result.year;
      }
      else
      {
        // Without metadata, the fields are blanked so values from a previously shown track do not
        // appear.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      // The shoutcast field is cleared on both branches, since a tag result never supplies it.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The scroll offset starts at 0 for each newly shown track.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackInfoItem = null;
      // All fields are set before this, so the dialog reads the current track's values.
      this.owner.showDialog(Audio550175.DIALOG_VIEW_TRACK_INFO);
    }
  }
