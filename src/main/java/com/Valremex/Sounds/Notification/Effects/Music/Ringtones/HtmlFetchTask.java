package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's listener statistics from its server's 7.html page, the one at the root
 * of the stream's host and port. Any failure calls back ListenerStats.empty().
 */
public class HtmlFetchTask extends TrackInfoTask<String, ListenerStats> {

    /**
     * Receives the statistics on the main thread.
     */
    public interface Callback {
        void onStatsLoaded(ListenerStats stats);
    }

    private static final int TIMEOUT_MS = 15000;

    private final Callback callback;

    public HtmlFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the page, not the stream, only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body's one line: current listeners, status, peak, max, unique listeners, bitrate and the
     * current song, which may itself hold commas. Example: "3,1,9,100,5,128,Band, The - Song".
     */
    private static ListenerStats parse(String page) {
        int start = page.toLowerCase(Locale.US).indexOf("<body");
        if (start >= 0) {
            page = page.substring(start);
        }
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return ListenerStats.empty();
        }
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new ListenerStats(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        callback.onStatsLoaded(stats);
    }
}
