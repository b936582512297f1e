/*
 * Tests the track-info tasks: AssetInfoTask and NetworkInfoTask, which read tags, and
 * HtmlFetchTask, which reads listener statistics. Each task is executed, its background work is
 * awaited, and its posted result is run on the main looper, so the callbacks fill the test's
 * fields. Tags come from ShadowMediaMetadataRetriever, which is given metadata or an exception per
 * data source. Statistics pages come from a local HttpServer whose reply the test swaps between
 * fetches.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** Job 9: the track-info tasks as the screen runs them, results arriving through their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Filled by tagsCallback in the order title, album, artist, year, matching the expected
     * arrays.
     */
    private String[] tags;
    private ListenerStats stats;
    /**
     * Volatile because the HttpServer's handler thread reads page and writes requested while the
     * test thread sets and checks them.
     */
    private volatile String page;
    private volatile String requested;

    private final TrackInfoTask.Callback tagsCallback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
            tags = new String[]{title, album, artist, year};
        }
    };

    /** Lets the background work end, then runs the posted result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get fails the test with a TimeoutException after 20 s, and an exception thrown in the
        // background work surfaces here as an ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileReachTheCallback() throws Exception {
        // The DataSource is built from the same descriptor, offset and length as the afd the task
        // receives, so the shadow finds the metadata for the source the task opens.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio531033/playlist_0/beep.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Beep");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Effects");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Valremex");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2021");
        AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
        assetTask.execute(afd);
        finish(assetTask);
        assertArrayEquals(new String[]{"Beep", "Effects", "Valremex", "2021"}, tags);

        // Absent tags are empty strings; an unreadable source still calls back, so the dialog closes.
        String url = "http://127.0.0.1:9/a.mp3";
        // Only the artist is registered for this URL, so title, album and year must come back as
        // empty strings, not null.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Solo");
        NetworkInfoTask networkTask = new NetworkInfoTask(tagsCallback);
        networkTask.execute(url);
        finish(networkTask);
        assertArrayEquals(new String[]{"", "", "Solo", ""}, tags);

        String bad = "http://127.0.0.1:9/bad.mp3";
        // Makes setting this data source throw. The callback must still fire, with all four tags
        // empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        networkTask = new NetworkInfoTask(tagsCallback);
        networkTask.execute(bad);
        finish(networkTask);
        assertArrayEquals(new String[]{"", "", "", ""}, tags);
    }

    /**
     * Clears stats first, so a task that never calls back yields null rather than the previous
     * fetch's result.
     */
    private ListenerStats fetch(String streamUrl) throws Exception {
        stats = null;
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Callback() {
            @Override
            public void onStatsLoaded(ListenerStats listenerStats) {
                stats = listenerStats;
            }
        });
        task.execute(streamUrl);
        finish(task);
        return stats;
    }

    @Test
    public void statisticsPageParsesIntoEveryFieldAndFailuresGiveEmptyStats() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() to build
        // the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Records the path actually asked for: the task is given the /stream URL but must
                // request /7.html on the same host.
                requested = exchange.getRequestURI().getPath();
                // Replies with whatever page holds at request time, so the test can change the
                // page between fetches.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            // The body's fields map in order to current listeners, status, peak, maximum, unique
            // listeners and bitrate. The song is the rest of the line: it keeps its own comma and
            // has &amp; decoded to &.
            page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>3,1,9,100,5,128,Band, The - Rock &amp; Roll</body></html>";
            ListenerStats s = fetch(stream);
            assertEquals("/7.html", requested);
            assertEquals(3, s.currentListeners);
            assertEquals(1, s.status);
            assertEquals(9, s.peakListeners);
            assertEquals(100, s.maxListeners);
            assertEquals(5, s.uniqueListeners);
            assertEquals(128, s.bitrate);
            assertEquals("Band, The - Rock & Roll", s.getCurrentSong());

            // A page without the fields, and one whose first field is not a number, must both give
            // the shared ListenerStats.empty() instance itself, as assertSame checks.
            page = "<html><body>Not a statistics page</body></html>";
            assertSame(ListenerStats.empty(), fetch(stream));
            page = "<html><body>a,1,9,100,5,128,Song</body></html>";
            assertSame(ListenerStats.empty(), fetch(stream));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the connection fails, and that failure must also give the
        // empty instance.
        assertSame(ListenerStats.empty(), fetch(stream));
    }
}
