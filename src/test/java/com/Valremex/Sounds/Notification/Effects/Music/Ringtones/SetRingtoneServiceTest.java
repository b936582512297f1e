/*
 * Tests SetRingtoneService. For each ringtone type, it must copy the sound into the matching
 * public folder, register the copy in MediaStore with that type's flag set, make it the default
 * for the type, and broadcast RINGTONE_SET. For an asset that does not exist, it must broadcast
 * ERROR and change nothing. The start helper runs the service synchronously: it starts it with the
 * extras, idles the service's worker looper so the work runs, then idles the main looper so the
 * local broadcasts arrive. It then returns the action names it received.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the intent extras' keys and the broadcast actions; cutting it off leaves
     * just "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as Audio531033.setRingtone does and returns the broadcasts it sent. */
    private List<String> start(AudioItem item, int type) {
        // The receiver is registered before the service starts, so no broadcast from this run can
        // be missed.
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A broadcast carrying the DEFAULT category only matches if the filter lists it;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio531033/playlist_0")
                .putExtra(P + "RINGTONE_TYPE", type);
        // startCommand only queues the intent on the IntentService's worker thread, so nothing is
        // copied or broadcast until that looper is idled.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // mServiceLooper is IntentService's private worker looper, and idling it runs the queued
        // work. LocalBroadcastManager delivers through a handler on the main looper, which is why
        // that looper is idled next.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /**
     * Reads the whole asset with one read sized by available(). The assertion fails the test on a
     * short read rather than letting a truncated array be compared.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio531033/playlist_0/" + name)) {
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /**
     * Each case holds the item, the ringtone type, the expected public folder, that type's
     * MediaStore flag column and the asset whose bytes the copy must equal. The FILE case points
     * at a local copy of click.wav, so its expected bytes are click.wav's.
     */
    @Test
    public void eachTypeCopiesRegistersAndBecomesDefault() throws Exception {
        // Ringtone and notification from assets; the alarm from a local file.
        File local = new File(app.getFilesDir(), "mine.wav");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(asset("click.wav"));
        }
        Object[][] cases = {
                {new AudioItem(AudioItem.Type.ASSET, "beep.wav", "Beep", ""), RingtoneManager.TYPE_RINGTONE,
                        Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "beep.wav"},
                {new AudioItem(AudioItem.Type.ASSET, "chime.wav", "Chime", ""), RingtoneManager.TYPE_NOTIFICATION,
                        Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "chime.wav"},
                {new AudioItem(AudioItem.Type.FILE, "file://" + local.getPath(), "Mine", ""), RingtoneManager.TYPE_ALARM,
                        Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "click.wav"},
        };
        for (Object[] c : cases) {
            AudioItem item = (AudioItem) c[0];
            int type = (Integer) c[1];
            // Exactly one broadcast, RINGTONE_SET, with no ERROR.
            assertEquals(List.of("RINGTONE_SET"), start(item, type));

            // The new default must be a MediaStore row, whose file path, title and type flag are
            // read back.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, (String) c[3]}, null, null, null)) {
                // The URI is the failure message, so a missing row shows which default it pointed
                // at.
                assertTrue(sound.toString(), row.moveToFirst());
                File copy = new File(row.getString(0));
                // The public folder (Robolectric's getExternalStoragePublicDirectory is elsewhere).
                assertEquals(new File(Environment.getExternalStorageDirectory(), (String) c[2]), copy.getParentFile());
                // The item title is the message, naming which case's copied bytes differ.
                assertArrayEquals(item.title, asset((String) c[4]), Files.readAllBytes(copy.toPath()));
                assertEquals(item.title, row.getString(1));
                assertEquals(1, row.getInt(2));
            }
        }
    }

    @Test
    public void missingAssetSendsErrorAndKeepsDefaults() {
        // For each type, a missing asset must give one ERROR broadcast and leave that type's
        // default as it was.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertEquals(List.of("ERROR"),
                    start(new AudioItem(AudioItem.Type.ASSET, "gone.wav", "Gone", ""), type));
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        // After all three failures, the external audio table must hold no rows, so a failed copy
        // registers nothing.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
