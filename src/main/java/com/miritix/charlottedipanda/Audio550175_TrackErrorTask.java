package com.miritix.charlottedipanda;

import android.widget.Toast;

final class Audio550175_TrackErrorTask implements Runnable
{
    final Audio550175 owner;

    Audio550175_TrackErrorTask(Audio550175 audio)
    {
      this.owner = audio;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      // Toast duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
