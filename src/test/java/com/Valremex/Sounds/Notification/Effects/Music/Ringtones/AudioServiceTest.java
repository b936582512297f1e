/*
 * Starts AudioService and SoundboardService through Robolectric service controllers with the same
 * start intents the system would deliver, then advances the paused main looper so simulated
 * playback time passes. setUp gives every MediaPlayer data source a one-second length and records
 * each local STATE_CHANGED or ERROR broadcast as one string in received. It also builds a playlist
 * from the Audio531033 resource arrays and hands it to AudioService.onPlaylistLoaded, so play
 * intents can name it by playlistId. Each test then asserts state, current item, position,
 * notification and the recorded broadcasts.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioService and SoundboardService started by intents as Android starts them, playing the
 * app's sound assets through Robolectric's MediaPlayer (each sound lasts 1 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * P prefixes every action, extra and broadcast name used here; SB prefixes only the
     * soundboard's actions.
     */
    private static final String P = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String SB = P + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states, then "ERROR: message" for errors, as the screen receives them. */
    private final List<String> received = new ArrayList<>();
    /**
     * Built in setUp. Its playlistId goes into every play intent, and tests also change its repeat
     * mode directly.
     */
    private Playlist list;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so prepare finishes
        // without looper time and a track ends after 1000 ms of idling.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no STATE extra is taken as an error, so states and errors keep
                // their arrival order in one list, e.g. "ERROR: Unable to play Missing" then
                // "Stopped".
                String state = intent.getStringExtra(P + "extra.STATE");
                received.add(state != null ? state : "ERROR: " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio531033/playlist_0";
        builder.setTracks(res.getStringArray(R.array.Audio531033_track_files),
                res.getStringArray(R.array.Audio531033_track_titles),
                res.getStringArray(R.array.Audio531033_track_descriptions),
                res.getStringArray(R.array.Audio531033_track_types));
        list = builder.build();
        AudioService.onPlaylistLoaded(list);
    }

    /**
     * The service looks up the playlist by the PLAYLIST_ID extra and plays the item at
     * TRACK_INDEX.
     */
    private Intent play(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(P + "extra.PLAYLIST_ID", list.playlistId);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        return intent;
    }

    /**
     * Delivers intent to onStartCommand with flags 0 and start id 1, then runs main-looper tasks
     * due within millis; with 0, only tasks already due run.
     */
    private static void run(ServiceController<?> service, Intent intent, long millis) {
        service.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playIntentPlaysTheTrackOfThatPlaylistWithNotification() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // With no preparation delay, one command goes through Preparing to Playing.
        run(controller, play(P + "audio.action.PLAY", 1), 0);

        assertEquals(Arrays.asList("Preparing", "Playing"), received);
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent opens the Audio531033 screen and marks the
        // launch with fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".Audio531033", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void transportActionsMoveStateAndTrack() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // Trace: play index 0, skip to index 1 (chime.wav), then rewind back to beep.wav, which
        // plays for 300 ms.
        run(controller, play(service.getPlayAction(), 0), 0);
        run(controller, new Intent(service.getSkipAction()), 0);
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        run(controller, new Intent(service.getRewindAction()), 300);
        assertEquals("beep.wav", service.getCurrentItem().uri);

        // Pausing leaves the position at 300 even though the looper idles a further 300 ms, and it
        // leaves the foreground state.
        run(controller, new Intent(service.getPauseAction()), 300);
        assertTrue(service.isPaused());
        assertEquals(300, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        received.clear();
        // PLAY on a paused service resumes rather than restarting: only Playing is sent, and 300 +
        // 200 ms gives 500.
        run(controller, play(service.getPlayAction(), 0), 200);
        assertEquals(Arrays.asList("Playing"), received);
        assertEquals(500, service.getCurrentPosition());

        run(controller, new Intent(service.getStopAction()), 0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        // Stopped, skipping moves the track only.
        run(controller, new Intent(service.getSkipAction()), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackAdvancesPerRepeatModeThenStops() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // With ONE_TRACK, the end of track 2 at 1000 ms replays track 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        run(controller, play(service.getPlayAction(), 2), 1000);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Changed mid-track; at the next end the service moves on to whoosh.wav, and when that
        // ends it stops and calls stopSelf.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("whoosh.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unplayableFileReportsErrorAndStops() {
        // addException makes setting this data source throw IOException. The intent carries no
        // playlist id, so the service plays the list given to setPlaylist.
        Playlist files = new Playlist();
        files.items.add(new AudioItem(AudioItem.Type.FILE, "/missing.wav", "Missing", ""));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.wav"), new java.io.IOException());
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        controller.get().setPlaylist(files);
        run(controller, new Intent(P + "audio.action.PLAY"), 0);
        // The error names the item's title, and it comes before Stopped with no Preparing.
        assertEquals(Arrays.asList("ERROR: Unable to play Missing", "Stopped"), received);
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndNoisyPauses() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        // The first PLAY of track 3 plays it for 400 ms.
        run(controller, play(SB + "PLAY", 3), 400);
        assertEquals(400, service.getCurrentPosition());
        // A second PLAY of the same track while it plays seeks back to 0 and sends no new
        // Preparing/Playing pair.
        run(controller, play(SB + "PLAY", 3), 0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing"), received);
        assertEquals(AudioService.AudioFocus.FOCUSED, service.audioFocus);

        // The noisy broadcast reaches the service's receiver once the main looper runs, and the
        // service pauses.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
        // Stopping also gives up audio focus, so the focus goes from FOCUSED to NONE.
        run(controller, new Intent(SB + "STOP"), 0);
        assertTrue(service.isStopped());
        assertEquals(AudioService.AudioFocus.NONE, service.audioFocus);
    }
}
