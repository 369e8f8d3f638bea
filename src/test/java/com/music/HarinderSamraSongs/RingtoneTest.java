/*
 * These tests set a track as ringtone, notification or alarm sound from the screen's context menu.
 * Each then runs the SetRingtoneService job that was started and checks the rows inserted through
 * the "media" provider, the default sound uri, the copied file and the RINGTONE_SET or ERROR
 * broadcast. setUp grants storage permission, mounts external storage, registers MediaProvider,
 * launches the screen and records result actions. In choose, group ids 1, 2 and 3 map to ringtone,
 * notification and alarm, as runJob's type checks show. Tests withdraw one condition at a time to
 * see which check refuses first and what starts afterwards. The conditions are permission,
 * write-settings access, storage, a live stream, a phone radio, or the provider's insert.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A track set as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RingtoneTest {
    /**
     * Prefix of the service's extras and its broadcast actions.
     */
    private static final String SERVICE = "com.music.HarinderSamraSongs.SetRingtoneService.";

    /** Stands in for the device's MediaStore: keeps inserted rows and answers an audio type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted values in order, with uris parallel to them by index.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();
        /**
         * When set, insert returns null and keeps nothing.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            rows.add(values);
            // The appended id is the row count after the add, so the first insert gets id 1 and
            // the second id 2.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(uris.size() - 1);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private TestHost host;
    private Application app;
    private Audio534745 activity;
    private MediaProvider media;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new TestHost();
        app = host.app;
        // Permission and mounted storage are set before the launch, so the screen starts with both
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // "media" is the MediaStore authority, so the service's inserts reach this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = host.launch().get();

        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent.getAction()); }
        }, filter);
    }

    /** A list whose third track is a live stream, handed to the screen as the playlist manager does. */
    private void showLiveStreamList() {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio534745/playlist_973612_762574_534745";
        builder.source = Playlist.Builder.Source.RESOURCES;
        // The third track, index 2, is a LIVE_STREAM entry.
        builder.setTracks(new String[]{"track1.wav", "track2.wav", "http://127.0.0.1/live"},
                new String[]{"Morning Tune", "Evening Tune", "Live"}, new String[]{"", "", ""},
                new String[]{"FILE", "FILE", "LIVE_STREAM"});
        Audio534745_PlaylistManager.setCurrentPlaylist(builder.build());
        // PLAYLIST_LOADED makes the screen take up the current list set just above.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    private void choose(int group, int track) {
        // The item id is the track index and the group id is the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // No settle here: the started service stays queued until runJob takes it.
        activity.onContextItemSelected(item);
    }

    /** The job the screen started, run as the system would run it. */
    private void runJob(int type) {
        // Takes the next started service and checks that it is SetRingtoneService with the
        // expected type; 0 is returned when the extra is missing.
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
        assertEquals(type, job.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        // The service is built with that intent and onHandleIntent is called directly, so the job
        // runs on the test thread.
        Robolectric.buildService(SetRingtoneService.class, job).create().get().onHandleIntent(job);
        TestHost.idle();
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        byte[] asset;
        // The bytes expected in each copied file, read from the asset behind track index 1.
        try (InputStream in = app.getAssets().open("track2.wav")) {
            asset = in.readAllBytes();
        }

        // Index i uses group i + 1, the i-th type, directory and flag; each pass inserts row i.
        for (int i = 0; i < 3; i++) {
            choose(i + 1, 1);
            runJob(types[i]);

            assertEquals(SERVICE + "RINGTONE_SET", results.get(i));
            assertEquals(media.uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            ContentValues row = media.rows.get(i);
            assertEquals("Evening Tune", row.getAsString("title"));
            assertTrue(row.getAsBoolean(flags[i]));
            // (i + 1) % 3 checks another type's flag is false, wrapping to is_ringtone when i is
            // 2.
            assertFalse(row.getAsBoolean(flags[(i + 1) % 3]));
            assertFalse(row.getAsBoolean("is_music"));
            File file = new File(row.getAsString("_data"));
            // The copy lands in the public directory for that type, named after the asset.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track2.wav"), file);
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
        }
        // Each type keeps its own entry.
        assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, types[0]));
    }

    /** Answers the storage permission dialog the way the system does. */
    private void answerPermission(int typeCode, int result) {
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The permission request's code is the chosen group, here 2.
        assertEquals(typeCode, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void deniedStorageSetsNothingAndClearsTheRequest() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        answerPermission(2, PackageManager.PERMISSION_DENIED);
        // A denied answer starts no job.
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is pending: a later return from the settings screen starts nothing.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(media.rows.isEmpty());

        // Granted on the next attempt, the job starts.
        choose(2, 0);
        // Granted before the answer is delivered, so the check that follows succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(2, PackageManager.PERMISSION_GRANTED);
        runJob(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0));
    }

    @Test
    public void writeSettingsScreenIsRequestedThenTheChainGoesOn() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED withholds write-settings access, so choosing a sound shows a dialog instead
        // of starting the job.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.music.HarinderSamraSongs", settings.intent.getDataString());
        // Only the settings screen has been opened; no job yet.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result comes back, so the job starts from onActivityResult.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runJob(RingtoneManager.TYPE_ALARM);
        // The first insert into the provider is the alarm's row.
        assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void checksRefuseInTheirOrder() {
        showLiveStreamList();
        // Storage is checked before the live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // The live stream is checked before the phone radio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone radio, choosing a ringtone for the live stream gives the live-stream
        // message, not the radio one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a job.
        assertNull(shadowOf(app).getNextStartedService());

        // Without a radio the menu offers no ringtone entry (group 1).
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            groups += menu.getItem(i).getGroupId();
        }
        // The menu's group ids joined in order contain no 1.
        assertEquals("6234", groups);

        // A notification sound needs no radio.
        choose(2, 0);
        runJob(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "RINGTONE_SET", results.get(0));
    }

    @Test
    public void refusedMediaStoreEntryAnswersError() {
        // The insert returns null, so the job reports ERROR and sets no default ringtone.
        media.refuse = true;
        choose(1, 0);
        runJob(RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
