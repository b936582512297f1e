/*
 * Starts Audio531033_PlaylistManager, an IntentService, with LOAD, SAVE, EXPAND and CANCEL
 * intents, runs its worker looper and then the main looper, and reads back the local broadcasts it
 * sent. listen registers one receiver for the five broadcast actions and clears the manager's
 * static current playlist, since that static value would otherwise pass from one test to the next.
 * run and finish reduce each received broadcast to an "ACTION STATUS" string. worker reaches the
 * IntentService's private looper by reflection, so a test can pause it and deliver CANCEL while a
 * LOAD or EXPAND is still queued.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio531033_PlaylistManager started with its intents, as the screen starts it, and the local
 * broadcasts it answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * finish strips this prefix to get the short action name, e.g. PLAYLIST_SAVED.
     */
    private static final String BROADCAST = P + "Audio531033.PlaylistManager.broadcast.";
    /**
     * Prefix for every extra, in the intents sent to the manager and in the broadcasts it returns.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * A file in the app's private files directory, checked with getFileStreamPath.
     */
    private static final String FILE = "Audio531033_playlist.json";
    /**
     * The path the template carries; the expanded and loaded lists report it as their PLAYLIST_ID
     * and currentPlaylist.
     */
    private static final String FOLDER = "Audio531033/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * finish clears this before each run, so index 0 is always the first broadcast of the latest
     * run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static, so each test starts with none.
        Audio531033_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandSavesTheListAndLoadGivesItBack() throws Exception {
        Audio531033_PlaylistManager.setCurrentPlaylist(template());
        // With SAVE_AFTER_EXPANDING set, one EXPAND sends EXPANDED and then SAVED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals(FOLDER, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(1).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio531033_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio531033_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio531033_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio531033_track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.Audio531033_track_types);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            // Each item is rebuilt from the same index of the four resource arrays, with its type
            // parsed from the type string.
            assertEquals(new AudioItem(AudioItem.Type.valueOf(types[i]), files[i], titles[i], descriptions[i]),
                    expanded.getItem(i));
        }
        // The screen and the player open the sounds from this folder
        assertEquals(FOLDER, expanded.currentPlaylist);
        // Expanding also makes the list findable by AudioService under the folder id.
        assertSame(expanded, AudioService.findPlaylist(FOLDER));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio531033_PlaylistManager.readSavedStatus(app));
        // The status is kept in shared preferences under "STATUS" as the enum name.
        assertEquals("SAVED", app.getSharedPreferences(Audio531033_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));

        // The screen's load, with its one-day limit
        assertEquals(asList("PLAYLIST_LOADED"), run(load(FILE, DateUtils.DAY_IN_MILLIS)));
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(FOLDER, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio531033_PlaylistManager.getCurrentPlaylist();
        // Loading gives a new Playlist object with equal items, and the status turns from SAVED to
        // FRESH.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.hasSameItems(expanded));
        assertEquals(FOLDER, loaded.currentPlaylist);
        assertSame(loaded, AudioService.findPlaylist(FOLDER));
        assertEquals(PlaylistStatus.FRESH, Audio531033_PlaylistManager.readSavedStatus(app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        // With no file saved yet, LOAD reports NOT_FOUND and names the file it looked for.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(FILE, null)));
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));

        // Saved 25 hours ago: stale under the one-day default, loaded when the age check is off
        Audio531033_PlaylistManager.setCurrentPlaylist(template());
        assertEquals(asList("PLAYLIST_SAVED"), run(save()));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 h is 90,000,000 ms, past the 86,400,000 ms of one day.
        json.put("timestamp", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // No MAX_AGE extra, so the manager's default limit applies and the file is STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(FILE, null)));
        assertEquals(asList("PLAYLIST_LOADED"), run(Audio531033_PlaylistManager.createLoadIntent(app, FILE)));

        // Truncated JSON fails to parse: NOT_LOADED with ERROR_LOADING. An empty file name gives
        // an ERROR broadcast with the same status.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(FILE, 0L)));
        assertEquals(asList("ERROR ERROR_LOADING"), run(load("", 0L)));
    }

    @Test
    public void cancelStopsTheWorkWaitingOnTheWorker() throws Exception {
        Audio531033_PlaylistManager.setCurrentPlaylist(template());
        run(save());
        Playlist before = Audio531033_PlaylistManager.getCurrentPlaylist();
        String[] expected = {"ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"};
        Intent[] work = {load(FILE, 0L), expand()};
        // Each case uses a new service so the cancel of one case cannot reach the other.
        for (int i = 0; i < work.length; i++) {
            ServiceController<Audio531033_PlaylistManager> service =
                    Robolectric.buildService(Audio531033_PlaylistManager.class).create();
            ShadowLooper worker = shadowOf(worker(service));
            // While the worker is paused, the LOAD or EXPAND stays queued, so CANCEL (start id 2)
            // arrives before it runs.
            worker.pause();
            service.withIntent(work[i]).startCommand(0, 1);
            service.withIntent(new Intent(P + "Audio531033.PlaylistManager.action.CANCEL")).startCommand(0, 2);
            worker.unPause();
            List<String> sent = finish(service);
            assertEquals(expected[i], sent.get(0));
            assertFalse(sent.contains("PLAYLIST_LOADED") || sent.contains("PLAYLIST_EXPANDED"));
            // A cancelled load or expand must leave the current playlist object unchanged.
            assertSame(before, Audio531033_PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = FOLDER;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.loaderName = P + "Audio531033";
        // The tracks cover all four types and text with a non-ASCII letter, quotes, a newline, an
        // empty title and a null description, so the round trip covers JSON escaping and nulls.
        builder.setTracks(new String[] {"beep.wav", "/sdcard/Music/a b.ogg", "http://127.0.0.1/c.mp3", "http://127.0.0.1:8000/live"},
                new String[] {"Beep", "Ä \"quoted\"\nline", "", "Live"},
                new String[] {"d1", null, "d3", "d4"},
                new String[] {"ASSET", "FILE", "REMOTE_FILE", "LIVE_STREAM"});
        Playlist saved = builder.build();
        saved.title = "Sounds";
        saved.author = "Me";
        saved.description = "All";
        saved.version = "2";
        AudioItem first = saved.getItem(0);
        first.artist = "Artist";
        first.album = "Album";
        first.year = "2021";
        Audio531033_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(asList("PLAYLIST_SAVED"), run(save()));

        // Cleared so that the list read back can only come from the file.
        Audio531033_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load(FILE, 0L)));
        Playlist loaded = Audio531033_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        // Compared as lists, so one assertion checks all eleven playlist fields at once.
        assertEquals(asList(saved.playlistId, saved.name, saved.title, saved.author, saved.description, saved.version,
                        saved.currentPlaylist, saved.loaderName, saved.source, saved.shuffleMode, saved.repeatMode),
                asList(loaded.playlistId, loaded.name, loaded.title, loaded.author, loaded.description, loaded.version,
                        loaded.currentPlaylist, loaded.loaderName, loaded.source, loaded.shuffleMode, loaded.repeatMode));
    }

    /** The list the screen hands over before EXPAND. */
    private Playlist template() {
        // No tracks are set; EXPAND fills them from the resource arrays named in its extras.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = FOLDER;
        builder.loaderName = P + "Audio531033";
        return builder.build();
    }

    private Intent action(String name) {
        // An explicit intent with a null data Uri, naming the manager class as startService would.
        return new Intent(P + "Audio531033.PlaylistManager.action." + name, null, app, Audio531033_PlaylistManager.class);
    }

    private Intent load(String filename, Long maxAge) {
        Intent intent = action("LOAD").putExtra(EXTRA + "FILENAME", filename);
        // A null maxAge leaves the extra out so the manager's default age limit is used; otherwise
        // the Long goes in as a long extra.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent save() {
        // SAVE writes whatever playlist is current in the manager's static state.
        return action("SAVE").putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        // Passes resource ids, not the arrays; the manager reads the four arrays itself and then
        // saves to FILE.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio531033_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio531033_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio531033_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio531033_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with intent as startService does; the broadcasts it sent, as "ACTION STATUS". */
    private List<String> run(Intent intent) throws Exception {
        // startCommand only queues the work on the IntentService worker; finish then runs it.
        return finish(Robolectric.buildService(Audio531033_PlaylistManager.class, intent).create().startCommand(0, 1));
    }

    private List<String> finish(ServiceController<Audio531033_PlaylistManager> service) throws Exception {
        received.clear();
        // The worker runs first, which queues its local broadcasts on the main looper; idling the
        // main looper then delivers them to the receiver.
        shadowOf(worker(service)).idle();
        ShadowLooper.idleMainLooper();
        List<String> sent = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, action ...broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED STALE"; with no status, only the action is kept.
            sent.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
        }
        return sent;
    }

    /** The IntentService's worker thread looper. */
    private static Looper worker(ServiceController<Audio531033_PlaylistManager> service) throws Exception {
        // IntentService keeps its worker looper in the private mServiceLooper field, so it is read
        // by reflection.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service.get());
    }
}
