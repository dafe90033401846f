/*
 * Shows DIALOG_VIEW_TRACK_INFO for one track when no tags were read, using only the item's title
 * and description. It also drops the screen's trackInfoTask and pendingTrackInfoItem references;
 * unlike the callback, it clears the pending item before filling the fields.
 */
package com.miritix.charlottedipanda;

final class Audio550175_TrackFallbackTask implements Runnable
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackFallbackTask(Audio550175 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(Audio550175.DIALOG_TRACK_INFO_DOWNLOADING);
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
      // The scroll offset is reset so the new track's text opens from its start rather than from
      // the last stored position.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // Opened only after every field is assigned.
      this.owner.showDialog(Audio550175.DIALOG_VIEW_TRACK_INFO);
    }
  }
