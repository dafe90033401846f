package com.miritix.charlottedipanda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() { throw new UnsupportedOperationException(); }
    }

    public TrackType type;
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String shoutcast;

    public static AudioItem empty() { throw new UnsupportedOperationException(); }

    public static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }

    public boolean isSameAs(AudioItem other) { throw new UnsupportedOperationException(); }

    public boolean hasShareableUri() { throw new UnsupportedOperationException(); }

    public boolean isDownloadable() { throw new UnsupportedOperationException(); }

    public boolean isAssetFile() { throw new UnsupportedOperationException(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException(); }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { throw new UnsupportedOperationException(); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
