package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the sounds of a playlist with a MediaPlayer. Its actions (PLAY, PAUSE, STOP, SKIP,
 * REWIND; START only starts it) come through onStartCommand; it reports its state, track and
 * position by local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** Whether this service holds the audio focus. */
    public enum AudioFocus { NONE, FOCUSED }

    private static final String PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    /** Playlists the playlist manager reported, by id. */
    private static final Map<String, Playlist> playlists = new HashMap<>();

    /** Whether this service holds the audio focus. */
    AudioFocus audioFocus = AudioFocus.NONE;
    /** Requests and abandons the audio focus, and follows its changes; made in onCreate. */
    AudioFocusHelper audioFocusHelper;
    State status = State.Stopped;
    /** The player of the current item; null while stopped. */
    PlayerControl player;
    /** Position in milliseconds the next started sound begins at; 0 is its start. */
    public int startPosition;

    private Playlist playlist;
    /** The item the player holds, which stays when the playlist's current index moves. */
    private AudioItem currentItem;
    private boolean autoPlay;
    private AudioFocusRequest audioFocusRequest;

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        synchronized (playlists) {
            playlists.put(playlist.playlistId, playlist);
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        synchronized (playlists) {
            playlists.put(playlist.playlistId, playlist);
        }
    }

    /**
     * The playlist the manager reported under id, or null.
     */
    static Playlist findPlaylist(String id) {
        synchronized (playlists) {
            return playlists.get(id);
        }
    }

    /**
     * The MediaPlayer of the current item and what it can do.
     */
    public static class PlayerControl {

        public enum Capability { SEEK_TO }

        final MediaPlayer mediaPlayer;
        private final boolean seekable;

        PlayerControl(MediaPlayer mediaPlayer, boolean seekable) {
            this.mediaPlayer = mediaPlayer;
            this.seekable = seekable;
        }

        /**
         * Live streams cannot seek.
         */
        public boolean supports(Capability capability) {
            return capability == Capability.SEEK_TO && seekable;
        }

        public void seekTo(int millis) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Asks the system for the audio focus and gives it back. Losing the focus pauses playback;
     * a transient loss resumes it when the focus returns.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;
        private boolean pausedByLoss;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        public boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Also how a delayed grant arrives.
                audioFocus = AudioFocus.FOCUSED;
                if (pausedByLoss && status == State.Paused) {
                    resume();
                }
                pausedByLoss = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocus = AudioFocus.NONE;
                pausedByLoss = false;
                pause(true);
            } else if (status == State.Playing) {
                pausedByLoss = true;
                pause(true);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
        // Low importance: the notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(false);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** Called with each new now-playing text. */
    protected void onStatusText(String text) {
    }

    /**
     * For a stream's metadata as sent by its server; MediaPlayer hands none on, so this service
     * never calls it.
     */
    protected void onMetadata(String rawJson, long fileSize) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /** Called when a sound played to its end, before the next one starts. */
    protected void onPlaybackCompleted() {
    }

    /** Id of the playing notification; a subclass that plays alongside returns its own. */
    int getNotificationId() {
        return 3;
    }

    /** Request code of the notification's intent that opens the screen. */
    int getContentIntentRequestCode() {
        return 4;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so requesting and abandoning the focus use the same request.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocus = AudioFocus.NONE;
            }
        }
    }

    /**
     * Plays the intent's TRACK_INDEX (else the current item, else the first) of the playlist
     * registered under its PLAYLIST_ID, or of this service's list when none or an empty one is
     * registered. The item already playing goes on; a paused one resumes.
     */
    void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist registered = id != null ? findPlaylist(id) : null;
        // A registered list with the same items leaves the service's own (and its current index).
        if (registered != null && registered.size() > 0 && !registered.hasSameItems(playlist)) {
            playlist = registered;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (player != null && playlist.isCurrent(index)
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (status == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /**
     * Plays the web address in the intent's data, titled by its TITLE extra, as a list of its own.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        Playlist urlList = new Playlist();
        urlList.items.add(new AudioItem(AudioItem.Type.REMOTE_FILE, url, title != null ? title : url, ""));
        urlList.setCurrentIndex(0);
        playlist = urlList;
        playCurrentItem();
    }

    /**
     * Pauses playback. When nothing plays the state is sent again, so a screen that shows
     * playing catches up; ignoreIfStopped keeps a stopped service silent.
     */
    void pause(boolean ignoreIfStopped) {
        if (status == State.Playing) {
            player.mediaPlayer.pause();
            stopForeground(true);
            setState(State.Paused);
            onPlaybackPaused();
        } else if (!ignoreIfStopped || status != State.Stopped) {
            setState(status);
        }
    }

    void pauseIfPlaying() {
        if (status == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (status == State.Paused) {
            play(intent);
        }
    }

    /**
     * Next item of the playlist; it plays unless the service is stopped.
     */
    void skip() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceType.MANUAL);
            onTrackMoved(index);
        }
    }

    /**
     * Previous item of the playlist; it plays unless the service is stopped.
     */
    void rewind() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.previous();
            onTrackMoved(index);
        }
    }

    private void onTrackMoved(int oldIndex) {
        if (playlist.getCurrentIndex() == oldIndex) {
            return;
        }
        if (status == State.Stopped) {
            // The state is sent again so that a screen redraws its rows and marks the new item.
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            setState(status);
        } else {
            playCurrentItem();
        }
    }

    void stopPlayback() {
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        setState(State.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Opens the playlist's current item in a new player and prepares it; onPrepared starts it.
     */
    private void playCurrentItem() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (item.isAsset()) {
                String folder = playlist.currentPlaylist;
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A local path or a web address.
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            mediaPlayer.release();
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new PlayerControl(mediaPlayer, !item.type.isLiveStream());
        setState(State.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Plays the prepared or paused player, with the playing notification.
     */
    private void resume() {
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    /**
     * Starts the prepared player, at startPosition when that is set.
     */
    void startPlayer() {
        if (player == null) {
            return;
        }
        requestAudioFocus();
        if (startPosition > 0 && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.mediaPlayer.start();
        onPlaybackStarted();
    }

    /**
     * End of a sound: the playlist's next one per its repeat and shuffle modes, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stopPlayback();
        }
    }

    /**
     * Reports the error and stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getTitle()));
        send(error);
        stopPlayback();
        return true;
    }

    /**
     * Sets the state and broadcasts it.
     */
    void setState(State state) {
        status = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", state.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(changed);
    }

    /**
     * Title of the current item; "" when there is none.
     */
    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Shows the playing notification with text and keeps the service in the foreground. Tapping
     * it opens the player screen; its buttons send this service's previous, pause and next.
     */
    void updateNotification(String text) {
        // The screen is found by name, as it may not be part of every build.
        Intent open = new Intent().setClassName(this, getPackageName() + ".Audio531033");
        open.putExtra("fromNotification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, getContentIntentRequestCode(), open, 0))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous),
                        serviceIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                        serviceIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next),
                        serviceIntent(getSkipAction()));
        startForeground(getNotificationId(), builder.build());
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    private void sendNowPlayingText() {
        String text = getNowPlayingText();
        Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(changed);
        onStatusText(text);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public State getState() {
        return status;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without stopping what plays; with auto-play on, its current item starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            playCurrentItem();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Position in milliseconds, -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Length in milliseconds, -1 when nothing is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return status == State.Playing;
    }

    public boolean isPrepared() {
        return player != null && (status == State.Playing || status == State.Paused);
    }

    public boolean isStopped() {
        return status == State.Stopped;
    }

    public boolean isPaused() {
        return status == State.Paused;
    }

    /**
     * Whether the current item comes from a web server: a remote file or a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.Type.REMOTE_FILE || currentItem.type.isLiveStream());
    }

    public String getNowPlayingText() {
        return getTitle();
    }

    /**
     * The item the player holds, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the prepared player to millis and broadcasts the new position.
     */
    public void seekTo(int millis) {
        if (isPrepared() && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(millis);
            Intent changed = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            changed.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            send(changed);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
