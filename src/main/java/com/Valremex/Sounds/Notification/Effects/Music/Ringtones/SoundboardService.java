/*
 * A playback service built on AudioService. It supplies its own action strings, routes each start
 * intent to a playback method by its action, and handles audio focus through AudioFocusRequest on
 * API 26 and later, or through a stream type on older releases. A lazily built focus request is
 * cached so that requesting and abandoning focus pass the same object. A receiver registered in
 * onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a pause through
 * the same dispatch. A play request made while a sound is already playing first seeks back to the
 * start.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built on first use by getAudioFocusRequest and then reused. Abandoning focus on API 26+ must
     * pass the same request object that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * These action strings must match the literals tested in onStartCommand, or intents built from
     * them fall through without effect.
     */
    @Override
    public final String getPlayAction() {
        return "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND";
    }

    /**
     * This and the other status and playback hooks below are final and empty, so these base-class
     * events cause nothing further in this service.
     */
    @Override
    protected final void onStatusText(String str) {

    }

    @Override
    protected final void onMetadata(String rawJson, long fileSize) {

    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final void abandonAudioFocus() {
        // The state moves to NONE only when the helper reports success; a failed abandon leaves
        // FOCUSED, so a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocus.NONE;
            }
        }
        else if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocus = AudioFocus.NONE;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped while already FOCUSED, which avoids stacking duplicate focus requests.
            // getAudioFocusRequest is reached only inside this API 26+ branch, because
            // AudioFocusRequest does not exist on older releases.
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
        else if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    @Override
    final int getNotificationId() {
        // The base class uses this id for its notification; 2 below is the request code for the
        // notification's content intent.
        return 1;
    }

    @Override
    final int getContentIntentRequestCode() {
        return 2;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Asks for transient focus that allows ducking. Delayed gain is accepted, and because
            // the service will pause when ducked, the duck event goes to the listener instead of
            // being applied automatically. The audioFocusHelper becomes the listener, so it should
            // exist before the first build.
            AudioFocusRequest.Builder afr = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            afr.setAudioAttributes(getAudioAttributes());
            afr.setAcceptsDelayedFocusGain(true);
            afr.setWillPauseWhenDucked(true);
            afr.setOnAudioFocusChangeListener(audioFocusHelper);
            focusRequest = afr.build();
        }
        return focusRequest;
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when the sound is already playing
        if (status == State.Playing) {
            // The seek happens only when the player advertises SEEK_TO; otherwise super.play
            // handles the intent with the current position unchanged.
            if (player != null && player.supports(PlayerControl.Capability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    /**
     * Headphone unplug arrives as ACTION_AUDIO_BECOMING_NOISY. The receiver builds a PAUSE intent
     * and calls onStartCommand directly instead of going through startService, so the pause runs
     * at once in this instance.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent i= new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE", null, ctx, AudioService.class);
                i.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i,0,0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, and onDestroy unregisters on that same
            // context. Any registration failure is swallowed, so the unregister call is also
            // wrapped to tolerate a receiver that was never added.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch(Exception e) {
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification text and the player start, so both
        // see the new state.
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unrecognised action matches no branch; in both cases
        // the service only returns START_NOT_STICKY.
        if (intent != null) {

            String action = intent.getAction();
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY".equals(action))
            {
                play(intent);
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP".equals(action))
            {
                stopPlayback();
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            } else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // If the process is killed, START_NOT_STICKY keeps the system from recreating the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }
}
