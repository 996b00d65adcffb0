/*
 * Fetches a SHOUTcast server's statistics page for a stream uri on a background thread and hands
 * the parsed TrackInfo to a Listener on the main thread. doInBackground builds the page URL from
 * the stream's scheme and authority, reads the whole body and passes it to parse, and
 * onPostExecute delivers the result. Every fetch, read or number failure ends as the shared
 * TrackInfo.empty(), so a run that completes never hands the listener null.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics line of the SHOUTcast server that serves a stream uri from the server's
 * /7.html page:
 * <html><body>currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>
 * A page that cannot be fetched or read gives TrackInfo.empty().
 */
public class ShoutcastInfoTask extends TrackMetadataTask<String, TrackInfo> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try {
            final Uri streamUri = Uri.parse(params[0]);
            // Only the scheme and authority (host and port) of the stream uri are kept and its
            // path and query are dropped, so a stream at any path on a server leads to that
            // server's /7.html.
            final URL url = new URL(streamUri.getScheme() + "://" + streamUri.getEncodedAuthority() + "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final StringBuilder page = new StringBuilder();
                String line;
                // readLine drops line breaks, so a page spread over several lines becomes one line
                // before its tags are stripped.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    /**
     * The song title is the rest of the line, so commas in it are kept.
     */
    static TrackInfo parse(String page) {
        // Tags are removed first, then the text is split into at most 7 fields; e.g.
        // <body>3,1,10,100,3,128,A, B</body> gives six numbers and the title "A, B". Fewer than
        // six fields counts as no statistics, and a field that is not a number throws
        // NumberFormatException to the caller.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return TrackInfo.empty();
        }
        final TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.streamStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // Exactly six fields means the line carried no title, so the title stays empty.
        info.setSongTitle(fields.length > 6 ? fields[6] : "");
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
