/*
 * Drives the Audio531033 screen under Robolectric, with its services held by a ServiceHost. Each
 * test acts through views, the options menu or a row's context menu. It then calls host.run() and
 * idles the main looper, so the work the action set off is done before the test checks the
 * AudioService, the views, toasts, dialogs and started intents. open() takes the AudioService from
 * the host before building the activity. close() destroys the activity before closing the host.
 * The current playlist is held statically by Audio531033_PlaylistManager and can outlive one
 * activity, which the first test relies on.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The sound list and player screen, run with its services as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio531033Test {

    /**
     * Common prefix of the playlist manager's broadcast actions; the receiver strips it, so
     * results hold only suffixes such as PLAYLIST_LOADED.
     */
    private static final String MANAGER =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /**
     * The same AudioService instance the screen talks to, so tests read the current item,
     * position, state and modes straight from it.
     */
    private AudioService player;
    private ActivityController<Audio531033> controller;
    private Audio531033 screen;

    @Before
    public void open() throws Exception {
        host = new ServiceHost();
        player = host.service(AudioService.class);
        // setup() takes the activity through its lifecycle up to visible, so the list, its adapter
        // and the controls exist before any test acts.
        controller = Robolectric.buildActivity(Audio531033.class).setup();
        screen = controller.get();
        // Lets the work the screen started while being created finish first; otherwise the first
        // assertions would race the playlist load.
        host.run();
    }

    /** The screen and services leave the LocalBroadcastManager, which outlives a test. */
    @After
    public void close() {
        // The activity goes first so it leaves the services and the broadcast manager before the
        // host shuts them down.
        controller.pause().stop().destroy();
        host.close();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // throws for off-screen rows; the live-stream test lays the list out again before asking
        // for row 4.
        return screen.playlistView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        // A fresh menu is built each time and run through both create and prepare, so checked
        // states reflect the modes at that moment; its items are handed to onOptionsItemSelected
        // directly.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the entry of that group from its context menu. */
    private void pickFromRowMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view fills the menu through the screen's context-menu registration, as a long
        // press would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry of the group is selected, not only the first. The groups the tests use
            // are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void listIsExpandedAndSavedFirstThenLoadedAndRefreshed() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio531033_track_titles);
        // The first launch fills the adapter with exactly one row per entry of the track titles
        // resource.
        assertEquals(titles.length, screen.playlistView.getAdapter().getItemCount());
        assertEquals(titles[2], ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio531033_playlist.json").exists());
        assertEquals("audio_cache.dat", host.service(AudioCacheService.class).currentFilename);

        // Destroying the screen and clearing the static playlist forces the second launch to read
        // the saved JSON file instead of reusing memory.
        controller.pause().stop().destroy();
        Audio531033_PlaylistManager.setCurrentPlaylist(null);
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        controller = Robolectric.buildActivity(Audio531033.class).setup();
        screen = controller.get();
        host.run();
        // Only PLAYLIST_LOADED arrives here: with the file present the second launch loads it and
        // does not expand the list again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results);
        assertEquals(titles.length, screen.playlistView.getAdapter().getItemCount());

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs the menu item shows an action view. It is removed once host.run()
        // finishes the work, which also adds the PLAYLIST_EXPANDED broadcast.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), results);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        host.run();
        assertEquals("chime.wav", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        // Chime's length is between 1000 and 1999 ms; TimeFormat.format drops the part below a
        // second and gives "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the row of the current item is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void transportButtonsSeekBarAndEndOfTrack() throws Exception {
        // The screen starts with row 0 (beep.wav) current. Next moves to chime.wav and prev moves
        // back.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("chime.wav", player.getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("beep.wav", player.getCurrentItem().uri);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A change with fromUser true seeks the player to 600 ms. The current-time label shows
        // "0:00" because 600 / 1000 truncates to 0 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, player.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(player.isPlaying());

        // Repeat off: the end of the last sound stops the player
        row(3).performClick();
        host.run();
        // Advances the main looper's clock by a second, long enough for the last row's short sound
        // to reach its end.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void nextWhileStoppedMarksTheNewCurrentRow() throws Exception {
        row(1).performClick();
        host.run();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        host.run();
        screen.findViewById(R.id.next).performClick();
        host.run();
        // Next while stopped changes the current item without starting playback, and the activated
        // row still follows it from row 1 to row 2.
        assertTrue(player.isStopped());
        assertTrue(row(2).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() throws Exception {
        int last = screen.playlistView.getAdapter().getItemCount() - 1;
        screen.playlistView.scrollToPosition(last);
        ShadowLooper.idleMainLooper();
        row(last).performClick();
        host.run();
        screen.playlistView.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        assertNull(screen.playlistView.findViewHolderForAdapterPosition(last));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.playlistView.findViewHolderForAdapterPosition(last));
        // Scrolling to a row that exists raises no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void modesAreSavedHandedToThePlayerAndChecked() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The shuffle indicator both switches the player's mode and announces it in a toast.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The repeat mode is stored by name in the preferences file named after AudioActivity,
        // under REPEAT_MODE.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(
                "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void rowSetsItsSoundAsRingtoneAfterThePermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With the write-settings op errored, choosing the ringtone entry first shows the
        // permission explanation dialog instead of setting anything.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pickFromRowMenu(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Its positive button opens the system screen for write settings for a result. Allowing
        // the op before the result comes back lets the flow go on.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // After write settings, the screen asks for storage permission. Request code 1 is handed
        // back with a grant, as the system would.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets the started work run to the end, which leaves a default ringtone URI in place.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setSoundChecksShowTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickFromRowMenu(0, 3);
        // With storage removed, the alarm entry (group 3) stops at a toast.
        assertEquals("No storage available to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio531033_PlaylistManager.getCurrentPlaylist().items.add(
                new AudioItem(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1:8000/live", "Live", ""));
        screen.playlistView.getAdapter().notifyDataSetChanged();
        screen.playlistView.measure(0, 0);
        screen.playlistView.layout(0, 0, 1000, 2000);
        pickFromRowMenu(4, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == 1);
        }
        // None of the three checks started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The menu shares the current item and the row menu shares its own row; both build the
        // text "Listening to " plus the title.
        assertEquals("Listening to Beep", shared.getStringExtra(Intent.EXTRA_TEXT));

        pickFromRowMenu(3, 4);
        assertEquals("Listening to Whoosh", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheFetchingDialogThenTheInfo() throws Exception {
        pickFromRowMenu(0, 6);
        // The fetch dialog is a ProgressDialog shown at once, before the background task ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to 20 s for the background task. The looper is then idled so its result reaches
        // the main thread and replaces the progress dialog with the info dialog.
        screen.infoTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short high beep", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void customViewsReadTheirAttributes() throws Exception {
        // The private duration field is read by reflection; 250 is the value the layout gives the
        // controls panel.
        java.lang.reflect.Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(250, duration.getInt(screen.findViewById(R.id.music_controls)));
        int accent = ContextCompat.getColor(app, R.color.accent);
        TintableImageView current = row(0).findViewById(R.id.row_icon);
        TintableImageView other = row(1).findViewById(R.id.row_icon);
        // Only the current row's icon gets the accent colour as an SRC_IN filter; other rows'
        // filters differ.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), current.getColorFilter());
        assertFalse(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN).equals(other.getColorFilter()));
    }
}
