/*
 * Sets bundled tracks as the ringtone, notification or alarm sound from each row's context menu.
 * It checks the result in the media store and in the system default settings. setUp mounts
 * storage, grants storage write and launches the screen. Each test then denies or refuses a step
 * to see the screen drop the choice, or answers the permission and write-settings screens to see
 * the choice carried on. assertSet checks the copied file byte for byte against its asset.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Sets tracks as system sounds from a row's context menu, through the permission steps and the
 * refusals the screen makes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio530055RingtoneTest {
    private Host host;
    private Audio530055 activity;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before launch. One test later removes it to see the screen refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Granted up front, so only the tests that deny it see the storage request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
    }

    /**
     * The manager's playlist is static and outlives the test.
     */
    @After
    public void tearDown() {
        // Clearing it keeps a playlist loaded by one test out of the next test's launch.
        Audio530055_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void setsEachTypeAsTheSystemDefaultNamingTheCopiedFile() throws Exception {
        // Row 0 is Beep, row 1 Chime and row 2 Buzz. Each type copies the sound into its own
        // folder under the asset's file name.
        Host.chooseContextItem(activity, row(1), "Set as ringtone");
        host.run();
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtones/chime.ogg", "Chime", "The ringtone is set.");

        Host.chooseContextItem(activity, row(2), "Set as notification sound");
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications/buzz.ogg", "Buzz", "The notification sound is set.");

        Host.chooseContextItem(activity, row(0), "Set as alarm sound");
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms/beep.ogg", "Beep", "The alarm sound is set.");
    }

    @Test
    public void refusesWithoutStorageWithoutPhoneAndForLiveStreamsAndReportsAFailedCopy() throws Exception {
        // With storage removed, the screen refuses at once, before any permission step, and starts
        // no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.chooseContextItem(activity, row(0), "Set as alarm sound");
        assertRefused("No storage is mounted, so the alarm sound cannot be set.");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu offers a ringtone only with a phone, so the phone goes while storage is asked.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.chooseContextItem(activity, row(0), "Set as ringtone");
        // The phone is removed after the menu choice, so the phone check only meets it when the
        // grant carries the choice on.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertRefused("This device has no phone, so it has no ringtone to set.");

        // The screen adopts the manager's playlist once it is loaded; its save is left undelivered.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.name = "Audio530055/playlist_0";
        // The arrays line up by index as uris, titles, an empty string each, and types. Row 0
        // becomes a live stream and row 1 an asset named missing.ogg.
        builder.setTracks(new String[]{"http://radio.invalid/live", "missing.ogg"},
                new String[]{"Live", "Missing"}, new String[]{"", ""}, new String[]{"stream", "asset"});
        Audio530055_PlaylistManager.setCurrentPlaylist(builder.build());
        // The loaded broadcast makes the screen take this playlist, and idling delivers it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        Host.idle();
        // Clears services started while the playlist was adopted, so the no-started-service check
        // in assertRefused sees only what the refusal did.
        shadowOf(host.app).clearStartedServices();

        Host.chooseContextItem(activity, row(0), "Set as notification sound");
        // A stream is refused for its type, with no copy attempted and no service started.
        assertRefused("A live stream cannot be set as the notification sound.");

        Host.chooseContextItem(activity, row(1), "Set as notification sound");
        host.run();
        // missing.ogg cannot be copied, so the failure toast shows and no default notification
        // sound is set.
        assertEquals("The notification sound could not be set.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsRefusedDropsTheChoiceAndGivenCarriesItOn() throws Exception {
        // With WRITE_SETTINGS errored, the choice first brings up a dialog asking for that
        // permission.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Host.chooseContextItem(activity, row(2), "Set as notification sound");
        ShadowActivity.IntentForResult settings = openWriteSettings();
        // The settings screen returns while the permission is still refused, so the pending choice
        // is dropped.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A grant that comes later finds nothing pending.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Uses the same request code 50 that the settings request carried. Even with the
        // permission now allowed, nothing is set because the choice is already gone.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Host.chooseContextItem(activity, row(2), "Set as notification sound");
        settings = openWriteSettings();
        // Allowed while the settings screen is open: the result is still CANCELED, yet the choice
        // goes on. What counts is the permission on return, not the result code.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications/buzz.ogg", "Buzz", "The notification sound is set.");
    }

    @Test
    public void storageDeniedDropsTheChoiceAndGrantedReplaysTheStoredPosition() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.chooseContextItem(activity, row(1), "Set as alarm sound");
        // Denied: the stored choice is dropped and no alarm default appears.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        Host.chooseContextItem(activity, row(1), "Set as alarm sound");
        // Granted on the second try: the row position stored with the request is replayed and
        // Chime is set.
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms/chime.ogg", "Chime", "The alarm sound is set.");
    }

    /**
     * The default of that type is a media store row of that kind and title whose file, in the
     * type's public folder, holds the bundled sound.
     */
    private void assertSet(int type, String path, String title, String toast) throws Exception {
        // Picks the media store flag column that must read 1 for the chosen type.
        String kind = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        // Queries the default uri itself. DATA gives the copied file's path, and DISPLAY_NAME
        // gives its file name, which is also the asset's name.
        Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.TITLE, kind}, null, null, null);
        cursor.moveToFirst();
        File copy = new File(cursor.getString(0));
        // Compares only the folder and the file name, such as Ringtones/chime.ogg, and ignores the
        // rest of the path.
        assertEquals(path, copy.getParentFile().getName() + "/" + cursor.getString(1));
        assertEquals(title, cursor.getString(2));
        assertEquals(1, cursor.getInt(3));
        // The asset is opened under audio/ by the display name, so the copy must keep the asset's
        // file name and all of its bytes.
        assertArrayEquals(host.app.getAssets().open("audio/" + cursor.getString(1)).readAllBytes(),
                Files.readAllBytes(copy.toPath()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal must start no service. peek leaves the queue as it is.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private void setWriteSettings(int mode) {
        // Changes the WRITE_SETTINGS app op for this process's uid and package only.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Says OK to the screen's question and returns the system settings screen it opened.
     */
    private ShadowActivity.IntentForResult openWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that the posted work from the OK click starts the settings activity before it
        // is peeked.
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen asks with request code 50, the same code the test later passes to
        // onActivityResult directly.
        assertEquals(50, settings.requestCode);
        return settings;
    }

    /**
     * Answers the storage request as the system's permission screen does.
     */
    private void answerStorageRequest(int result) {
        // Robolectric shows the permission request as an activity started for result that carries
        // the requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        // Grants the permission before replying, so the screen's own permission check agrees with
        // the result array.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }
}
