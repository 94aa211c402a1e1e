package com.mivorio.dev731714.app796862;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, play order and modes. A screen builds it with
 * a PlaylistExpander; its playlist manager expands remote playlists into their tracks and keeps
 * the result in a file through a PlaylistLoader.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL is the user's next; AUTOMATIC is the end of a track, which repeats the track under
	 * RepeatMode.ONE_TRACK.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	/** The owning screen's class name; with the folder it tells one playlist from another. */
	public String id;
	public String title;
	/** The asset folder that asset urls are relative to, e.g. "Audio622878/playlist_5". */
	public String folder;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order under ShuffleMode.SHUFFLE: item indexes, the current one first when shuffled. */
	private int[] order;
	private int currentIndex;

	private Playlist(String id, String title, String folder, LoadMode loadMode, ShuffleMode shuffleMode,
					 RepeatMode repeatMode, List<AudioItem> items, int currentIndex)
	{
		this.id = id;
		this.title = title;
		this.folder = folder;
		this.loadMode = loadMode;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = items;
		this.currentIndex = currentIndex;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url of the item at index, which the cache service keys its entries by. */
	public String getUrl(int index)
	{
		final AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).url, url))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns false when there is none. The end of a
	 * track stays on it under ONE_TRACK; past the last track the list wraps only under ALL_TRACKS.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int position = positionInOrder() + 1;
		if (position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first it wraps only under ALL_TRACKS. */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		int position = positionInOrder() - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Draws a new play order that starts with the current track. */
	public void shuffle()
	{
		final List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != currentIndex)
				rest.add(i);
		}
		Collections.shuffle(rest, random);
		if (isValidIndex(currentIndex))
			rest.add(0, currentIndex);
		for (int i = 0; i < order.length; i++)
			order[i] = rest.get(i);
	}

	public boolean hasSameOrder(Playlist other)
	{
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same playlist: the same owner and folder, whatever its tracks are now. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	/** The same playlist with the same tracks at the same places. */
	public boolean matches(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Playlist) || !isSameAs((Playlist) o))
			return false;
		final Playlist other = (Playlist) o;
		if (other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * The screens call this before comparing their playlist with the service's. Comparing keeps no
	 * state, so there is nothing to check or reset.
	 */
	public static void checkConsistency()
	{
	}

	/** True when one of the tracks is a remote playlist, which only the manager expands. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		final Resources res = context.getResources();
		final String[] trackTypes = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < trackTypes.length && i < files.length; i++)
		{
			if (AudioItem.TrackType.fromString(trackTypes[i]).isPlaylist())
				return true;
		}
		return false;
	}

	private int positionInOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == currentIndex)
				return i;
		}
		return -1;
	}

	private int indexAt(int position)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist. A screen sets folder, modes and id and adds its tracks from its resource
	 * arrays; a manager starts from the id and title of the screen's playlist, copies its folder,
	 * modes and load mode, and adds the tracks, fetching each remote playlist over HTTP and putting
	 * its entries in its place.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String title;
		public String folder;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** The keys of a PLS entry, in the order of the url, title and length fields. */
		private static final String[] PLS_KEYS = { "file", "title", "length" };

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** A screen's builder; the screen sets the fields and adds its tracks. */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
										  int descriptionsResId, int trackTypesResId)
		{
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
							 res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * The four arrays are parallel, one entry per track. A fetch that fails leaves the expander
		 * FAILED, and build then gives null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
										  String[] trackTypes)
		{
			if (state == PlaylistLoader.LoaderState.PENDING)
				state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++)
			{
				final AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
				if (!type.isPlaylist())
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				else
				{
					try
					{
						fetch(files[i], type, titles[i], descriptions[i]);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						state = PlaylistLoader.LoaderState.FAILED;
					}
				}
			}
			if (state == PlaylistLoader.LoaderState.RUNNING)
				state = PlaylistLoader.LoaderState.FINISHED;
			return this;
		}

		/** Null when the expansion failed or was cancelled. */
		public Playlist build()
		{
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			return new Playlist(id, title, folder, loadMode, shuffleMode, repeatMode,
								new ArrayList<AudioItem>(items), items.isEmpty() ? -1 : 0);
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/**
		 * Adds the entries of an M3U or PLS playlist. An entry whose length is given and positive
		 * is a file (URL); one of unknown length (-1 or none) is a live stream. An entry without a
		 * title of its own takes the playlist's; all take its description.
		 */
		private void fetch(String address, AudioItem.TrackType type, String title, String description)
			throws IOException
		{
			final URL base = new URL(address);
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try
			{
				final BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Per entry: url, title, length.
				final TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				String[] pending = new String[3];
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (type == AudioItem.TrackType.M3U)
					{
						if (line.startsWith("#EXTINF:"))
						{
							final int comma = line.indexOf(',');
							pending[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
							pending[1] = comma < 0 ? null : line.substring(comma + 1).trim();
						}
						else if (line.length() > 0 && !line.startsWith("#"))
						{
							pending[0] = line;
							entries.put(entries.size(), pending);
							pending = new String[3];
						}
					}
					else
					{
						// File1=..., Title1=..., Length1=...
						final int equals = line.indexOf('=');
						final String key = equals < 0 ? "" : line.substring(0, equals).toLowerCase(Locale.US);
						for (int field = 0; field < PLS_KEYS.length; field++)
						{
							if (key.startsWith(PLS_KEYS[field]))
							{
								try
								{
									final int number = Integer.parseInt(key.substring(PLS_KEYS[field].length()));
									if (!entries.containsKey(number))
										entries.put(number, new String[3]);
									entries.get(number)[field] = line.substring(equals + 1).trim();
								}
								catch (NumberFormatException ex)
								{
									// not an entry field
								}
							}
						}
					}
				}
				for (String[] entry : entries.values())
				{
					if (entry[0] == null)
						continue;
					boolean file = false;
					try
					{
						file = entry[2] != null && Integer.parseInt(entry[2]) > 0;
					}
					catch (NumberFormatException ex)
					{
					}
					items.add(new AudioItem(TextUtils.isEmpty(entry[1]) ? title : entry[1], description,
											new URL(base, entry[0]).toString(),
											file ? AudioItem.TrackType.URL : AudioItem.TrackType.STREAM));
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist file (JSON, in the app's files folder unless the name is an
	 * absolute path). The manager cancels it by setting its state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file loaded was last written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException and a file that can't be read as a playlist an IOException; both leave FAILED. */
		public void load(Context context, String filename) throws IOException
		{
			if (state != LoaderState.PENDING)
				return;
			state = LoaderState.RUNNING;
			final File file = fileFor(context, filename);
			final StringBuilder text = new StringBuilder();
			try
			{
				final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try
				{
					final char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) > 0 && state == LoaderState.RUNNING)
						text.append(buffer, 0, count);
				}
				finally
				{
					reader.close();
				}
			}
			catch (IOException ex)
			{
				if (state == LoaderState.RUNNING)
					state = LoaderState.FAILED;
				throw ex;
			}
			timestamp = file.lastModified();
			if (state != LoaderState.RUNNING)
				return;
			try
			{
				final JSONObject json = new JSONObject(text.toString());
				final JSONArray tracks = json.getJSONArray("tracks");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++)
				{
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
														 string(track, "url"),
														 AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = string(track, "artist");
					item.album = string(track, "album");
					item.year = string(track, "year");
					items.add(item);
				}
				final String loadMode = string(json, "loadMode");
				playlist = new Playlist(string(json, "id"), string(json, "title"), string(json, "folder"),
										loadMode == null ? null : LoadMode.valueOf(loadMode),
										ShuffleMode.valueOf(json.getString("shuffleMode")),
										RepeatMode.valueOf(json.getString("repeatMode")),
										items, json.getInt("currentIndex"));
				state = LoaderState.FINISHED;
			}
			catch (JSONException | IllegalArgumentException ex)
			{
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, ex);
			}
		}

		/** The playlist that load read. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			final String text;
			try
			{
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							   .put("url", item.url).put("type", item.trackType.name())
							   .put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("folder", playlist.folder)
					.put("loadMode", playlist.loadMode == null ? null : playlist.loadMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
			}
			catch (JSONException ex)
			{
				throw new IOException(ex);
			}
			final Writer writer = new OutputStreamWriter(new FileOutputStream(fileFor(context, filename)), "UTF-8");
			try
			{
				writer.write(text);
			}
			finally
			{
				writer.close();
			}
			if (state == LoaderState.RUNNING)
				state = LoaderState.FINISHED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		private static File fileFor(Context context, String filename)
		{
			final File file = new File(filename);
			return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
		}

		private static String string(JSONObject json, String name)
		{
			return json.isNull(name) ? null : json.optString(name);
		}
	}
}
