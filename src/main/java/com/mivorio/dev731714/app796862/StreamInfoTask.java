package com.mivorio.dev731714.app796862;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page 7.html from the server of a stream URL (same host and port) and reads
 * it into a TrackInfo2. A failure is told to onError on the task's own thread, then onResult gets
 * null on the main thread:
 * -1: the page is not a status line; the text is the page.
 * -2: the server could not be reached or read; the text is the exception.
 * -3: the server answered with an HTTP error; the text is the page it sent with it.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

    interface Callback {
        void onResult(TrackInfo2 info);

        void onError(String html, int code);
    }

    private final Callback callback;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // A Shoutcast server sends the page only to a browser; any other client gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(read(connection.getErrorStream()), -3);
                return null;
            }
            String html = read(connection.getInputStream());
            try {
                // <html><body>12,1,40,100,9,128,Artist - Tune</body></html>
                return new TrackInfo2(html.replaceAll("<[^>]*>", "").trim().split(",", 7));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                callback.onError(html, -1);
                return null;
            }
        } catch (IOException e) {
            callback.onError(e.toString(), -2);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        callback.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
