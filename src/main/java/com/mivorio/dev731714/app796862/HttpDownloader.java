package com.mivorio.dev731714.app796862;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over plain HTTP, reporting progress to a listener.
 */
public class HttpDownloader {
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		/**
		 * Called each time another getProgressInterval() bytes have arrived; returning true stops
		 * the download.
		 */
		boolean onProgress(long progressBytes);

		int getProgressInterval();
	}

	/**
	 * Throws an IOException for a response other than 2xx or a content type listed as
	 * unacceptable. A download that fails or is stopped leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null &&
					unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}
			// an unknown length (-1) counts as 0
			long length = connection.getContentLengthLong();
			listener.setTotalBytes(Math.max(length, 0));

			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextReport = listener.getProgressInterval();
				int count;
				while (!stopped && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextReport) {
						nextReport = bytes + listener.getProgressInterval();
						stopped = listener.onProgress(bytes);
					}
				}
				if (!stopped && bytes < length)
					throw new IOException("Premature EOF after " + bytes + " of " + length + " bytes: " + fromUri);
			} catch (IOException e) {
				stopped = true;
				throw e;
			} finally {
				out.close();
				in.close();
				if (stopped)
					toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
