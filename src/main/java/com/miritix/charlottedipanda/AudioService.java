package com.miritix.charlottedipanda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Index the service would start from; the screens reset it to 0 on every hand-off. */
    public int startIndex;

    public static void onPlaylistLoaded(Playlist playlist) { }

    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }

    public void setPendingPlay(boolean pending) { throw new UnsupportedOperationException(); }

    public PlayerState getPlayerState() { throw new UnsupportedOperationException(); }

    public boolean isPlaying() { throw new UnsupportedOperationException(); }

    public boolean isPaused() { throw new UnsupportedOperationException(); }

    public boolean isStopped() { throw new UnsupportedOperationException(); }

    public boolean isStreaming() { throw new UnsupportedOperationException(); }

    public boolean isPrepared() { throw new UnsupportedOperationException(); }

    public int getCurrentPosition() { throw new UnsupportedOperationException(); }

    public int getDuration() { throw new UnsupportedOperationException(); }

    public void seekTo(int millis) { throw new UnsupportedOperationException(); }

    public String getNowPlayingText() { throw new UnsupportedOperationException(); }

    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }

    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }

    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }

    public String getPlayAction() { throw new UnsupportedOperationException(); }

    public String getPauseAction() { throw new UnsupportedOperationException(); }

    public String getStopAction() { throw new UnsupportedOperationException(); }

    public String getPrevAction() { throw new UnsupportedOperationException(); }

    public String getNextAction() { throw new UnsupportedOperationException(); }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
}
