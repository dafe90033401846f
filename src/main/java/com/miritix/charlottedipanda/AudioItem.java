/*
 * Describes one playlist track as a type, an address and display text, and carries it between
 * components as a Parcel. TrackType decides where the player reads the address from: ASSET entries
 * are paths under a playlist's assets folder, and the other types are network addresses. isSameAs
 * compares only type and address, so two items with different titles or tags still count as one
 * track. The shared empty() placeholder has a null address and so matches nothing. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.miritix.charlottedipanda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (its type and address) and what the screens show
 * of it. It is Parcelable so it survives the saved instance state and travels to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track the playlists' type arrays name: "asset", "remote" and "stream". */
    public enum TrackType {
        /** A file bundled under the playlist's folder in assets/. */
        ASSET,
        /** A file on a server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type an array entry names, or null when it names none. */
        static TrackType fromName(String name) {
            // The match ignores case, so "Remote" and "REMOTE" both give REMOTE; a null name
            // matches nothing, as equalsIgnoreCase(null) is false.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name))
                    return type;
            }
            return null;
        }
    }

    /**
     * EMPTY has a null address, so isSameAs is false for it against any item, even against another
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public TrackType type;
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String shoutcast;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A placeholder that is never the same track as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both items are the same track; null is never the same. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false here, and a null b gives false inside isSameAs; e.g. two REMOTE
        // items with the same uri and different titles are the same track.
        return a != null && a.isSameAs(b);
    }

    /** True when other has the same type and address. */
    public boolean isSameAs(AudioItem other) {
        // A null own address never matches, even against another null address; an ASSET and a
        // REMOTE item with the same uri string differ.
        return other != null && uri != null && type == other.type && uri.equals(other.uri);
    }

    /** True when the address means something to someone else, unlike a bundled asset's path. */
    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** True for a remote address; the callers also leave out live streams. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAssetFile() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type travels as its constant name, or as a null string, which createFromParcel maps
        // back to a null type.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(shoutcast);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(type != null ? TrackType.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
            // The remaining fields follow writeToParcel's order; reordering either side shifts
            // every later value.
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
