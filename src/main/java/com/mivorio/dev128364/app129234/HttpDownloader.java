package com.mivorio.dev128364.app129234;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP GET of a file to disk with progress. */
public final class HttpDownloader {

	public interface ProgressListener {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		/** Returns true to stop the download. */
		boolean onProgress(long bytes);
	}

	private HttpDownloader() {
	}

	/** Opens a GET of url that follows redirects; headers may be null. */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectMs, int readMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(connectMs);
		connection.setReadTimeout(readMs);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request. Codes below 400 come back to the caller, including a
		// 3xx that HttpURLConnection would not follow, such as a cross-protocol redirect.
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** True when the response's content type (without parameters) is one of types. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		// "Text/HTML; charset=UTF-8" becomes "text/html". Both sides are lowercased before
		// comparing.
		type = type.split(";")[0].trim().toLowerCase();
		for (String t : types) {
			if (type.equals(t.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Writes the response body to file, telling listener the progress; a stop removes the partial file. */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		try {
			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean stopped = false;
			try {
				// The buffer is capped at 65536 bytes (1 << 16). The listener must give a positive
				// size; 0 ends the loop at once with an empty file.
				byte[] buffer = new byte[Math.min(listener.getBufferSize(), 1 << 16)];
				long total = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					total += n;
					if (listener.onProgress(total)) {
						stopped = true;
						break;
					}
				}
			} finally {
				out.close();
				in.close();
				// Only a stop removes the file; an IOException leaves the partial file on disk.
				if (stopped) {
					file.delete();
				}
			}
		} finally {
			// Runs even when getInputStream or opening the file throws.
			connection.disconnect();
		}
	}
}
