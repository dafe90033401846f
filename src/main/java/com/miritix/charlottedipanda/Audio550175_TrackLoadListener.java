/*
 * Links a TrackLoader to Audio550175 for one track. A load result goes to showTrackInfo with the
 * captured item, and list errors only record the failing address.
 */
package com.miritix.charlottedipanda;

final class Audio550175_TrackLoadListener implements TrackLoader.Listener
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackLoadListener(Audio550175 audio, AudioItem item)
    {
      this.owner = audio;
      this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
      // The result is passed on as received, so any null handling is left to the screen.
      this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLoadError(String streamUri, int code)
    {
      // Only a missing or bad status list is recorded on the owner; other error codes are ignored.
      if ((code == TrackLoader.ERROR_BAD_LIST) || (code == TrackLoader.ERROR_NO_LIST))
        this.owner.lastFailedStreamUri = streamUri;
    }
  }
