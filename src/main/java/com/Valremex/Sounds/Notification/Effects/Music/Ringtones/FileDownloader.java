/*
 * Downloads run one at a time on IntentService's worker thread, while onStartCommand records each
 * CANCEL at once, on the main thread, in the shared cancels map. onHandleIntent checks that map
 * before a download starts and after each read, so a cancel stops both running and queued
 * downloads. The CANCEL also goes into the queue, and when it is reached it clears its own entry.
 * Every outcome is sent through the local broadcaster made in onCreate.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into the file TO_PATH, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED (with every extra of the request), CANCELLED and ERROR (with
 * ERROR_MESSAGE), each with AUDIO_CACHE_FILENAME and FROM_URI. The data goes to TO_PATH plus
 * ".part" first and takes its name only when complete, so an existing TO_PATH is a whole file:
 * without OVERWRITE it is reported DOWNLOADED at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    /**
     * A stalled connect or read throws an IOException, so it ends as an ERROR broadcast and the
     * queue moves on.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * lastProgress starts at 0, so the first chunk always sends PROGRESS; after that, at most one
     * PROGRESS goes out every half second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel requests: uri to the TIMESTAMP of its latest CANCEL. A download of that uri requested
     * no later than that is cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is taken here, on the main thread, because a queued CANCEL would only be handled
     * after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without TIMESTAMP uses the current time. put replaces any earlier time for
            // the uri, so the latest cancel wins.
            if (uri != null) cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request is done: the request has served.
            if (uri != null) cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(path);
        if (isCancelled(uri, timestamp)) {
            broadcaster.sendBroadcast(result("CANCELLED", intent));
            return;
        }
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            sendDownloaded(intent);
            return;
        }
        broadcaster.sendBroadcast(result("DOWNLOADING", intent));

        // Writing into the .part file means a failed or cancelled transfer never leaves a partial
        // file at TO_PATH.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200 ends as ERROR, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        sendError(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }

            // The content length is -1 when the server sends none, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before each write, so a cancel takes effect within one
                    // 8192-byte buffer, although a blocked read still waits up to the read
                    // timeout.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcaster.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            // The old file is deleted and the complete part file takes its name. A failed rename
            // throws, so the catch below reports it as ERROR.
            file.delete();
            if (!part.renameTo(file)) throw new IOException("Unable to rename " + part + " to " + file);
            sendDownloaded(intent);
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Example: a cancel recorded at 1000 stops requests stamped 1000 or earlier, but not one
     * stamped 1001.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = (uri != null) ? cancels.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast of BROADCAST_PREFIX + result with the request's AUDIO_CACHE_FILENAME, FROM_URI
     * and TO_PATH.
     */
    private Intent result(String result, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return broadcast;
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(result("ERROR", request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void sendDownloaded(Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + "DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so DOWNLOADED also carries extras such as
        // OVERWRITE or ACCEPT_HEADER.
        broadcast.putExtras(request);
        broadcaster.sendBroadcast(broadcast);
    }
}
