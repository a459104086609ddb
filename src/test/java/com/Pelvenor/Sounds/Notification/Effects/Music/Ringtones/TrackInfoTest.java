/*
 * Tests the "Track info" action on a row, from the context menu through the progress dialog to the
 * info dialog's text. AsyncTasks run on a paused executor that each test drains with finishTask(),
 * and what they post reaches the main looper through Host.idle(). A local HTTP server on a free
 * loopback port answers /7.html with statusPage, or 404 when it is null. The last tests run
 * MetadataTask alone and cancel the progress dialog.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * "Track info" from a row's context menu: progress dialog 3 while a task fetches, then dialog 2.
 * Tasks run on a paused executor, so each test decides when the background work happens; the
 * result then reaches the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected texts are joined with the platform separator, as the dialog's text is.
     */
    private static final String NL = System.lineSeparator();

    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    /** The stream server's 7.html body; null answers 404. */
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        // Set before any task starts, so no task runs until background.runAll().
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 takes a free port; tests read it back with server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8");
            // A length of -1 tells the server that no body follows, which is what a null page
            // sends with its 404.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsABundledSoundsEmbeddedTitleAndDescription() throws Exception {
        // The host tells a file descriptor's data by its offset in the package
        Host host = new Host();
        // Keyed by the same source the host derives from the asset offset, so the app's retriever
        // finds this data. A bitrate of 96000 is expected to show as "96 kbps".
        ShadowMediaMetadataRetriever.addMetadata(Host.sound("beep.ogg"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep (440 Hz)");
        ShadowMediaMetadataRetriever.addMetadata(Host.sound("beep.ogg"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        Audio530055 activity = host.launch().get();

        chooseTrackInfo(activity, 0);
        Dialog info = finishTask();

        // The row title, two separators, then the embedded title.
        assertEquals("Beep" + NL + NL + "Beep (440 Hz)", text(info, R.id.title_text));
        assertEquals("A short high beep.", text(info, R.id.description_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    }

    /**
     * The manager is still loading the playlist when the screen comes back, so the restored
     * progress dialog finds no playlist yet. Robolectric keeps shown dialogs itself and restores
     * none, so the restore's create and prepare of dialog 3 is asked for here.
     */
    @Test
    public void aRotationWhileABundledSoundsInfoIsFetchedFetchesItAgain() throws Exception {
        Host host = new Host();
        ShadowMediaMetadataRetriever.addMetadata(Host.sound("beep.ogg"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep (440 Hz)");
        ActivityController<Audio530055> controller = host.launch();
        chooseTrackInfo(controller.get(), 0);

        // With LOADING stored under "STATUS", the recreated screen takes the manager to be still
        // loading, so the restored dialog finds no playlist.
        host.app.getSharedPreferences(Audio530055_PlaylistManager.PREFERENCES_NAME, 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        controller.get().showDialog(3);
        Dialog info = finishTask();

        assertEquals("Beep" + NL + NL + "Beep (440 Hz)", text(info, R.id.title_text));
    }

    @Test
    public void showsALiveStreamsStatusFromItsServer() throws Exception {
        Audio530055 activity = new Host().launch().get();
        // The expected text reads the comma fields as 12 current listeners, a 1 shown as Online, a
        // peak of 40, a maximum of 500, 9 unique listeners, a bitrate of 128, and the rest, comma
        // included, as the song.
        statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Band - Song, live</body></html>";
        // The stream's URL is on the local server, whose /7.html supplies the status page.
        Playlist radio = new Playlist.Builder(activity)
                .setTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                        new String[] {"Radio"}, new String[] {"Around the clock."}, new String[] {"stream"})
                .build();
        // Handed over as a finished load; the SAVE that follows is left undelivered
        Audio530055_PlaylistManager.setCurrentPlaylist(radio);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        // Lets the screen receive the LOADED broadcast and show the radio row before it is
        // long-pressed.
        Host.idle();

        chooseTrackInfo(activity, 0);
        Dialog info = finishTask();

        assertEquals("Radio" + NL + NL + "Band - Song, live", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Current listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 500" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageGivesEmptyMetadataAndTheError() throws Exception {
        // Slot 0 gets the metadata and slot 1 the exception passed to the callback.
        final Object[] delivered = new Object[2];
        new MetadataTask(new MetadataTarget() {
            @Override
            public void onMetadataReady(TrackMetadata metadata, Exception e) {
                delivered[0] = metadata;
                delivered[1] = e;
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        finishTask();

        // assertSame: the shared empty instance is expected, not merely an equal one.
        assertSame(TrackMetadata.empty(), delivered[0]);
        assertTrue(delivered[1] instanceof FileNotFoundException);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio530055 activity = new Host().launch().get();
        Dialog progress = chooseTrackInfo(activity, 0);

        // Cancelling runs on the main looper, so idle() handles it before the queued task runs.
        progress.cancel();
        Host.idle();
        finishTask();

        // No info dialog follows, so the latest dialog is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    /** Chooses "Track info" on a row; the progress dialog shows while the task waits. */
    private static Dialog chooseTrackInfo(Audio530055 activity, int row) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // chooseContextItem must return true, meaning the activity handled the item.
        assertTrue(Host.chooseContextItem(activity, recycler.getChildAt(row), "Track info"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs the queued background work, then what it posted to the main thread. */
    private Dialog finishTask() {
        // Runs every queued background task; the results they post stay on the main looper until
        // idle().
        background.runAll();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
