/*
 * Failure path of the track-info request on Audio550175: it ends the downloading dialog and shows
 * a long toast, changing no stored track-info value.
 */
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
      this.owner.removeDialog(Audio550175.DIALOG_TRACK_INFO_DOWNLOADING);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
