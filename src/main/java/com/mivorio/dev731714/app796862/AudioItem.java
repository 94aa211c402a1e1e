package com.mivorio.dev731714.app796862;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset inside the playlist folder, a file on a web server, a live
 * stream, or (before expanding) a remote playlist. Parcelable, so screens keep it across
 * recreation and hand it to services in intents.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, as written in the track types array: "asset", "url", "stream", "m3u" or
	 * "pls". M3U and PLS entries are remote playlists that the expander replaces by their tracks.
	 */
	public enum TrackType
	{
		ASSET, URL, STREAM, M3U, PLS;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		public boolean isPlaylist()
		{
			return this == M3U || this == PLS;
		}

		/** An unknown or missing type reads as URL. */
		static TrackType fromString(String type)
		{
			if (type != null)
			{
				for (TrackType t : values())
				{
					if (t.name().equals(type.trim().toUpperCase(Locale.US)))
						return t;
				}
			}
			return URL;
		}
	}

	public String title;
	public String description;
	/** Asset name relative to the playlist folder, or a web address. */
	public String url;
	public TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String title, String description, String url, TrackType trackType)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.trackType = trackType;
	}

	/** A stand-in for "no item" that matches no track. */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.URL);
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	public boolean isRemote()
	{
		return !isAsset();
	}

	/** True for an http or https address, which the cache service can download. */
	public boolean isDownloadable()
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** Remote tracks show and share their address. */
	public boolean hasShareableUrl()
	{
		return isRemote() && !TextUtils.isEmpty(url);
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null
			&& TextUtils.equals(url, other.url)
			&& TextUtils.equals(title, other.title)
			&& TextUtils.equals(description, other.description)
			&& trackType == other.trackType;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
										   TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
