/*
 * Reads the tags of a remote file through MediaMetadataRetriever in doInBackground and hands four
 * tag strings to the callback in onPostExecute; a runtime failure while reading gives noTags()
 * instead.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class NetworkInfoTask extends TrackInfoTask<String, String[]> {

    private final Callback callback;

    public NetworkInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // The retriever is released in the finally block on both the success path and the failure
        // path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes http(s) URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return noTags();
        } finally {
            try {
                // release is declared to throw IOException; catching it here stops the finally
                // block from replacing the returned tags with an exception.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Whichever path filled tags, it must hold at least four entries; they go to the callback
        // in this order.
        callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
