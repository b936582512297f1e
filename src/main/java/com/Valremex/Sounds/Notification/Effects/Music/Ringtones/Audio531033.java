package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes `this` three
 * times when it creates the adapter.
 */
public class Audio531033 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; for the fetching dialog, onPrepareDialog is where the info lookup is actually
     * started.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int FETCHING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Permission request codes, also stored in pendingRequestCode. setSoundWithPermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. They live in a separate namespace from the dialog ids, so the shared value 2
     * causes no clash.
     */
    private final static int MY_PERMISSIONS_WRITE_FILE_RINGTONE = 1;
    private final static int MY_PERMISSIONS_WRITE_FILE_NOTIFICATION = 2;
    private final static int MY_PERMISSIONS_WRITE_FILE_ALARM = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable uses it to test the
     * current theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /** Index of this activity in R.array.activity_000_classes */
    int parentClassIndex = -1;

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch supplies a colour other than -1;
     * it then becomes the background of the music-controls bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether the title may be overwritten,
     * and it survives recreation through the "StatusText" state key.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference.get(), so it can be null even after a connection.
     * Every use checks for null, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: created and registered in onStart,
     * unregistered and nulled in onStop, so a restart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download, delete and cancel actions
     * fall back to sending intents to AudioCacheService, or do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart, which the activity lifecycle
     * guarantees.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop so it
     * stops touching the activity once the activity is in the background.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset; it is null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved with the instance state and reapplied after the
     * description is laid out; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows. A null or empty value hides that row's heading, divider and
     * text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is put into the saved state as a parcelable, so
     * after recreation onCreate treats the lookup as still in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup; HtmlFetchTask, AssetInfoTask and NetworkInfoTask are all assigned here.
     * Cancelling the fetching dialog and onDestroy both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * When a live stream's uri equals this value, onPrepareDialog skips the HTML fetch and shows
     * empty listener stats. It is volatile so a write made on another thread is seen by the main
     * thread, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built straight from resources; it decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /** Auto-play the first track once the playlist is ready */
    private boolean initialLoadPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate; several handlers call playlistView.getAdapter() without a null check, so it
     * must be assigned before any service or broadcast callback can arrive.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created yet or needsRefreshAction
     * removed the item; startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * then starts the spinner, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item only for an expandable playlist, since only then is there a
     * manager-built list to rebuild.
     */
    private boolean needsRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. When the service already holds a list with the same
     * items, onServiceConnected adopts the service's instance, so both sides then share one
     * current index and one set of modes.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    // seekbar
    private SeekBar seekBar;
    /**
     * Views cached on first use by the set*Text helpers. onStop nulls trackTitle and seekBar so
     * they are looked up again after a restart.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;

    // buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Hold the requested sound type and track index across the permission dialog, the system
     * settings screen and the permission result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // default stream type (audio or podcast)
    private StreamType streamType = StreamType.STREAM;

    // global toast which we update instead of displaying new toasts to prevent the queue from filling up
    private Toast toast = null;
    /**
     * Starting tint values, used only until applyThemeColors replaces them from the toolbar theme
     * or swatch.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    // audio service
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart does not
     * bind a second time; onStop resets it only when a connection was bound.
     */
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * share action bar item; in this code they are only ever true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; the current visibility is always the opposite of this flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so anything posted here
     * runs on the UI thread; the info-task callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * played once by onServiceConnected or refreshPlaylistView, whichever can first, then reset to
     * -1, and it takes precedence over initialLoadPending.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; its reference can yield null, which is why the
            // steps below re-check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Now that the service is known, redraw the seek bar, times and buttons that onStart
            // may have shown in the idle state.
            updateProgressUi();
            // A paused service on this same list gets the blinking time straight away, since no
            // Paused broadcast will arrive for a pause that happened before binding.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with the same items replaces ours, so the activity follows the
                // service's current track. A non-empty list with different items is left alone,
                // and only an empty or missing list is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameItems(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start from the beginning and do not auto-play; playback starts only
                        // through playTrack or an explicit play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The track details can be stale if the playlist was changed outside the activity.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable list, so it is given ours without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // auto-play the specified track and/or initial track
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    initialLoadPending = false;
                } else if (initialLoadPending) {
                    playTrack(0);
                    initialLoadPending = false;
                }
            }
            // The modes may have come from the service's list, so redraw the shuffle and repeat
            // icons.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When connected, it points the cache service at the shared cache file, merges this screen's
     * own cache file into it, then syncs the playlist rows against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound records the connection; audioCacheService is the instance the
            // context-menu actions and CacheSyncTask use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // switch the service to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                // With no cache map loaded the service simply switches to the shared file. With a
                // map loaded, it switches only when a different file is current, saving and
                // closing a non-empty current file first so its entries are not lost; when the
                // current name is null or empty, it switches with the other flag value.
                if (cacheService.cacheMap != null) {
                    if (!cacheFile.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(cacheFile, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.switchCache(cacheFile, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFile, false);
                }
            }

            // merge the activity's own cache file into the shared one
            cacheService = audioCacheService;
            // The merge is skipped when the service records this file as not found, or when it is
            // already the current file. Otherwise AudioCacheLoader is started with the file name
            // and the merge-and-delete flag.
            String activityCacheFile = "Audio531033_cache.dat";
            if (activityCacheFile.length() > 0 && !AudioCacheService.wasNotFound(cacheService, activityCacheFile)
                    && !activityCacheFile.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        activityCacheFile);
                intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync runs only after the cache service is available, because it reads
            // activity.audioCacheService; activity must be set before execute because
            // doInBackground reads it immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531033.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time view if the flag is set and hides it otherwise, then
            // inverts the flag, so successive ticks alternate; the null check covers a time view
            // that has not been looked up yet.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second while the service is playing. Each run reads the position,
            // updates the bar and the text, and reposts itself only if isPlaying is still true, so
            // the loop ends by itself on pause or stop and updateProgressUi restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position; the text then reads 0:00, although the
                    // bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio531033.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String time)
    {
        // The view is looked up lazily, and the call is a no-op when the layout has no
        // time_current view.
        if (timeCurrent == null)
        {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        // Same lazy lookup as setCurrentTimeText, for the total-duration view.
        if (timeTotal == null)
        {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated before the view lookup, so the comparisons made elsewhere stay
        // correct even when the title view does not exist.
        statusText = text;
        if (trackTitle == null)
        {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The pending values are stored first because the rationale dialog and
        // onRequestPermissionsResult both read them instead of these parameters. There are three
        // outcomes: explain and then ask, ask directly, or, when already granted, set the sound at
        // once and clear the pending values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the permission before; the explanation dialog decides
            // whether to ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult knows which sound
                                        // type was meant.
                                        ActivityCompat.requestPermissions(Audio531033.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any choice other than OK clears the pending action, so a
                                        // later permission or settings result cannot set a sound
                                        // the user declined.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation is needed, so the system prompt is shown directly; the outcome
            // arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission has already been granted, so set the sound as requested
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_FILE_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MY_PERMISSIONS_WRITE_FILE_NOTIFICATION:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MY_PERMISSIONS_WRITE_FILE_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Used when canWriteSettings is false. After the explanation, OK opens the system
        // write-settings page for this package; on return, onActivityResult checks
        // canWriteSettings again and, if allowed, continues with setSoundWithPermission using the
        // stored values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Valremex.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void loadPlaylist(long maxAgeInMillisecs) {
        // Load the file asynchronously using the playlist manager service
        Intent intent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.LOAD",
                null, this, Audio531033_PlaylistManager.class);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531033_playlist.json");
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Gets whether we can write system settings or not
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no per-app write-settings grant, so writing is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Gets whether the device supports cellular calls
     */
    private boolean hasCellular() {
        // A missing TelephonyManager counts as cellular, so only a device that reports
        // PHONE_TYPE_NONE is treated as unable to take calls; this hides the ringtone entry and
        // blocks setting a ringtone.
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets whether the external storage is available for writing
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully writable MEDIA_MOUNTED state counts; read-only storage makes setRingtone
        // refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service's
     * playlist has the same items as the one shown here, so a player busy with another list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The early return below applies to every action, including errors, so error text only
            // appears while the service is on this list.
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no State constant.
                switch (AudioService.State.valueOf(stateName)) {
                    // While preparing, the title switches to the new track, the pause button
                    // shows, blinking stops and the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped clears the title to blank unless it already shows the no_track
                        // placeholder, and clears progress without disabling the seek bar.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused keeps the position but blinks the current time until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Rows show per-track playing state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as position 0.
                    int position = intent.getIntExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track placeholder. A real text is
                // blanked while the service is stopped and the title is not the placeholder,
                // matching the blank title the Stopped branch leaves.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // keep the title blank while stopped
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions, only ERROR updates the UI, by showing its message as the
            // title; TRACK_CHANGED and a null message change nothing.
            if (!"com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void savePlaylist() {
        // Called from onStop for an expandable playlist and after every PLAYLIST_LOADED broadcast;
        // the manager answers with PLAYLIST_SAVED, which the receiver takes no action on.
        Intent intent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.SAVE",
                null, this, Audio531033_PlaylistManager.class);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531033_playlist.json");
        // The playlist is handed over in-process instead of through the intent
        Audio531033_PlaylistManager.setCurrentPlaylist(playlist);
        // The request carries no list, so setCurrentPlaylist must come before startService.
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Each dialog is built once and reused until removeDialog discards it; onPrepareDialog
        // refreshes the contents on every showDialog.
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // Kept so onPrepareDialog and onSaveInstanceState can reach the rows and the
                // scroll view of this same instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation or
                                // onPrepareDialog will not show the info again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case FETCHING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a lookup runs stops the task and forgets the track, and
                        // removeDialog discards this dialog so the next fetch builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View headingView;
                View lineView;

                // title
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional row is a heading, a divider and a text, shown or hidden together.
                // For example, an empty artist hides all three artist views while the other rows
                // keep their state; album, year, stream stats and description follow the same
                // pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once could be clamped to the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == FETCHING_TRACK_INFO_DIALOG_ID)
        {
            // Copied to a final local so the callbacks below can use it after pendingTrack is
            // cleared.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // Live streams get listener statistics from an HTML page instead of tag data. A
                // uri equal to lastBadHtml skips the fetch and shows the dialog with empty stats.
                if (track.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(track.uri))
                    {
                        pendingTrack = track;
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Callback()
                        {
                            @Override
                            public void onStatsLoaded(ListenerStats listenerStats)
                            {
                                showTrackInfo(track, listenerStats);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    // same as the most recent stream we failed to get info about
                    showTrackInfo(track, ListenerStats.empty());
                    return;
                }

                pendingTrack = track;
                // Shared by the asset and network lookups. It clears the task state, then posts to
                // the main-thread handler to swap the progress dialog for the info dialog, falling
                // back to the playlist title when the tags give none.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album,
                                                  final String artist, final String year)
                    {
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Only live streams have a stats block, so a tag lookup always
                                    // clears it.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the APK assets, under the playlist's folder when it
                // has one. For example, folder "songs" and uri "a.mp3" open "songs/a.mp3", while a
                // null or empty folder opens "a.mp3".
                if (track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try
                    {
                        String filename = track.uri;
                        String currentPlaylistPath = playlist.currentPlaylist;
                        String path = currentPlaylistPath != null && !"".equals(currentPlaylistPath)
                                ? currentPlaylistPath + "/" + filename
                                : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is looked up by its uri on the network.
                NetworkInfoTask task = new NetworkInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, for example after a restore in which none was saved, only the
            // progress dialog is dismissed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // The service is driven by intents built from its own action strings and
                        // class, so the request arrives through onStartCommand like any other
                        // start.
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state
                    // in a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A "playing" request is downgraded to not playing when the service is not on this list,
        // so the pause button never shows for another list's playback. For example, true while the
        // service plays a different list shows the play button.
        if (isPlaying) {
            isPlaying = isServicePlayingPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist()));
    }

    /**
     * Returns whether the specified URL differs from the last one for which no info could be fetched.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        // A null uri counts as not different, so a live stream with no uri shows empty stats
        // without fetching.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Returns whether the cached file at the given path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // True only when the cache service is bound, the path is non-empty and the file at the
        // cache service's local path for it exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array of activity class names that onCreate also searches to set parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so callers tell OK from Cancel through the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu together with a false flag, after the
        // local items have been adjusted.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The repeat mode is applied to the service, the playlist, the icon and the app
        // preferences in that order; commit writes synchronously, so getRepeatMode reads the new
        // value straight away.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        // The options menu passes null, so choosing from the menu changes the mode silently, while
        // the indicator button shows a toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Reshuffles this list, then gives the service the same order, so both sides agree on what
        // comes next.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceTrackList = null;
        if (audioService != null) {
            serviceTrackList = audioService.getPlaylist();
        }
        if (serviceTrackList != null) {
            serviceTrackList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffle order from the activity's track list
                // instead of creating a different shuffled list
                boolean shuffleOrderCopied = false;
                // The order is copied only when it exists and either matches the service's item
                // count or the service has no items. For example, 8 items on each side copy the
                // order; a 9-item service list with an 8-entry order is reshuffled by the service
                // on its own.
                if (playlist != null) {
                    Playlist activityTrackList = playlist;
                    if (activityTrackList != null &&
                            activityTrackList.shuffleOrder != null &&
                            (serviceTrackList.items == null ||
                                    serviceTrackList.items.size() == 0 ||
                                    activityTrackList.shuffleOrder.size() == serviceTrackList.items.size())) {

                        serviceTrackList.shuffleOrder = new ArrayList<>(activityTrackList.shuffleOrder);
                        shuffleOrderCopied = true;
                    }
                }
                if (!shuffleOrderCopied) {
                    serviceTrackList.shuffle();
                }
            }
        }

        // Icon and preference are updated even when neither list exists, so the next playlist
        // built picks up the chosen mode through getShuffleMode.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    @Override
    public void onPause() {
        // The first fully visible row is saved on every pause, so refreshPlaylistView can return
        // the list to it later.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the dimmer indicator colour, ONE_TRACK shows the
        // repeat-one icon in the control colour, and ALL_TRACKS shows the plain icon in the
        // control colour.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current drawable and only
        // tints it with the control colour.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Both icons are redrawn from the effective modes, which come from preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // It binds the player unless a binding is already live or pending, binds the cache service
        // on every start to match the unbind in onStop, and registers the three receivers if they
        // are not already registered.
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; until onServiceConnected runs,
            // audioService may still be null or still hold the previous instance.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // These actions match what AudioServiceReceiver handles; a broadcast missing from this
            // filter never reaches it.
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // If the player is not yet connected, this shows the idle state; onServiceConnected calls
        // it again once the service is known.
        updateProgressUi();
    }

    /**
     * Updates the seek bar, time texts, title and play/pause buttons from the audio service.
     */
    private void updateProgressUi()
    {
        // The seek bar is looked up again every time because onStop nulls it, and without it
        // nothing else is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // Active state: the bar is enabled, its range and times come from a prepared player, and
        // the once-a-second updater is started while playing. An unprepared player leaves the bar
        // enabled at 0.
        if (audioService != null && isServicePlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is filled from the service only when it is unset or still the
                // placeholder, so a blank title from a stop is left as is.
                if (trackTitle == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                // An unknown duration of -1 is shown as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener is set on each active refresh. Only user drags seek, and only when
            // the service holds this list, but the time text follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isServicePlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Idle state, used when there is no service or it plays another list: the controls are
        // disabled and zeroed, the title shows no_track, blinking stops and every row is redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void resetProgress() {
        // Resets only the position display; the range, title and buttons stay as they are.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink()
    {
        // The running flag prevents a second call from queuing another copy of the blink runnable;
        // the first tick comes one interval after the call.
        if (titleBlinker != null)
        {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink()
    {
        // Blinking can stop with the time hidden, so it is shown again. Nothing happens if the
        // time view was never looked up.
        if (titleBlinker != null && timeCurrent != null)
        {
            titleBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio531033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a flag check because onStart binds the cache service on every start.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These two views are looked up again after a restart.
        trackTitle = null;
        seekBar = null;

        // Any visible spinner is removed and any pending one cancelled, so a restart does not show
        // stale refresh progress.
        stopRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the menu item available, the spinner layout replaces its icon now; otherwise the
        // request is remembered and onCreateOptionsMenu starts it.
        boolean doProgress;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            doProgress = false;
        } else {
            // start once the menu item exists
            doProgress = true;
        }
        progressWhenReady = doProgress;
    }

    /**
     * This method stops the refresh animation in the menu if there is one.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag as well means a menu created later will not start the spinner again.
        progressWhenReady = false;
    }

    private void expandPlaylist() {
        // A playlist skeleton holding the path and current modes is placed in the manager's static
        // slot before the service is started, and the resource array ids travel in the intent. The
        // manager answers with PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, and either
        // ends the spinner started here.
        Intent intent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531033_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio531033/playlist_0";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The loader name records which activity class built the list.
        playlistBuilder.loaderName = getClass().getName();
        Audio531033_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531033_track_files);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531033_track_titles);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531033_track_descriptions);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531033_track_types);
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531033_playlist.json");
        // Request that the playlist be saved after it is expanded
        intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onTrackContextMenu stores the track position as the item id and the action as the group
        // id; -1 marks an item that is not a track action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;
        int groupId = item.getGroupId();
        switch (groupId) {

            // Sound actions first make sure system settings can be written, then check storage
            // permission. For example, on API 23 without the write grant, choosing the
            // notification sound for track 4 goes through requestWriteSettings, then
            // onActivityResult, then setSoundWithPermission, then onRequestPermissionsResult, and
            // ends in setRingtone(4, TYPE_NOTIFICATION).
            case 1 :
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_WRITE_FILE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_WRITE_FILE_RINGTONE, trackIndex);
                    }
                }
                return true;

            case 2 :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_WRITE_FILE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_WRITE_FILE_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case 3 :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_WRITE_FILE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_WRITE_FILE_ALARM, trackIndex);
                    }
                }
                return true;

            case 4 :
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Shares the formatted track description as plain text; a missing item
                            // or playlist only shows an error toast.
                            String shareText = buildShareText(audioItem);
                            // If no description, just tell the user we are listening
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityTitles.get(this, parentClassIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Only records the track and shows the progress dialog; onPrepareDialog then starts
            // the lookup.
            case 6 :
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        pendingTrack = selectedTrack;
                        showDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;

            // Download and play. A play intent for this track is wrapped in a PendingIntent and
            // handed to the cache service, which fires it once the file is downloaded. The intent
            // also carries the playlist id, the manager's preference prefix, the title and a
            // pending load intent, so the player can reload this playlist when it starts.
            case 11 :
                // Download and play a track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestIds value; reusing a request code
                        // for an equal intent would return or replace the earlier PendingIntent.
                        int requestCode = RequestIds.next();
                        Playlist trackList = playlist;
                        String text = trackItem.title;
                        serviceIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                trackIndex);
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);
                        if (trackList != null) {
                            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    trackList.playlistId);
                        }
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531033_PlaylistManager.getPrefsName());
                        if (text != null && !text.isEmpty()) {
                            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    text);
                        }
                        Intent playlistLoadIntent = Audio531033_PlaylistManager.createLoadIntent(this,
                                "Audio531033_playlist.json");
                        serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), playlistLoadIntent, 0));

                        PendingIntent playAction = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playAction != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay flag and the same PendingIntent asks the
                            // service to do the same thing.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false, true, playAction);
                            } else {
                                Intent downloadIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        playAction);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12 :
                // Download a track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Download only. Live streams and items that are not downloadable are ignored,
                    // and the call goes directly to the cache service when it is bound or as a
                    // DOWNLOAD intent without autoplay otherwise.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    trackItem.uri);
                            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                return true;

            case 13 :
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = trackItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;

            case 14 :
            case 15 :
                // Groups 14 and 15 both start playback at the chosen track.
                playTrack(trackIndex);
                return true;

            case 16 :
                // Pause only if this playlist item is active
                if (audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17 :
                // Stop only if this playlist item is active
                if (audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist())
                        && playlist.isCurrent(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18 :
            {
                // Start the track over from the beginning
                boolean updated = false;
                // Restart from 0. For the current track of the shared list the player seeks to 0
                // and the cache position is reset; for any other track only the saved cache
                // position is reset. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameItems(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItem(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItem(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19 :
                // Delete a downloaded track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    trackItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                return true;

            default :
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else because onStart needs it to register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio531033_activity_title);

        // Inflate the music-control buttons
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout, and a failed
            // inflation hides the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Must be set before any service or broadcast callback, since those read its adapter
        // without a null check; setHasFixedSize tells the RecyclerView that adapter changes do not
        // resize the view itself.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (parentClassIndex == -1) {
            // Finds this class among the activity class names, which omit the package prefix. For
            // example, package "p" and entry "Audio531033" match class "p.Audio531033"; with no
            // match the index stays -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            int classIndex = -1;
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, length = classNames.length; i < length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    classIndex = i;
                    break;
                }
            }
            parentClassIndex = classIndex;
        }

        boolean showingInfo;
        if (savedInstanceState != null)
        {
            // showingInfo also turns true when a lookup was in progress, which makes the playlist
            // load below use a max age of 0 instead of a day. The "LastBad7Html" key must match
            // the one written in onSaveInstanceState.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service can supply one.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from a notification plays the first track
        // automatically; a notification launch or a recreation keeps whatever the player is doing.
        initialLoadPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded through it, and the refresh
        // action is enabled. Otherwise the list is built synchronously from the four string-array
        // resources and shown at once.
        if (!Audio531033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // For example, a fresh start passes DateUtils.DAY_IN_MILLIS, while a recreation
                // with the info dialog open or a lookup pending passes 0.
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio531033/playlist_0";
                playlistBuilder.dataLocation = Playlist.Builder.DataLocation.RESOURCES;
                Resources r = getResources();
                playlistBuilder.setTracks(r.getStringArray(R.array.Audio531033_track_files),
                        r.getStringArray(R.array.Audio531033_track_titles),
                        r.getStringArray(R.array.Audio531033_track_descriptions),
                        r.getStringArray(R.array.Audio531033_track_types));
                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.loaderName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list. Only a fresh
            // launch recomputes the flags, since a recreation restored them, and a running
            // expansion keeps its spinner.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio531033_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int themeColor) {
        // The control color is set first so it can serve as the indicator color
        if (themeColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                themeColor = ThemeUtils.getTextColorFor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeRes));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }

        // The indicator colour falls back to the control colour and, with a toolbar theme, becomes
        // a dimmed mix of the primary and control colours; shuffle and repeat use it to look
        // inactive.
        indicatorColor = controlColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeRes),
                    controlColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(controlColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(controlColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist-manager results. A loaded or expanded list replaces the shown list but
     * keeps the current modes, it is pushed into the player when the player was on the old list or
     * had none, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // make sure the track list in the audio player is the same as the list
                // displayed in this activity
                boolean updatePlayerPlaylist = true;
                // Decided against the old list, before it is replaced: the player is updated only
                // when it has no list or has the same items as the list previously shown.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameItems(playlist)) {
                    updatePlayerPlaylist = false;
                }
                // use the current repeatMode and shuffleMode instead of those read from file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list itself comes from the manager's static slot, not from the broadcast.
                Playlist filePlaylist = Audio531033_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saved right away so the file also holds the current modes.
                    savePlaylist();
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A paused player on this list resumes the blinking time, as after binding.
                    updateProgressUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so expand it from the resources instead
                expandPlaylist();
                return;
            }
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except there is no save here, because
                // expandPlaylist already asked the manager to save, and the refresh spinner is
                // stopped even when no list was delivered.
                boolean updatePlayerPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameItems(playlist)) {
                    updatePlayerPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio531033_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on; PLAYLIST_SAVED needs nothing. ERROR_EXPANDING stops the
            // spinner, and valueOf throws if the STATUS extra names no PlaylistStatus constant.
            if (!"com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is handed over directly. Otherwise the service's list
        // is compared field by field with `playlist`, which callers have already set to
        // newPlaylist. A differing list with other items is not handed over at all; one with the
        // same items first gets its current index pointed at the track the player is on.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceTrackList = audioService.getPlaylist();
            if (serviceTrackList != null) {
                Playlist.verify();
                Playlist current = playlist;
                boolean areEqual = true;
                if (current != serviceTrackList) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(serviceTrackList.source, other.source)
                                || !ObjectUtils.equal(serviceTrackList.playlistId, other.playlistId)
                                || !ObjectUtils.equal(serviceTrackList.loaderName, other.loaderName)
                                || !ObjectUtils.equal(serviceTrackList.currentPlaylist, other.currentPlaylist)
                                || !ObjectUtils.equal(serviceTrackList.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(serviceTrackList.name, other.name)
                                || !ObjectUtils.equal(serviceTrackList.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(serviceTrackList.timestamp, other.timestamp)
                                || !ObjectUtils.equal(serviceTrackList.items, other.items)
                                || !ObjectUtils.equal(serviceTrackList.shuffleOrder, other.shuffleOrder)) {
                            areEqual = false;
                        }
                    } else {
                        areEqual = false;
                    }
                }
                if (!areEqual) {
                    if (!serviceTrackList.hasSameItems(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is searched for in the new list by equality, then
                    // by uri ignoring case. For example, a player on "Song.MP3" finds the entry
                    // "song.mp3" through the second search.
                    int index = serviceTrackList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(serviceTrackList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlayingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (nowPlayingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // fall back to matching the file name
                                String nowPlayingFile = nowPlayingItem.uri;
                                if (newPlaylist.items != null && nowPlayingFile != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (nowPlayingFile.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves index at -1, and the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state so rows and buttons keep showing
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playlistView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can return to the same row afterwards.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;

            // The repeat items need a playlist; without one they are passed to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                // With a prepared player, the text is listening_to formatted with its title, plus
                // a space and the uri for a web-link track. Otherwise the current playlist item is
                // used, and an empty result falls back to the activity's title.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.get(this, parentClassIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // The base class sees only items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry that matches the effective shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the pending sound action continues only if the
        // grant is now present and both pending values are set; otherwise the pending values are
        // cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingItemIndex, stored before the prompt. A denial sets nothing,
        // and the pending values are cleared after every result, including codes passed on to the
        // base class.
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_FILE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_WRITE_FILE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_WRITE_FILE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the list is refreshed from the manager's last
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio531033_PlaylistManager.readSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry is added with the track position as its item id, which onContextItemSelected
        // reads back as the track index. The info entry needs a real item, and the ringtone entry
        // also needs a device that can take calls.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION while a row is being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys mirror what onCreate restores. The pending track is saved so a lookup
        // interrupted by recreation starts again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and swaps the list in afterwards, then restores the
        // saved scroll row and performs any pending auto-play.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the player is stopped, or paused on a different list. For
            // example, a player paused on this same list is left paused. The requested index is
            // consumed either way.
            if (autoPlayIndex >= 0) {
                boolean playlistMatches = playlist.hasSameItems(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With nothing requested, the first track is played under the same condition.
                if (!initialLoadPending) {
                    return;
                }
                boolean playlistMatches = playlist.hasSameItems(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            // This point is reached only with both a playlist and a service; otherwise the flags
            // stay set for onServiceConnected to handle.
            initialLoadPending = false;
        }
    }

    private void playTrack(int index) {
        // The playlist's index moves even when nothing can be played. An index the adapter cannot
        // resolve starts nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            // The service gets this playlist, starting from the beginning without auto-play, and
            // the play intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Nulled so setTrackTitle looks the view up again.
            trackTitle = null;
            // When not yet bound, the same intent also binds; updateProgressUi is skipped because
            // onServiceConnected calls it once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: writable external storage, a playlist, a valid index, not a live
        // stream, and cellular support when the type is a ringtone. The first failure shows its
        // toast; otherwise SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            trackItem);
                    intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.currentPlaylist);
                    intent.putExtra("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used by this screen are valid; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private String buildShareText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, adds a space
        // and the uri for web links, uses the bare uri when there is no title, and always wraps
        // the result in listening_to. For example, title "Rain", artist "X" and album "Live" give
        // "Rain (X, Live)".
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                shareText = audioItem.isWebLink()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void fillTrackInfo(AudioItem track, ListenerStats listenerStats) {
        String status;
        // Real statistics are recognised by being a different object from ListenerStats.empty().
        // They add the current song to the title after a blank line and produce the online or
        // offline status followed by the listener and bitrate lines; otherwise the title is kept
        // and the status is empty.
        if (listenerStats != null && listenerStats != ListenerStats.empty())
        {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = listenerStats.getCurrentSong().length() > 0
                    ? track.title + eol + eol + listenerStats.getCurrentSong()
                    : track.title;
            status = getString(listenerStats.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners),
                            Integer.valueOf(listenerStats.uniqueListeners)) + eol +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)) + eol +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)) + eol +
                    getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
        }
        else
        {
            trackInfoTitle = track.title;
            status = "";
        }
        // Streams have no tag data, so artist, album and year are cleared and their rows hide.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void showTrackInfo(final AudioItem track, final ListenerStats listenerStats)
    {
        // The lookup state is cleared at once, and the dialog swap is posted to the main-thread
        // handler because the stats callback may come from a task thread.
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(track, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    private void showToast(String message) {
        // A single Toast is reused and only its text changes, so quick mode changes replace the
        // message instead of queuing; empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The modes live in this named file. getPreferences(MODE_PRIVATE) holds the scroll position instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. A missing key reads as OFF, and the playlist, the service
        // and then OFF are used only when no preferences object is available.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences(MODE_PRIVATE) is private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Besides the top row, this stores the playlist's player state and current index in the
        // same per-activity preferences.
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int accentColor) {
        // -1 means the swatch gives no title colour and the bar keeps its background; the accent
        // colour is passed on, where -1 again means derive from the theme.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and the references dropped before the base class tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the audio_main layout, which holds the recycler,
        // the music-controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent can be reached only under the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, the services and the
         * views through this reference.
         */
        Audio531033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns a Boolean telling whether any cache entry changed; onPostExecute redraws the
            // list only then.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only counts as readable, since confirming that a file exists needs only
                // read access.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Read once per run; queued items are re-queued only when downloads are allowed at
                // that moment.
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // servicePlaying means the player holds this list's items, not that it is
                    // playing; when false, nowPlaying is a placeholder item.
                    boolean servicePlaying = activity.playlist.hasSameItems(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (servicePlaying) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.none();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isNowPlaying;
                            // Uris are normalized and compared ignoring case, so two spellings of
                            // the same track uri still match.
                            if (nowPlaying != null && track.uri != null && nowPlaying.uri != null) {
                                isNowPlaying = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            } else {
                                isNowPlaying = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is missing or unreadable is
                                // unpinned. An entry marked DOWNLOADED but not flagged downloaded
                                // is pinned if its file exists, or reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued entry is queued again when downloads are allowed. A
                                // PLAYING or STREAMING status left on a track the player is not on
                                // is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!servicePlaying || !isNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the player is on gets PLAYING, STREAMING or PAUSED to
                            // match the player; in any other player state it is left as it is.
                            if (servicePlaying && isNowPlaying) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; an entry whose file state is
                    // already consistent is skipped without counting as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
