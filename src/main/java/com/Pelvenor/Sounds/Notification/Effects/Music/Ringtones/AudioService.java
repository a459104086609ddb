/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Start commands drive it (play, pause,
 * stop, next, previous), as do direct calls from bound screens. startTrack replaces the player,
 * announces the track and prepares it asynchronously. The prepared listener then starts playback
 * and the completion listener advances by the playlist's rules. Every state change goes through
 * setState, which mirrors the state into the playlist, keeps the service in the foreground only
 * while playing, and broadcasts the change. Playlists loaded on another thread reach the running
 * instance on the main thread, where a pending play may use them.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Screens bind it to read its state and start it with the
 * play, pause, stop, next and previous actions; it tells them of every change through local
 * broadcasts.
 */
public class AudioService extends Service {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Screens must build action, extra and broadcast names with these same prefixes for them to
     * match.
     */
    private static final String ACTION_PREFIX = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.audio.action.";
    private static final String EXTRA_PREFIX = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST_PREFIX = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.";

    /**
     * The notification channel of the playing track; created in onCreate from Android O on.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Where the next prepared track starts, in milliseconds. Screens set it to 0 before they ask
     * for a track, so a track they pick starts at its beginning.
     */
    int pendingSeekPosition;

    /**
     * Set while a play waits for its playlist to be loaded: the id of that playlist and the index
     * of the track to play. Screens clear it when they pick a track themselves.
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex;

    /**
     * The running service, which the playlist manager hands loaded playlists to; null when none
     * runs.
     */
    private static AudioService runningService;
    /**
     * Null until a screen sets one or a loaded playlist is adopted; the shuffle and repeat getters
     * check for that.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Taken from the PLAY request and echoed in every STATE_CHANGED broadcast; a PLAY without the
     * extra keeps the previous value.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;

    /**
     * The track in the player, null when there is none. It is kept apart from the playlist's
     * current index, which screens move before they ask for a track.
     */
    private AudioItem currentItem;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The saved position is applied once and then cleared, so the next track starts at 0
            // unless it is set again.
            if (pendingSeekPosition > 0) {
                mp.seekTo(pendingSeekPosition);
                pendingSeekPosition = 0;
            }

            mp.start();
            // The only move into Playing from Preparing; play() makes the other one, from Paused.
            setState(State.Playing);
        }
    };

    /**
     * At the end of a track the playlist picks the next one by its shuffle and repeat modes; at
     * the end of the list without repeat, playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                startTrack();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion, which would move on to the next track.
            fail();
            return true;
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager calls from its worker thread; playlists are changed on the main thread only.
     */
    private static void handOver(final Playlist loaded) {
        // A Handler on the main looper can be made from any thread. runningService is read when
        // the task runs, so a service destroyed meanwhile receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A play waiting for this playlist starts now. Otherwise the new copy replaces the one being
     * played, with the track in the player still its current track.
     */
    private void adoptPlaylist(Playlist loaded) {
        // autoPlay is cleared before play, so a later copy of the same playlist counts as a
        // refresh, not a new play.
        if (autoPlay && loaded.id.equals(autoPlayPlaylistId)) {
            autoPlay = false;
            playlist = loaded;
            play(autoPlayIndex);
        } else if (loaded.matches(playlist)) {
            for (int index = 0; index < loaded.size(); index++) {
                // The track in the player is found again by its uri; if the new copy lacks it, the
                // copy keeps the index it came with.
                if (AudioItem.isSameTrack(loaded.getTrack(index), currentItem)) {
                    loaded.setCurrentIndex(index);
                    break;
                }
            }
            // The copy takes over the live state, so its list shows the same play status the old
            // one did.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only if it still points to this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The notification's channel must exist before it is first shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which screens call its
        // public methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is compared with the getter's string; an unknown action changes nothing.
        String action = intent.getAction();

        // START only gets the service running.
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

            // -1 means no track was chosen; play then falls back to the current track or the first
            // in play order.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // A play for a playlist the service does not hold loads it first; adoptPlaylist
            // plays the track once it arrives.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending play and leaves everything else as
                    // it was.
                    autoPlay = false;
                }
            } else if (playlist != null) {
                // A screen may ask before its playlist is loaded; there is nothing to play then.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause during Preparing is ignored, and playback still begins when preparation
            // ends.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL marks the step as the user's own; when the playlist has no next track, the
            // service stops.
            if (playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack();
            } else {
                stop();
            }
        } else if (getPreviousAction().equals(action)) {
            // When previous reports false, nothing happens and the current track keeps its state.
            if (playlist.previous()) {
                startTrack();
            }
        }

        // START_NOT_STICKY: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index. The paused track goes on from where it was paused; any other
     * track starts over. Without a valid index the current track plays, or with none the first
     * of the play order.
     */
    private void play(int index) {
        // A valid index picks that track. Otherwise the current track stays, or with none the
        // playlist advances as if next were pressed; if even that fails there is nothing to play.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentTrack() == null && !playlist.next(Playlist.AdvanceType.MANUAL)) {
            return;
        }

        // Resuming needs the Paused state and the same uri. Pausing track 3 and playing track 3
        // continues from the pause, while playing track 4 restarts through startTrack.
        if (state == State.Paused && AudioItem.isSameTrack(currentItem, playlist.getCurrentTrack())) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack();
        }
    }

    /**
     * Loads the playlist's current track into a new player, which starts once prepared. A
     * bundled sound is read from the app's assets, any other track by its address.
     */
    private void startTrack() {
        // The old player is released first, so two players never sound together.
        releasePlayer();
        currentItem = playlist.getCurrentTrack();

        // Track and title broadcasts go out before preparation, so screens update at once even if
        // the track then fails.
        Intent trackIntent = newBroadcast("TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackIntent);

        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try {
            if (currentItem.isAsset()) {
                // A bundled sound lives under the playlist's audio folder in the assets, joined
                // with a slash.
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
        } catch (IOException e) {
            // An IOException here counts as a play failure: the service stops and reports the
            // track.
            fail();
            return;
        }

        setState(State.Preparing);
        // Errors during preparation arrive at errorListener instead of being thrown here.
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Stops and tells the screens which track could not be played. The error comes after the
     * stop, so the message stays where the stop cleared the title.
     */
    private void fail() {
        // The message is built before stop, because stop clears currentItem and the title would
        // then be empty.
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        stop();

        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist's player state follows, so its list marks the current row. The notification
     * is kept while playing; between two tracks it stays up.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        if (newState == State.Playing) {
            // startForeground runs again on each switch to Playing, so the notification shows the
            // new title.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != State.Preparing) {
            // Paused and Stopped remove the notification; Preparing leaves it so it stays up
            // between tracks.
            stopForeground(true);
        }

        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows what is playing; a tap opens the screen, which knows by the fromNotification extra
     * not to start a track of its own.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio530055.class);
        intent.putExtra("fromNotification", true);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setShowWhen(false)
                .build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Moves the prepared player and tells the screens the new position. Before a track is
     * prepared, the position waits for it.
     */
    public void seekTo(int position) {
        // Example: seekTo(30000) during Preparing stores the position, and the prepared listener
        // starts the track at 30 s without sending POSITION_CHANGED.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);

            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        } else {
            pendingSeekPosition = position;
        }
    }

    /**
     * Only a prepared player, playing or paused, has a position and a duration.
     */
    public int getCurrentPosition() {
        // -1 marks that no position is known.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Every track that is not a bundled sound is played from the network.
     */
    public boolean isStreaming() {
        // Live streams and remote files both count.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The title of the track in the player, its address when it has none, empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.getDisplayTitle();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode then
        // does nothing.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
