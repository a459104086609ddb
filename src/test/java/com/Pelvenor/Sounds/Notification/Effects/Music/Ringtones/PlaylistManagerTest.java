/*
 * Tests the playlist manager service by starting its intents through a Host, collecting its local
 * broadcasts in order, and reading back the static current playlist, the stored status and the
 * screen's rows. Each test gets a new Host from the field initializer, so the broadcast manager is
 * reset before listen() registers. Helpers build playlists, send one action and drain everything
 * it set off, and rewrite a saved file's timestamp for the age rule. The last tests also check how
 * AudioService takes a loaded playlist.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's LOAD, SAVE, EXPAND and CANCEL intents, and how the screen takes their
 * results.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed to every command as EXTRA_FILENAME and looked up with getFileStreamPath, so it names
     * a file in the app's private files folder.
     */
    private static final String FILE = "Audio530055_playlist.json";

    private final Host host = new Host();
    /**
     * Every matching broadcast in delivery order; lastAction and lastStatus read the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so it is cleared to stop one test's playlist reaching
        // the next.
        Audio530055_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{Audio530055_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio530055_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio530055_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio530055_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio530055_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category then also match; intents with no category
        // match any filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist playlist(String... titles) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio530055/playlist_0";
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1/" + titles[i] + ".ogg";
            types[i] = "file";
        }
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.setTracks(files, titles, titles, types).build();
    }

    /**
     * The types array has three entries, so exactly three asset files must be passed. Each file
     * name is also used as its title and description.
     */
    private Playlist bundled(String... files) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio530055/playlist_0";
        String[] types = {"asset", "asset", "asset"};
        return builder.setTracks(files, files, files, types).build();
    }

    private void send(String action, long maxAge) throws Exception {
        // The action is the manager's prefix plus a name such as "SAVE" or "LOAD".
        Intent intent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action." + action,
                null, host.app, Audio530055_PlaylistManager.class);
        intent.putExtra(Audio530055_PlaylistManager.EXTRA_FILENAME, FILE);
        // The age-rule test shows that 0 lifts the age limit on LOAD.
        intent.putExtra(Audio530055_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        host.app.startService(intent);
        // run() delivers the command and drains the loopers, so the broadcasts have arrived when
        // this returns.
        host.run();
    }

    private String lastAction() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the text after the last dot, so an action ending in ".PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED". An empty list throws.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio530055_PlaylistManager.EXTRA_STATUS);
    }

    private static List<String> rows(Audio530055 activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only the child views the recycler has laid out are read, in screen order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /**
     * Saves a one-track playlist through the real SAVE, then rewrites only the "timestamp" field
     * of the JSON, so the file is otherwise valid and only its age differs.
     */
    private void writeFile(long timestamp) throws Exception {
        Audio530055_PlaylistManager.setCurrentPlaylist(playlist("Old"));
        send("SAVE", 0);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", timestamp);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWritesAFileThatLoadReadsBackEqual() throws Exception {
        Playlist saved = playlist("One", "Two", "Three");
        // Index 2 of three tracks and an artist on one track check that position and per-track
        // fields survive the file.
        saved.setCurrentIndex(2);
        saved.tracks.get(1).artist = "Artist";
        Audio530055_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", 0);
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Audio530055_PlaylistManager.readStatus(host.app));

        // Cleared so that LOAD has to rebuild the playlist from the file.
        Audio530055_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", 0);
        assertEquals("PLAYLIST_LOADED", lastAction());
        Playlist loaded = Audio530055_PlaylistManager.getCurrentPlaylist();
        // matches() and the field checks below compare the rebuilt playlist with the saved one
        // piece by piece.
        assertTrue(loaded.matches(saved));
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(saved.audioFolder, loaded.audioFolder);
        assertEquals(saved.updateMode, loaded.updateMode);
        assertEquals(saved.sourceType, loaded.sourceType);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.files, loaded.files);
        assertEquals(saved.titles, loaded.titles);
        assertEquals(saved.descriptions, loaded.descriptions);
        assertEquals(saved.trackTypes, loaded.trackTypes);
    }

    @Test
    public void theScreenAdoptsAFreshlyLoadedPlaylist() throws Exception {
        Audio530055 activity = host.launch().get();
        Audio530055_PlaylistManager.setCurrentPlaylist(playlist("Saved one", "Saved two"));
        send("SAVE", 0);
        Audio530055_PlaylistManager.setCurrentPlaylist(null);

        // Cleared so that index 0 is the first broadcast caused by the LOAD.
        broadcasts.clear();
        // The limit is one day, and the file was written moments earlier, so it is fresh.
        send("LOAD", 86400000L);
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.SAVED, Audio530055_PlaylistManager.readStatus(host.app));
        // Rows that show the saved titles prove the screen took the LOADED broadcast and replaced
        // its list.
        assertEquals(Arrays.asList("Saved one", "Saved two"), rows(activity));
    }

    @Test
    public void theScreenExpandsTheBundledTracksWhenNoFileLoads() throws Exception {
        Audio530055 activity = host.launch().get();
        Audio530055_PlaylistManager.setCurrentPlaylist(playlist("Old"));
        // With no file the LOAD yields NOT_FOUND. The screen then expands the bundled tracks,
        // which arrive as a second broadcast and are saved, so the file exists afterwards.
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        send("LOAD", 86400000L);
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(Audio530055_PlaylistManager.EXTRA_STATUS));
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList("Beep", "Chime", "Buzz"), rows(activity));
        assertEquals(3, Audio530055_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio530055_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void theAgeRuleRefusesStaleAndFutureFilesUnlessTheLimitIsZero() throws Exception {
        long now = System.currentTimeMillis();
        // 86,400,000 ms is one day.
        long day = 86400000L;

        // Two days old against a one-day limit gives STALE.
        writeFile(now - 2 * day);
        send("LOAD", day);
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.STALE.name(), lastStatus());

        // A file stamped one day ahead is refused as STALE too.
        writeFile(now + day);
        send("LOAD", day);
        assertEquals(PlaylistStatus.STALE.name(), lastStatus());

        // The same two-day-old file loads once the limit is 0.
        writeFile(now - 2 * day);
        send("LOAD", 0);
        assertEquals("PLAYLIST_LOADED", lastAction());
    }

    @Test
    public void anUnreadableFileIsALoadError() throws Exception {
        // Plain text that is not JSON makes the load fail with ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        send("LOAD", 0);
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastStatus());
    }

    @Test
    public void expandWithNoPlaylistIsAnError() throws Exception {
        // listen() cleared the current playlist, so EXPAND has nothing to expand.
        send("EXPAND", 0);
        assertEquals("ERROR", lastAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastStatus());
    }

    @Test
    public void cancelDuringALoadOrAnExpandDiscardsIt() throws Exception {
        writeFile(System.currentTimeMillis());
        broadcasts.clear();
        // Commands are passed to onStartCommand directly, not through run(), so both reach the
        // service before any looper idles.
        Audio530055_PlaylistManager manager = host.service(Audio530055_PlaylistManager.class);
        Intent load = Audio530055_PlaylistManager.buildLoadIntent(host.app, FILE);
        Intent cancel = new Intent(Audio530055_PlaylistManager.ACTION_CANCEL, null, host.app, Audio530055_PlaylistManager.class);

        // The cancel reaches the main thread while the load waits for the worker
        manager.onStartCommand(cancel, 0, 1);
        manager.onStartCommand(load, 0, 2);
        Host.idle();

        // A single broadcast shows that the cancelled load sent only its error and never a LOADED.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", lastAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), lastStatus());

        broadcasts.clear();
        Audio530055_PlaylistManager.setCurrentPlaylist(playlist("Old"));
        // A playlist is set first, so the expand would succeed if it were not cancelled.
        manager.onStartCommand(cancel, 0, 3);
        manager.onStartCommand(new Intent(Audio530055_PlaylistManager.ACTION_EXPAND, null, host.app, Audio530055_PlaylistManager.class), 0, 4);
        Host.idle();

        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), lastStatus());
        // The cancelled status is also kept in the manager's preferences, where readStatus finds
        // it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio530055_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsTheBundledTracksWhenThePlaylistIsExpandable() throws Exception {
        // These saved-state keys make the restored screen show the refresh action and treat its
        // playlist as expandable.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("PlaylistIsExpandable", true);
        Audio530055 activity = Robolectric.buildActivity(Audio530055.class).setup(saved).get();
        host.run();

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // Delivers the EXPAND and the SAVE the screen sends after it, which is why SAVED comes
        // last.
        host.run();

        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(Arrays.asList("Beep", "Chime", "Buzz"), rows(activity));
    }

    @Test
    public void aLoadedPlaylistReachesTheServicePlayingItKeepingItsTrack() throws Exception {
        // The service plays track 1, chime.ogg, of the first order.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(bundled("beep.ogg", "chime.ogg", "buzz.ogg"));
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        host.app.startService(play.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 1));
        host.run();

        // The saved order puts chime.ogg at index 0, so keeping the track means the index moves
        // from 1 to 0.
        Audio530055_PlaylistManager.setCurrentPlaylist(bundled("chime.ogg", "buzz.ogg", "beep.ogg"));
        send("SAVE", 0);
        send("LOAD", 0);

        // Identity, not equality: the service holds the manager's own playlist object after the
        // load.
        assertTrue(service.getPlaylist() == Audio530055_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("chime.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysOnceTheFileIsLoaded() throws Exception {
        // The file is saved, then the in-memory playlist is cleared, so the service can get this
        // playlist only by loading it.
        Playlist saved = bundled("beep.ogg", "chime.ogg", "buzz.ogg");
        Audio530055_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", 0);
        Audio530055_PlaylistManager.setCurrentPlaylist(null);
        AudioService service = host.service(AudioService.class);

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 2);
        play.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", saved.id);
        // The play names the playlist by id and carries a pending LOAD. run() delivers that load,
        // and the play then goes ahead at index 2, buzz.ogg.
        play.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, Audio530055_PlaylistManager.buildLoadIntent(host.app, FILE), 0));
        host.app.startService(play);
        host.run();

        assertTrue(service.getPlaylist().matches(saved));
        assertEquals("buzz.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
