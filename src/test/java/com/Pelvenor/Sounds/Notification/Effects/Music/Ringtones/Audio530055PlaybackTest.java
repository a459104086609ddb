/*
 * Drives the screen as a user would: it taps rows, clicks control buttons and chooses menu items.
 * It then checks both the rendered screen text and the AudioService state. Each helper performs
 * one action and then runs the host, so queued work is done before the assertions. after also
 * advances the main looper clock, which is how track ends, blinking and scheduled errors are
 * reached. The service is fetched in setUp before any launch and kept for the whole test, while
 * launch replaces the activity field.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Plays the bundled sounds through the screen's controls, menus and rows, with the real
 * AudioService bound and started by the screen's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio530055PlaybackTest {
    private Host host;
    private Audio530055 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    @Test
    public void aFreshLaunchPlaysTheFirstTrackAndTheAutoPlayTrackExtraItsTrack() throws Exception {
        activity = host.launch().get();
        // A fresh launch starts Beep, the first bundled track, with both times at 0:00, so the bar
        // shows Pause rather than Play.
        shows("Row 1: Beep [Playing]", "Controls: \"Beep\" \"0:00\" \"0:00\" [Shuffle] [Previous] [Pause] [Next]");

        // AutoPlayTrack is a zero-based position: 2 plays the third row, Buzz, and Beep's row
        // loses its status.
        launch(new Intent(host.app, Audio530055.class).putExtra("AutoPlayTrack", 2));
        shows("Row 1: Beep\n", "Row 3: Buzz [Playing]", "Controls: \"Buzz\"");
    }

    @Test
    public void aFreshLaunchLeavesThisListPlayingOrPausedWhereItIs() throws Exception {
        activity = host.launch().get();
        // Position 1 is Chime. A relaunch without an extra must leave Chime playing, not restart
        // Beep.
        tap(1);
        launch(new Intent(host.app, Audio530055.class));
        assertEquals("chime.ogg", playing());

        // After a pause, a relaunch keeps the service paused on the same item instead of starting
        // playback.
        click(R.id.pause);
        launch(new Intent(host.app, Audio530055.class));
        assertTrue(service.isPaused());
        assertEquals("chime.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndLength() throws Exception {
        activity = host.launch().get();
        tap(1);
        shows("Row 1: Beep\n", "Row 2: Chime [Playing]", "Controls: \"Chime\" \"0:00\" \"0:00\" [Shuffle] [Previous] [Pause] [Next]");
        // The seek bar's maximum follows the tapped track's length, which is 700 for Chime in this
        // setup.
        assertEquals(700, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseKeepsThePlaceThatPlayGoesOnFrom() throws Exception {
        activity = host.launch().get();
        // Lets 200 of playback pass so that the resumed position can be compared with a non-zero
        // value.
        after(200);
        click(R.id.pause);
        shows("Row 1: Beep [Paused]", "[Previous] [Play] [Next]");

        click(R.id.play);
        shows("Row 1: Beep [Playing]", "[Previous] [Pause] [Next]");
        // The check is "at least 200" rather than an exact value, because the position is kept
        // from the pause and resuming may move it on.
        assertTrue(service.getCurrentPosition() >= 200);
    }

    @Test
    public void thePausedTimeBlinksUntilPlayResumes() throws Exception {
        activity = host.launch().get();
        View time = activity.findViewById(R.id.time_current);
        click(R.id.pause);
        // While paused, the current time toggles every 500: it is hidden after the first step and
        // shown again after the second.
        after(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        after(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        after(500);
        // Once play resumes, the blink interval passing leaves the time visible.
        click(R.id.play);
        after(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousSkipInTheServiceOrOnlyMoveTheSelectionWhenItPlaysAnotherList() throws Exception {
        activity = host.launch().get();
        click(R.id.next);
        shows("Row 2: Chime [Playing]", "Controls: \"Chime\"");
        click(R.id.prev);
        shows("Row 1: Beep [Playing]", "Controls: \"Beep\"");

        // Setting a differently named playlist straight on the service makes it play a list other
        // than the screen's. Next then only moves the screen's selection to Chime.
        Playlist.Builder other = new Playlist.Builder(host.app);
        other.name = "Other";
        service.setPlaylist(other.build());
        click(R.id.next);
        shows("Row 1: Beep\n", "Row 2: Chime [");
        // The service neither skipped nor stopped: it still reports beep.ogg and is playing.
        assertEquals("beep.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSeekBarMovesThePlayer() throws Exception {
        activity = host.launch().get();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Both the service
        // position and the bar then follow to 300.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        host.run();
        assertEquals(300, service.getCurrentPosition());
        assertEquals(300, bar.getProgress());
    }

    @Test
    public void playingShowsANotificationThatOpensTheScreenUntilStopFromTheMenu() throws Exception {
        activity = host.launch().get();
        // Unwraps the foreground notification's content PendingIntent to the Intent it was built
        // from, which must target Audio530055.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio530055.class.getName(), open.getComponent().getClassName());

        // Stop from the menu ends the foreground state and leaves Beep only Selected, with an
        // empty title and Play shown.
        menu(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
        shows("Row 1: Beep [Selected]", "Controls: \"\" \"0:00\" \"0:00\" [Shuffle] [Previous] [Play] [Next]");

        // From the notification the screen starts no track of its own.
        launch(open);
        // Unlike a plain launcher intent, which plays the first track, this intent leaves the
        // service stopped.
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAndShown() throws Exception {
        activity = host.launch().get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Keeps the sequential-mode filter so it can be compared after shuffle is turned on and
        // then off again.
        Object sequential = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        // One click moves repeat to ONE_TRACK, shown by the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Both modes are stored as enum names, under PLAYLIST_MODE and REPEAT_MODE, in the
        // preferences file with this name.
        SharedPreferences prefs = host.app.getSharedPreferences(
                "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(sequential, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRowWithTheAddressOfARemoteTrack() throws Exception {
        activity = host.launch().get();
        menu(R.id.share);
        // With no row chosen, share sends the playing track's title after "Listening to".
        assertEquals("Listening to Beep", shared());
        // Share from a row's context menu uses that row's track, not the playing one.
        assertTrue(Host.chooseContextItem(activity, row(1), "Share"));
        assertEquals("Listening to Chime", shared());

        // A track that is not bundled plays from its address.
        String address = "https://example.com/radio.ogg";
        // Replacing the third track with a REMOTE_FILE item makes it stream. Its address is
        // registered with the shadow player with a 5000 length and no preparation delay, so it can
        // be prepared.
        service.getPlaylist().tracks.set(2, new AudioItem("Radio", address, "", AudioItem.Type.REMOTE_FILE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(address)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        tap(2);
        assertTrue(service.isPlaying() && service.isStreaming());
        menu(R.id.share);
        // For a remote track, the address is appended after the title.
        assertEquals("Listening to Radio " + address, shared());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        activity = host.launch().get();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndsOfTheList() throws Exception {
        activity = host.launch().get();
        // With repeat off, Buzz, the last track, running to its end stops the service. Its row is
        // left Selected with Play shown.
        tap(2);
        finish();
        assertTrue(service.isStopped());
        shows("Row 3: Buzz [Selected]", "[Play]");
        tap(2);
        // Next from the last track also stops instead of wrapping to the start.
        click(R.id.next);
        assertTrue(service.isStopped());

        // With ALL_TRACKS the list wraps both ways. The end of Buzz plays Beep, previous from Beep
        // plays Buzz, and next from Buzz plays Beep again.
        menu(R.id.repeat_mode_all);
        tap(2);
        finish();
        assertEquals("beep.ogg", playing());
        click(R.id.prev);
        assertEquals("buzz.ogg", playing());
        click(R.id.next);
        assertEquals("beep.ogg", playing());

        // ONE_TRACK replays Beep when it ends, but next still moves on to Chime.
        menu(R.id.repeat_mode_single);
        finish();
        assertEquals("beep.ogg", playing());
        click(R.id.next);
        assertEquals("chime.ogg", playing());

        // With repeat off again, two previous clicks from Chime stop at Beep rather than wrapping
        // to Buzz.
        menu(R.id.repeat_mode_off);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("beep.ogg", playing());
    }

    @Test
    public void shuffleFollowsItsOrderFromTheCurrentTrackToTheEnd() throws Exception {
        activity = host.launch().get();
        click(R.id.indicator_shuffle);
        // Turning shuffle on puts the current track, index 0, first in the playlist's shuffle
        // order.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(0, (int) order.get(0));

        // Each end of a track moves to the next index in the shuffle order. After the third of the
        // three tracks, with repeat off, playback stops.
        finish();
        assertEquals(order.get(1), (Integer) service.getPlaylist().getCurrentIndex());
        finish();
        assertEquals(order.get(2), (Integer) service.getPlaylist().getCurrentIndex());
        finish();
        assertTrue(service.isStopped());

        // With ALL_TRACKS, play and then a finish bring back beep.ogg. Previous from there goes to
        // the last entry of the shuffle order, wrapping backwards.
        menu(R.id.repeat_mode_all);
        click(R.id.play);
        finish();
        assertEquals("beep.ogg", playing());
        click(R.id.prev);
        assertEquals(order.get(2), (Integer) service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() throws Exception {
        // chime.ogg fails when it is set as the data source. buzz.ogg starts and then raises an
        // error 100 into playback.
        ShadowMediaPlayer.addException(Host.sound("chime.ogg"), new IOException("unreadable"));
        ShadowMediaPlayer.getMediaInfo(Host.sound("buzz.ogg")).scheduleErrorAtOffset(100, 1, 0);
        activity = host.launch().get();

        tap(1);
        assertTrue(service.isStopped());
        // The failure replaces the title with "Unable to play" and the track's title, and the
        // service ends stopped with Play shown.
        shows("Controls: \"Unable to play Chime\" \"0:00\" \"0:00\" [Shuffle] [Previous] [Play]");

        // Buzz starts normally, and only after 100 of playback does the scheduled error stop it.
        tap(2);
        assertTrue(service.isPlaying());
        after(100);
        assertTrue(service.isStopped());
        shows("Controls: \"Unable to play Buzz\"", "[Play]");
    }

    /**
     * Builds and sets up a new activity from the intent and replaces the field, so later helpers
     * act on the new screen.
     */
    private void launch(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(Audio530055.class, intent).setup().get();
        host.run();
    }

    /**
     * position is the child index in the RecyclerView, which matches the list position while the
     * rows are laid out from the top.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /**
     * Advances the main looper's clock so that delayed posts run, such as track ends, blinking and
     * scheduled errors. It then runs the host.
     */
    private void after(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Lets the playing track run to its end.
     */
    private void finish() throws Exception {
        // Waits exactly the remaining time, duration minus position. For Chime at 200 of 700, that
        // is 500.
        after(service.getDuration() - service.getCurrentPosition());
    }

    private String playing() {
        // Fails the test unless the service is playing, so callers only ever get the uri of a
        // track that is actually playing.
        assertTrue(service.isPlaying());
        return service.getCurrentItem().uri;
    }

    private String shared() {
        // Consumes the next started activity, so each share must be read once and in the order it
        // was sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Each part must be a substring of the described screen. The failure message prints the whole
     * screen so that a missing part can be seen.
     */
    private void shows(String... parts) {
        String screen = Audio530055LaunchTest.describe(activity);
        for (String part : parts) {
            assertTrue(part + " not in\n" + screen, screen.contains(part));
        }
    }
}
