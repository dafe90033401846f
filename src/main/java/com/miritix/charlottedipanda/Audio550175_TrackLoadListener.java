package com.miritix.charlottedipanda;

final class Audio550175_TrackLoadListener implements TrackLoader.Listener
{
    final AudioItem item;
    final Audio550175 owner;

    Audio550175_TrackLoadListener(Audio550175 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult info)
    {
      this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadError(String html, int code)
    {
      // Only codes -3 and -1 keep the returned HTML on the owner; other error codes are ignored.
      if ((code == -3) || (code == -1))
        this.owner.lastBadHtml = html;
    }
  }
