package com.mivorio.dev128364.app129234;

/**
 * What a Shoutcast stream's status page ("7.html") tells: its body is the line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ListenerStats {
	/**
	 * Shared by every failed parse; callers must not change its public fields.
	 */
	private static final ListenerStats EMPTY = new ListenerStats();

	/** Non-zero while the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The shared "no stats" value; compare with ==. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The stats of a status page, or empty() when the page doesn't hold them. */
	static ListenerStats parse(String html) {
		if (html == null) {
			return EMPTY;
		}
		// The head goes first so its title text can't join the fields; then all tags are stripped.
		// "<html><body>12,1,40,100,30,128,A, B</body></html>" gives "12,1,40,100,30,128,A, B".
		String text = html.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title in the last field.
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			ListenerStats stats = new ListenerStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.songTitle = fields[6].trim();
			return stats;
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}
}
