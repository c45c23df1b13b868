package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, built from four string arrays (files,
 * titles, descriptions, track types) and kept as JSON in an app file. The id names the list; for
 * lists built by the screens it is also the asset folder of their bundled items.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the list moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** Whether the list is refreshed from its sources on its own or only when the user asks. */
	public enum ExpandMode { AUTOMATIC, MANUAL }

	/** Track types whose file is a list of streams (.m3u or .pls) that expanding reads. */
	static final String TYPE_M3U = "m3u";
	static final String TYPE_PLS = "pls";
	/** Track type whose file is a podcast feed (RSS): expanding makes its enclosures the episodes. */
	static final String TYPE_RSS = "rss";

	public String id = "";
	public String folder = "";
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public String album;
	public String genre;
	public String sourceUrl;
	public String sourceType;
	public String sourceName;
	public String sourceExtra;
	public String link;
	public String cameFrom;
	public String location;
	public String sourcePlaylistFilename;
	public String artist;
	public boolean shuffleAll;
	public boolean shuffleWithinFeeds;
	public boolean shuffleFeeds;
	public boolean continuousPlayback;
	/** The class of the screen that shows the list's items one by one. */
	public String ownerClassName;
	/** The name of the screen the list belongs to: its id up to the first '/'. */
	public String ownerName = "";

	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current item. setCurrentIndex does not check the range, so getCurrentItem can
	 * still return null.
	 */
	private int currentIndex = -1;
	private final Random random = new Random();

	public int size() {
		return items.size();
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 while no item is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first of duplicate items wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match; the first of duplicate URLs wins.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The URL of the item at index (the key the audio cache keeps it under), or "" for none. */
	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : "";
	}

	/** True when other is this list, possibly another copy of it (same id). */
	public boolean isSameAs(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** True only for this very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Called before lists are compared; playlists share no state, so there is nothing to check. */
	public static void checkConsistency() {
	}

	/**
	 * Steps back one item. At the first item the list goes round to the last one when all tracks
	 * repeat, and otherwise stays; false means there was no previous item.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		// Shuffle ignores repeatMode and always lands on some item.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return moveToRandom();
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
			return true;
		}
		// Also moves -1 (no current item) to the first item, though it returns false.
		currentIndex = 0;
		return false;
	}

	/**
	 * Steps on one item. When a track ends (AUTOMATIC) with ONE_TRACK, the same item stays current.
	 * After the last item the list goes round to the first when all tracks repeat, and otherwise
	 * stays; false means there was no next item.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track ending keeps ONE_TRACK on the same item; a user's skip moves on. An invalid
		// index falls through so that some item becomes current.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return moveToRandom();
		}
		// From -1 this starts at the first item.
		if (currentIndex < items.size() - 1) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	private boolean moveToRandom() {
		// nextInt needs a positive bound; with one item, size - 1 would be 0 and throw.
		if (items.size() == 1) {
			currentIndex = 0;
			return true;
		}
		// Draws from size - 1 values and shifts those at or past the current one up by one, so the
		// current item is never picked again. E.g. size 4, current 1: draws 0, 1, 2 map to 0, 2,
		// 3.
		int next = random.nextInt(items.size() - 1);
		currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
		return true;
	}

	/** True when one of the list's files is a remote stream list that must be read to get the stations. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			// Only remote lists count ("http" also covers "https"); the loop stops at the shorter
			// array.
			if (isStreamList(types[i]) && files[i].startsWith("http")) {
				return true;
			}
		}
		return false;
	}

	static boolean isStreamList(String type) {
		return TYPE_M3U.equals(type) || TYPE_PLS.equals(type) || TYPE_RSS.equals(type);
	}

	private void setId(String id) {
		this.id = id != null ? id : "";
		// E.g. "radio/jazz" gives "radio". An id with no '/', or one starting with '/', is kept
		// whole.
		ownerName = this.id.indexOf('/') > 0 ? this.id.substring(0, this.id.indexOf('/')) : this.id;
	}

	static AudioItem.Type typeOf(String type) {
		if ("asset".equals(type)) {
			return AudioItem.Type.ASSET;
		}
		// Anything but "asset" or "file", null included, is a stream.
		return "file".equals(type) ? AudioItem.Type.FILE : AudioItem.Type.STREAM;
	}

	/**
	 * Builds a playlist. A screen makes one with its Context, sets the path (the list's id and
	 * asset folder) and modes, and adds the tracks of its resource arrays; a playlist manager makes
	 * one with the id and name of the list to refresh and expands the arrays, reading the stream
	 * lists they name.
	 */
	public static class Expander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		public String title;
		public String author;
		public String description;
		public String artwork;
		public String album;
		public String genre;
		public String sourceUrl;
		public String sourceType;
		public String sourceName;
		public String sourceExtra;
		public String link;
		public String cameFrom;
		public String location;
		public String sourcePlaylistFilename;
		public String artist;
		public boolean shuffleAll;
		public boolean shuffleWithinFeeds;
		public boolean shuffleFeeds;
		public boolean continuousPlayback;

		private String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel() from another thread stops a running expansion at the next
		 * track, line or XML event.
		 */
		private volatile State state = State.PENDING;

		public Expander(Context context) {
		}

		public Expander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays as they are, without reading any stream list. */
		public Expander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
					res.getStringArray(types), false);
			return this;
		}

		/** Adds the tracks and replaces each stream list by the stations it names. */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING becomes RUNNING, and only RUNNING becomes DONE, so a cancel during the
			// reads stays CANCELLED.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			addTracks(files, titles, descriptions, types, true);
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				// Missing titles and descriptions become ""; a missing type counts as a plain
				// stream.
				String type = i < types.length ? types[i] : "stream";
				// Without expand, stream-list entries are dropped: neither read nor added.
				if (expand && isStreamList(type)) {
					try {
						if (TYPE_RSS.equals(type)) {
							readFeed(files[i]);
						} else {
							readStreamList(files[i], title, description);
						}
					} catch (IOException | XmlPullParserException e) {
						// A failed list is skipped; the other tracks are still added.
						e.printStackTrace();
					}
				} else if (!isStreamList(type)) {
					items.add(new AudioItem(title, description, files[i], typeOf(type)));
				}
			}
		}

		/**
		 * Reads an .m3u or .pls list: every URL in it becomes a station. Its title is the one the
		 * list gives (#EXTINF or TitleN=), else the array's title.
		 */
		private void readStreamList(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 30 s to connect, 60 s between reads.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String givenTitle = null;
				List<AudioItem> found = new ArrayList<AudioItem>();
				// Each #EXTINF title goes to the next URL. Each TitleN= renames the last URL
				// found; one before any URL is ignored. FileN= lines (.pls) and bare lines (.m3u)
				// give the URLs.
				for (String line; (line = reader.readLine()) != null && state != State.CANCELLED; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						givenTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.startsWith("Title") && line.indexOf('=') > 0 && !found.isEmpty()) {
						found.get(found.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
					} else {
						String stream = line.startsWith("File") && line.indexOf('=') > 0 ? line.substring(line.indexOf('=') + 1).trim() : line;
						if (stream.startsWith("http")) {
							found.add(new AudioItem(givenTitle != null && givenTitle.length() > 0 ? givenTitle : title,
									description, stream, AudioItem.Type.STREAM));
							givenTitle = null;
						}
					}
				}
				// Added only at the end, so a read that fails midway adds none of this list's
				// streams.
				items.addAll(found);
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Reads a podcast feed: every item with an enclosure becomes an episode (title, description,
		 * pubDate as its date, itunes:duration in seconds, the enclosure URL).
		 */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			try {
				XmlPullParser parser = android.util.Xml.newPullParser();
				// A null encoding makes the parser take it from the XML declaration.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
					String tag = parser.getName();
					// A new <item> starts a fresh episode. Tags outside any item, such as the
					// channel's own title, are skipped because episode is null.
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem("", "", "", AudioItem.Type.FILE);
						// An episode without a description keeps none, so its screen can say so.
						episode.description = null;
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// Episodes without an enclosure URL are dropped.
						if (episode != null && episode.url.length() > 0) {
							items.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("enclosure".equals(tag)) {
							String enclosure = parser.getAttributeValue(null, "url");
							episode.url = enclosure != null ? enclosure.trim() : "";
						} else if ("title".equals(tag)) {
							episode.title = parser.nextText().trim();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText().trim();
						} else if ("pubDate".equals(tag)) {
							// year keeps the whole pubDate text, unparsed.
							episode.year = parser.nextText().trim();
						} else if ("itunes:duration".equals(tag) || "duration".equals(tag)) {
							episode.duration = parseSeconds(parser.nextText().trim());
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** "h:mm:ss", "m:ss" or plain seconds; 0 for anything else. */
		private static int parseSeconds(String text) {
			int seconds = 0;
			try {
				// E.g. "1:02:03" is 3723, "4:05" is 245 and "90" is 90; "" or "1:xx" fails to
				// parse and gives 0.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** The playlist, or null when the expansion was cancelled or found nothing to play. */
		public Playlist build() {
			// Only a finished expansion with no items is rejected. A list built by fromResources
			// alone stays PENDING and is built even when empty.
			if (state == State.CANCELLED || (state == State.DONE && items.isEmpty())) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.setId(path);
			// The folder always starts as the id.
			playlist.folder = playlist.id;
			playlist.name = name;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			playlist.sourceUrl = sourceUrl;
			playlist.sourceType = sourceType;
			playlist.sourceName = sourceName;
			playlist.sourceExtra = sourceExtra;
			playlist.link = link;
			playlist.cameFrom = cameFrom;
			playlist.location = location;
			playlist.sourcePlaylistFilename = sourcePlaylistFilename;
			playlist.artist = artist;
			playlist.shuffleAll = shuffleAll;
			playlist.shuffleWithinFeeds = shuffleWithinFeeds;
			playlist.shuffleFeeds = shuffleFeeds;
			playlist.continuousPlayback = continuousPlayback;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The new list holds the same AudioItem objects, not copies.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file in the app's files. */
	public static class Loader {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can set CANCELLED; load then stops before parsing.
		 */
		public volatile State state = State.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns without reading or throwing.
			if (state == State.CANCELLED) {
				return;
			}
			state = State.RUNNING;
			try {
				String text = read(context.openFileInput(filename));
				// A cancel during the read leaves json unset, so getPlaylist returns null.
				if (state == State.CANCELLED) {
					return;
				}
				json = new JSONObject(text);
				// A file without "saved" throws JSONException and fails the load.
				timestamp = json.getLong("saved");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** The playlist the loaded file holds. */
		public Playlist getPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			Playlist p = new Playlist();
			// id and folder read as "" when absent; the other text fields stay null (see
			// optString).
			p.setId(json.optString("id"));
			p.folder = json.optString("folder");
			p.name = optString(json, "name");
			p.title = optString(json, "title");
			p.author = optString(json, "author");
			p.description = optString(json, "description");
			p.artwork = optString(json, "artwork");
			p.album = optString(json, "album");
			p.genre = optString(json, "genre");
			p.sourceUrl = optString(json, "sourceUrl");
			p.sourceType = optString(json, "sourceType");
			p.sourceName = optString(json, "sourceName");
			p.sourceExtra = optString(json, "sourceExtra");
			p.link = optString(json, "link");
			p.cameFrom = optString(json, "cameFrom");
			p.location = optString(json, "location");
			p.sourcePlaylistFilename = optString(json, "sourcePlaylistFilename");
			p.artist = optString(json, "artist");
			p.shuffleAll = json.optBoolean("shuffleAll");
			p.shuffleWithinFeeds = json.optBoolean("shuffleWithinFeeds");
			p.shuffleFeeds = json.optBoolean("shuffleFeeds");
			p.continuousPlayback = json.optBoolean("continuousPlayback");
			p.ownerClassName = optString(json, "ownerClassName");
			// A name that is not a constant makes valueOf throw IllegalArgumentException.
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
			// Not checked against the item count; getItem returns null for an index outside the
			// list.
			p.currentIndex = json.optInt("currentIndex", -1);
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.optString("url"),
						AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.STREAM.name())));
				// Read again so that a missing or null description stays null, as readFeed leaves
				// it, instead of "".
				item.description = optString(o, "description");
				item.album = o.optString("album");
				item.artist = o.optString("artist");
				item.year = o.optString("year");
				item.duration = o.optInt("duration");
				p.items.add(item);
			}
			return p;
		}

		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONObject o = new JSONObject();
				o.put("saved", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("folder", playlist.folder);
				// JSONObject.put with a null value removes the key, so null fields are left out
				// and read back as null.
				o.put("name", playlist.name);
				o.put("title", playlist.title);
				o.put("author", playlist.author);
				o.put("description", playlist.description);
				o.put("artwork", playlist.artwork);
				o.put("album", playlist.album);
				o.put("genre", playlist.genre);
				o.put("sourceUrl", playlist.sourceUrl);
				o.put("sourceType", playlist.sourceType);
				o.put("sourceName", playlist.sourceName);
				o.put("sourceExtra", playlist.sourceExtra);
				o.put("link", playlist.link);
				o.put("cameFrom", playlist.cameFrom);
				o.put("location", playlist.location);
				o.put("sourcePlaylistFilename", playlist.sourcePlaylistFilename);
				o.put("artist", playlist.artist);
				o.put("shuffleAll", playlist.shuffleAll);
				o.put("shuffleWithinFeeds", playlist.shuffleWithinFeeds);
				o.put("shuffleFeeds", playlist.shuffleFeeds);
				o.put("continuousPlayback", playlist.continuousPlayback);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("expandMode", playlist.expandMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("album", item.album);
					i.put("artist", item.artist);
					i.put("year", item.year);
					i.put("duration", item.duration);
					i.put("url", item.url);
					i.put("type", item.type.name());
					array.put(i);
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * isNull is also true for a missing key, so both cases give null, unlike optString, which
		 * gives "".
		 */
		private static String optString(JSONObject o, String key) {
			return o.isNull(key) ? null : o.optString(key);
		}

		private static String read(InputStream in) throws IOException {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder text = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
				return text.toString();
			} finally {
				in.close();
			}
		}
	}
}
