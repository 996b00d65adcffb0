/*
 * Streams one HTTP GET body to disk with a progress callback that can stop it: status and MIME
 * type are checked before any byte is written, the body is copied through an 8 KB buffer, and the
 * connection is always disconnected.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url to a file over HTTP. The body is written to a ".partial" file beside the target
 * and renamed to it once whole.
 */
public final class HttpDownloader {
	public interface ProgressCallback {
		/**
		 * Called every getProgressInterval() bytes with the bytes read so far; returning true
		 * stops the download.
		 */
		boolean onProgress(long progressBytes);

		// The length the server gave, 0 when unknown
		void setTotalBytes(long totalBytes);

		int getProgressInterval();
	}

	private HttpDownloader() {
	}

	public static void download(String url, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 throws before the partial file is created, so an error
			// page is never written.
			if ((status < 200) || (status >= 300)) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				// Parameters after ';' are dropped and the case is folded: "Audio/MPEG; charset=x"
				// is checked as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type: " + mimeType);
				}
			}
			// getContentLengthLong gives -1 when the length is unknown; max turns that into 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

			File partialFile = new File(file.getPath() + ".partial");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partialFile);
			boolean stopped = false;
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Reports come at least one interval apart, counted from the last report: with an
				// interval of 65536 and full 8192-byte reads, the first report is at 65536 and the
				// next at 131072. An interval of 0 reports after every read.
				long nextReport = callback.getProgressInterval();
				int count;
				while (!stopped && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextReport) {
						stopped = callback.onProgress(bytes);
						nextReport = bytes + callback.getProgressInterval();
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A stop is not an error: the partial file is deleted and download returns normally
			// without touching the target.
			if (stopped) {
				partialFile.delete();
			} else if (!partialFile.renameTo(file)) {
				throw new IOException("Unable to rename " + partialFile.getPath() + " to " + file.getPath());
			}
		} finally {
			connection.disconnect();
		}
	}
}
