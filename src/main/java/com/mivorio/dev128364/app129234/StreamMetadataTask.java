package com.mivorio.dev128364.app129234;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("7.html") of a live stream's server, found next to the stream URL, and
 * hands its ListenerStats to the receiver: ListenerStats.empty() when the page can't be had or
 * doesn't hold stats.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ListenerStats> {

	public interface Receiver {
		void onMetadataReceived(String url, ListenerStats stats);
	}

	private final Receiver receiver;
	/**
	 * Kept from doInBackground so that onPostExecute can pass it to the receiver.
	 */
	private String url;

	public StreamMetadataTask(Receiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		try {
			// Relative resolution replaces the stream URL's last path segment, so the page is
			// fetched from the same folder.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			// Shoutcast servers answer the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any answer other than 200 counts as no stats.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ListenerStats.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reading stops once 64 KB are held, so the page is capped at 65536 bytes plus
				// less than one 4 KB buffer.
				for (int n; page.size() < 65536 && (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
				in.close();
				return ListenerStats.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Failures give empty() rather than null, so receivers see one marker for every
			// failure.
			return ListenerStats.empty();
		}
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		receiver.onMetadataReceived(url, stats);
	}
}
