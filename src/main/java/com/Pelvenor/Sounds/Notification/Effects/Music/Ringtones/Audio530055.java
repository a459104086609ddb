package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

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
 * Serves as click listener for the player buttons and as the adapter's item-click and context-menu
 * listener, which is why refreshPlaylistAdapter passes this instance to the adapter for all three
 * roles.
 */
public class Audio530055 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo and the asset-failure path rely on it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays -1 until onCreate finds this class in R.array.activity_000_classes, and stays -1 if no
     * entry matches; it is passed to ActivityTitles.getTitle to build fallback share text.
     */
    int classIndex = -1;
    /**
     * True while the track info dialog (id 2) should be on screen; set by showTrackInfo, cleared
     * by the dialog's OK button or cancel, and saved so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six texts are the dialog's content; showTrackInfo always resets artist, album and year
     * to empty, so those rows are hidden unless values come back from a saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog (id 3) waits for metadata of this item; it is saved as a
     * Parcelable so onPrepareDialog restarts the fetch after recreation, and showTrackInfo clears
     * it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo forgets it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an exception; isNewLastBad
     * compares against it so the same stream is not fetched again, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Panel color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Null until onCreate builds it or the playlist manager delivers one; onServiceConnected may
     * swap it for the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission step is outstanding, else
     * -1; together with pendingRingtonePosition it carries the choice across dialogs, the
     * permission result and the write-settings activity result.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position passed to requestRingtonePermission. -1 means nothing is pending.
     */
    private int pendingRingtonePosition = -1;
    /**
     * Last text given to the track title view, kept even when the view is missing; it is saved in
     * the bundle and compared with the no_track string to decide when the title may be replaced.
     */
    private String statusText;

    // Playback
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Both service references come from LocalBinder in the connection callbacks and are null
     * before binding; audioService is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
     * stops onStart from issuing a second bindService while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Runs each time the audio service connects and reconciles the activity's playlist with the
     * service's before any autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so they reflect the service's current track even if no
            // playlist work follows.
            refreshPlayerUi();

            if (audioService != null) {
                // A service paused on this playlist makes the current time blink, matching what
                // the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist that matches ours, its
                // object replaces ours so both sides share one current index and shuffle order; an
                // empty or missing service playlist receives ours instead, and a non-empty one
                // that does not match is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Switch to the service's copy when it holds the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover resets the pending seek to the start and turns off the
                        // service's own autoplay, leaving playback to explicit play requests from
                        // this activity.
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over plain start-of-list
                // autoplay, which runs only when mayAutoPlay allows it. Both flags are cleared so a
                // later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay()) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are updated last because the shuffle and repeat fallbacks may read the
            // playlist or service just set above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set from Playlist.isExpandable; when true the playlist travels through the playlist manager,
     * so onStop saves it, onRestart reloads it and the refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;

    private boolean activityRetained;

    /**
     * Color used for inactive shuffle and repeat indicators; applyThemeColors overwrites this
     * starting value.
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Refresh action item, or null when the menu is not built yet or has no refresh action;
     * startProgressWhenActionReady remembers a progress request made before the item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; it is set when the playlist is expandable
     * and saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Color for the active state of shuffle and repeat indicators, replaced by applyThemeColors
     * with the title color.
     */
    private int accentColor = -536870913;

    // Play/Pause button state
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track time & seek bar display
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int displayRotation = -1;

    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private TextView trackTitleView;
    private boolean timeVisible = false; // Used to show/hide track time

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheObserver cacheObserver;

    /**
     * Runs when the cache service connects: points it at the shared cache file, merges this
     * activity's own cache file into it, then starts the background cache reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file
            if ("audio_cache.dat".length() > 0) {
                // With a cache already open under another name, that cache is saved and closed
                // before switching; with no name yet the switch is called with true; with no cache
                // at all it is called with false.
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchToFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchToFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into it
            // Merging is skipped when the file was merged before or is the file already in use, so
            // repeated binds do not merge twice.
            if ("Audio530055_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio530055_cache.dat")
                    && !"Audio530055_cache.dat".equals(audioCacheService.currentFileName)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the file name and the merge-and-delete flag.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        "Audio530055_cache.dat");
                intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Reconcile the playlist's cache entries with the files on disk and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio530055.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    private boolean cacheBound;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Each run flips the current-time view between visible and invisible. Repeated runs make the
     * time blink while paused, and stopTimeBlink stops it and leaves the view visible.
     */
    private DelayedHideRunner timeBlinkRunner = new DelayedHideRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after use, so consecutive runs alternate: the first run hides the view
                // (timeVisible starts false), the next shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    // Used to update the time position in the seek bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then shows
                    // "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes priority over
     * start-of-list autoplay and is cleared after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click on a row the adapter cannot place does
        // nothing.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // Context menu handlers
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Positions outside the playlist get no menu entries at all.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getTrack(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only when the row has an item; otherwise the
                    // header falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone entry appears only on devices whose phone type is not
                    // PHONE_TYPE_NONE.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    /**
     * Builds the text from title plus whichever of artist, album and year are present; title
     * "Bell", artist "A" and year "2001" give "Bell (A, 2001)", and only year gives "Bell (2001)".
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String text = "";

        if (playingItem != null) {
            if (playingItem.title != null && playingItem.title.length() > 0) {
                text = playingItem.title;
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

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
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // Append the URL when the item wants it shared
                if (playingItem.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += playingItem.uri;
                }
            } else {
                if (playingItem.uri != null) {
                    if (playingItem.uri.length() > 0) {
                        text = playingItem.uri;
                    }
                }
            }
        }

        // The result is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array that onCreate searches to find classIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530055_activity_title);

        // The stub is hidden if inflation yields nothing; setInflatedId(View.NO_ID) lets the
        // inflated root keep its own id.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is required: later code calls recyclerView.getAdapter() without checking
        // recyclerView for null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the list of top-level activities
        if (classIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;

            for (int index = 0; index < classNames.length; index++) {
                if (className.equals(prefix + classNames[index])) {
                    foundIndex = index;
                    break;
                }
            }

            classIndex = foundIndex;
        }

        // True when the info dialog was showing or a metadata fetch was pending before recreation;
        // it makes startPlaylistLoad accept no cached age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restored from the same keys onSaveInstanceState writes, including the "LastBad7Html"
            // key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay is armed only on a fresh start, not after recreation and not when opened from
        // the playback notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already busy, an expandable playlist is requested from it and a
        // fixed one is built at once; when it is busy, its broadcast will deliver the playlist
        // later.
        if (!Audio530055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally, and 0 when track info was showing or
                // pending, so the load does not rely on a cached file.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The fixed playlist is built from four parallel resource arrays of files, titles,
                // descriptions and track types, in that order.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio530055/playlist_0";
                builder.sourceType = Playlist.Builder.SourceType.ARRAYS;

                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio530055_track_files),
                        resources.getStringArray(R.array.Audio530055_track_titles),
                        resources.getStringArray(R.array.Audio530055_track_descriptions),
                        resources.getStringArray(R.array.Audio530055_track_types));

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from saved preferences, falling back to the playlist or service as
                // getShuffleModeSetting describes.
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags, since a restored bundle already
                // carries them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // While the manager is expanding, the refresh action shows progress until
            // PLAYLIST_EXPANDED or an expanding error stops it.
            if (Audio530055_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no explicit color, so applyThemeColors resolves colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Final step of the set-sound chain after write-settings access; records the request, then
     * either shows a rationale dialog, requests storage permission directly, or sets the sound at
     * once when permission is already granted.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog uses this one listener for both buttons, so it switches on
                // which button was pressed.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode as read at click time, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio530055.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // The system answers in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other codes
            // set nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending request is cleared after the immediate path, so a later activity result
            // finds nothing to continue.
            pendingRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load this activity's JSON playlist file if it is not older than
     * ms; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long ms) {
        Intent intent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.LOAD",
                null, this, Audio530055_PlaylistManager.class);

        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530055_playlist.json");
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ms);

        startService(intent);
    }

    /**
     * Called by metadata callbacks; it clears the pending fetch at once and posts the dialog work
     * to the handler, which closes the progress dialog, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    trackInfoShoutcast = "";

                    // Null or empty metadata gives just the item title; otherwise a non-empty
                    // stream title is appended after a blank line and a status block is built from
                    // online flag, listener counts and bitrate.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle =
                                metadata.getStreamTitle().length() > 0 ?
                                        item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() :
                                        item.title;
                        // The block is joined with the system line separator, one line each for
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString((metadata.online != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Positive and negative buttons share one click listener; a dismissal without a button goes to
     * the cancel listener.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener okClick,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Menu item ids are row positions, so -1 marks an item not added by onCreateItemContextMenu
     * and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // On API 23 and later, write-settings access is obtained first;
                    // requestWriteSettingsPermission resumes through onActivityResult into
                    // requestRingtonePermission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share song
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getTrack(position);
                        if (shareItem != null) {
                            // The share text is built from the row's track, and the activity title
                            // is used when that text is empty.
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                String baseText = ActivityTitles.getTitle(this, classIndex);
                                shareText = getString(R.string.listening_to, baseText);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Get track info
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                if (playlist != null) {
                    final AudioItem trackInfoItem = playlist.getTrack(position);
                    if (trackInfoItem != null) {
                        gettingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and then plays it: a PendingIntent for the PLAY action is handed
            // to the cache service, which fires it when the file is ready.
            case 11: // Download and play from context menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent distinct from
                                // earlier ones, since PendingIntents whose intents differ only in
                                // extras are otherwise treated as the same.
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio530055_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                            title);
                                }

                                // The playlist has to be loaded before the track is played.
                                Intent loadIntent = Audio530055_PlaylistManager.buildLoadIntent(this, "Audio530055_playlist.json");
                                playIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                        playRequestCode, // Must be unique
                                        playIntent,
                                        0);

                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD action is sent with autoplay on and the play
                                    // PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                                audioItem.uri);
                                        serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(serviceIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Same download path without autoplay; live streams and items that are not
            // downloadable are skipped silently.
            case 12: // Download from context menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel download from context menu
                // Cancelling needs the bound cache service, since only its cache can report the
                // status; only QUEUED or DOWNLOADING items are cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getTrack(position);

                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(uri);

                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // The cancel goes to FileDownloader with the URI, the current time
                                // and the cache file in use.
                                Intent cancelIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 14: // Set priority and play
            case 15: // Stream and play
                playTrackAt(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track.
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.pendingSeekPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.pendingSeekPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            // Sets the row's cache priority to 0; when the row is the track now playing, playback
            // is also rewound to 0.
            case 18: // Set priority
                if (audioService != null) {
                    if (playlist != null) {
                        boolean needUIRefresh = false;

                        // If we're playing the item, reset to the beginning
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getTrackKey(position), 0);
                            }

                            needUIRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getTrackKey(position), 0);
                            needUIRefresh = true;
                        }

                        // The adapter refreshes so the list shows the changed priority or
                        // position.
                        if (needUIRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19: // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file directly through the bound cache service, or
                            // through its DELETE action when not bound.
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their enabled flag blocked the action.
        return true;
    }

    /**
     * Records the request, then asks the user to open the system screen that grants this package
     * write-settings access; the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener,
                cancelListener);
    }

    /**
     * True only for a non-null URI that differs from the last failed stream; a null URI gives
     * false.
     */
    private boolean isNewLastBad(String uri) {
        boolean success = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                success = true;
            }
        }

        return success;
    }

    /**
     * One Toast is kept and reused so that quick toggles replace the text instead of queueing
     * several toasts; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a telephony device; then SetRingtoneService does the work and reports
     * through SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // A position of -1, as left by a cleared pending request, fails this check and
                // ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getTrack(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to string resources; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return typeName;
    }

    /**
     * With color -1 the title color comes from the toolbar theme, or the last accent if the theme
     * has none; otherwise the given color is used. It then derives an inactive variant and tints
     * every control.
     */
    private void applyThemeColors(int color) {
        int titleColor;

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = titleColor;
            } else {
                titleColor = accentColor;
            }
        } else {
            accentColor = titleColor = color;
        }

        toolbarAccentColor = titleColor;

        // The inactive color is derived from the toolbar theme when one is set; without one it
        // equals the title color.
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), titleColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(titleColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(titleColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive color; setShuffleIndicator and
        // setRepeatIndicator later recolor them by mode.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(titleColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int panelColor, int toolbarTitleColor) {
        if (panelColor != -1) {
            toolbarColor = panelColor;

            LinearLayout bottomBarView = findViewById(R.id.music_controls);
            if (bottomBarView != null) {
                bottomBarView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTitleColor);
    }

    /**
     * Shows exactly one of play or pause; pause appears only when the caller reports playback and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean serviceRunning) {
        boolean playing = serviceRunning && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the path exists on disk, and only while the cache service is bound; null or
     * empty paths count as not cached.
     */
    private static boolean isFileCached(Audio530055 activity, String fileName) {
        boolean cached = false;

        if (activity.audioCacheService != null) {
            if (fileName != null) {
                if (fileName.length() > 0) {
                    // The sync passes the item's own file path, which no key lookup finds.
                    File file = new File(fileName);
                    if (file.exists()) {
                        cached = true;
                    }
                }
            }
        }

        return cached;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind the audio service.
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action with player type 0 is used both to bind and, in playTrackAt,
                // the PLAY intent is reused for binding.
                Intent serviceIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                        null,
                        this, AudioService.class);
                serviceIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound beside it; onStop unbinds it.
        bindService(new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Every filter adds CATEGORY_DEFAULT and lists each action the matching receiver
            // compares against.
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Scrolls to the row saved by saveListScroll in this activity's private preferences,
     * defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first completely visible row is saved, or 0 when none is fully visible.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Player state and current track are saved beside the scroll position;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();

        activityRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already busy with it
        if (playlistExpandable && !Audio530055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also stops progressRunnable's rescheduling until refreshPlayerUi finds
        // the bar again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and restored
     * later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar, then resets everything to "0:00" and no_track unless the service is
     * playing this playlist, in which case it loads duration, position and title from the service
     * and re-arms seeking.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when no view is cached, no text is set or it
                    // shows no_track; playTrackAt nulls the view to force this, so error or blank
                    // texts otherwise stay.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seek = audioService.getCurrentPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // For a 3-minute track getDuration gives 180000 ms and the total shows that
                    // duration formatted; -1 shows "0:00".
                    seek = audioService.getDuration();
                    if (seek != -1) {
                        setTotalTimeText(TimeFormatter.format(seek));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If it's already playing, keep autoUpdating the view
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; only user drags seek, and only when
                // the service is on this playlist, but the time text follows any drag while a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service exists,
     * hands the playlist to the service and sends PLAY with that index; it binds again if not
     * bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null; // Make it refresh

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards; the
     * skeleton playlist set here gives the manager name, modes and owner, and the result arrives
     * as PLAYLIST_EXPANDED.
     */
    private void loadDefaultPlaylist() {
        Intent intent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530055_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio530055/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();

        Audio530055_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530055_track_files);
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530055_track_titles);
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530055_track_descriptions);
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530055_track_types);
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530055_playlist.json");
        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager reads the playlist from setCurrentPlaylist, so that call must come before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.SAVE",
                null, this, Audio530055_PlaylistManager.class);

        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio530055_playlist.json");

        Audio530055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores scroll, then runs a pending
     * autoplay if the service is already bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                // An intent track plays only when mayAutoPlay allows, yet both autoplay flags are
                // cleared either way so the request runs at most once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay()) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay()) {
                        playTrackAt(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * A preferences file named after the audio activity, holding the shuffle and repeat modes
     * under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields the default name, so SEQUENTIAL is returned; a stored name that
            // is not a constant makes valueOf throw IllegalArgumentException.
            savedMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return savedMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return savedMode;
    }

    /**
     * The saved mode wins; the playlist, then the service, then SEQUENTIAL are used only when the
     * saved read gives null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                // Take the mode from the playlist
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get the mode from the service
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleModeSetting, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                // Take the mode from the playlist
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get the mode from the service
                mode = audioService.getRepeatMode();
            } else {
                // Default to OFF
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * True only with a bound service and a playlist that Playlist.matches judges equal to the
     * service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Autoplay starts only when the bound service is idle, or is paused on some other playlist,
     * so it never interrupts or restarts this playlist's playback.
     */
    private boolean mayAutoPlay() {
        // Requires audioService to be non-null; both callers check it first.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only a reported PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasTelephony = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Before the options menu exists, only startProgressWhenActionReady is set;
     * onCreateOptionsMenu calls this again once refreshMenuItem is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            // Start it once the menu item exists
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon, and the pending-start flag is dropped
     * too.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens when the time view has not been
     * found yet.
     */
    private void stopTimeBlink() {
        if (timeBlinkRunner != null) {
            if (currentTimeView != null) {
                timeBlinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while playback is paused
    private void startTimeBlink() {
        // The running flag keeps a second call from posting another runnable while one is
        // scheduled.
        if (timeBlinkRunner != null) {
            if (!timeBlinkRunner.running) {
                timeBlinkRunner.handler.postDelayed(timeBlinkRunner.runnable, timeBlinkRunner.intervalMillis);
                timeBlinkRunner.running = true;
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs the set-sound step for codes 1 to 3 when the first permission was granted, using the
     * remembered position, then clears the pending request for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * SEQUENTIAL shows the inactive color and SHUFFLE the accent color; any other mode resets to
     * the inactive look.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarAccentColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the repeat icon, and OFF
     * gets the inactive color while the others get the accent color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarAccentColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleModeSetting());
        setRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores it under
     * "REPEAT_MODE" and shows msg when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both playlists; shuffling reorders ours and, if the service's track count
     * fits, copies our order so both play in the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the service's playlist
                boolean orderCopied = false;

                // For example, our order of 12 entries is copied to a service playlist of 12
                // tracks or of none; with 10 tracks the service shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }

                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which readSavedShuffleMode reads on later starts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows share as a permanent action or removes it, and keeps the refresh action only when
     * needed, starting its progress if a request came earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Finding the refresh item here lets startRefreshProgress, which only sets a flag when
            // the item is null, put its progress view in place.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items matching the current modes.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                int checkedId = R.id.shuffle_mode_off;
                if (shuffleModeSetting != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = shuffleModeSubMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeat = getRepeatModeSetting();
                switch (repeat) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = repeatModeSubMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                success = true;
                saveListScroll();
                // The list position is saved before the playlist is expanded again, so
                // restoreListScroll returns to it.
                loadDefaultPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String msg = "";

                // Prefers the service's now-playing text and shareable URI, falls back to the
                // playlist's current track, and finally to the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShareUrl()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }

                            msg += currentItem.uri;
                        }
                    }
                } else {
                    // Get the info from the playlist if we have one
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            msg = buildNowPlayingText(playlist.getCurrentTrack());
                        }
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);
                success = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                success = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);

                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);

                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    success = true;
                }
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Not using this method.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio530055_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Always save the lastBad state
        outState.putString("LastBad7Html", lastBadHtml);

        // Store track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling cancels the task and closes the dialog only when a task exists.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the text fields
                        TextView tv = trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title;
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    title = trackInfoTitle;
                                } else {
                                    title = getString(R.string.track_has_no_title);
                                }
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }

                            tv.setText(title);
                        }

                        // Artist, album, year, status and description rows each show heading,
                        // divider and text only when the value is non-empty, and are hidden
                        // otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // Set description scroll position
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll is applied after the description text
                                    // is laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: // Getting track info
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;

                    // Live streams use MetadataTask unless the same stream failed before, in which
                    // case the dialog shows only the title and description.
                    if (item.type.isLiveStream()) { // It's a live stream.
                        if (isNewLastBad(item.uri)) {
                            // Kick off retrieval.
                            gettingTrackInfoItem = item;
                            final MetadataTarget target = new MetadataTarget() {
                                @Override
                                public void onMetadataReady(TrackMetadata metadata, Exception e) {
                                    // A failed fetch is remembered for the branch below.
                                    if (e != null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(target);

                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // The last attempt for this stream failed, don't try again.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;

                        final MetadataTarget target = new MetadataTarget() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata, Exception e) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Bundled assets are opened from the playlist's audio folder, or the
                        // builder's default folder when there is no playlist, and read with
                        // AssetMetadataTask; other items use RemoteMetadataTask on the URI.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(target);
                            trackInfoTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                // After a rotation the playlist may still be loading; bundled
                                // playlists keep their sounds in the builder's folder.
                                String folder = playlist != null
                                        ? playlist.audioFolder : Playlist.Builder.AUDIO_FOLDER;

                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        assetPath = folder + "/" + item.uri;
                                    }
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(target);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                    break;
                }

                // With no pending item the progress dialog is removed in a posted runnable, after
                // preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int startPosition = 0;
                    if (playlist != null) {
                        startPosition = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", startPosition);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeSetting();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    private Toast toast = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings permission
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingRingtonePosition != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtonePosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtonePosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the
    // service's current track selected where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;

                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        // Field-by-field comparison; any difference between our previous playlist
                        // and the service's counts as not the same.
                        if (!ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.areEqual(servicePlaylist.tracks, current.tracks)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the item the service
                    // plays; otherwise the item is searched in the new playlist by equals, then by
                    // URI ignoring case.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getTrack(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (serviceItem != null && newPlaylist.tracks != null) {
                            int size = newPlaylist.tracks.size();

                            for (int index = 0; index < size; index++) {
                                if (serviceItem.equals(newPlaylist.tracks.get(index))) {
                                    trackIndex = index;
                                    break;
                                }
                            }

                            // Fall back to matching by URI
                            if (trackIndex == -1 && serviceItem.uri != null) {
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.uri.equalsIgnoreCase(newPlaylist.tracks.get(index).uri)) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // For example, a service item found at index 4 becomes the new playlist's
                    // current track; -1 leaves the current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Turns SetRingtoneService results into toasts naming the sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service sends back the type it was given, so the message names that sound.
            int type = intent.getIntExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio530055.this,
                        getString(R.string.sound_set, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio530055.this,
                        getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlists delivered by the manager, chains a NOT_LOADED into a fresh expansion, and
     * stops refresh progress on expansion results or errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the new playlist to the service unless it is playing a different one
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio530055_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the saved shuffle and repeat modes, not the ones
                    // stored in its file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again; an expanded one is not, because the expand
                    // request already asked the manager to save after expanding.
                    savePlaylist();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadDefaultPlaylist();
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same playlist handling as for a loaded playlist
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio530055_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING is acted on, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                AudioService.State newState = AudioService.State.valueOf(stateName);

                // Preparing and Playing show pause and stop blinking; Stopped resets the seek bar
                // and shows play; Paused shows play and starts the time blink.
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the track name once playback has stopped
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }

                // Set the icon in the list row for playing/stopped
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Set the current track time
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped and the title is not no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk and with what the
     * service is playing, off the UI thread, and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio530055 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so unboxing here does not meet null.
            Boolean itemsSet = (Boolean) result;

            if (!isCancelled()) {
                if (itemsSet && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            AudioItem item;
            boolean itemsSet = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    String extStorageState = Environment.getExternalStorageState();
                    // Read-only storage counts as available, since the check only needs to see
                    // that files exist.
                    boolean extStorageAvailable = (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState));

                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        boolean serviceIsPlaying = activity.playlist.matches(
                                activity.audioService.getPlaylist());

                        if (serviceIsPlaying) {
                            currentItem = activity.audioService.getCurrentItem();
                        } else {
                            // AudioItem.empty() stands in when the service plays another playlist.
                            currentItem = AudioItem.empty();
                        }

                        int len = activity.playlist.size();
                        for (int i = 0; i < len; i++) {
                            if (isCancelled()) break;

                            item = activity.playlist.getTrack(i);
                            if (item != null) {
                                boolean isCurrent = false;

                                // An item is current when the base names of its URI and the
                                // playing item's URI are equal ignoring case.
                                if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                    isCurrent = AudioItem.getBaseName(item.uri)
                                            .equalsIgnoreCase(AudioItem.getBaseName(currentItem.uri));
                                }

                                if (activity.audioCacheService.hasItem(item.uri)) {
                                    // Check status
                                    CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);

                                    // A pinned entry whose file is gone or whose storage is
                                    // unavailable is unpinned; an unpinned DOWNLOADED entry is
                                    // pinned if its file exists, otherwise reset to NONE.
                                    if (cacheItem.pinned) {
                                        boolean localFileIsValid =
                                                extStorageAvailable &&
                                                        isFileCached(activity, cacheItem.filePath);

                                        if (!localFileIsValid) {
                                            activity.audioCacheService.setItemPinned(item.uri, false);
                                            itemsSet = true;
                                        }
                                    } else {
                                        if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                            boolean localFileIsValid =
                                                    extStorageAvailable &&
                                                            isFileCached(activity, cacheItem.filePath);

                                            if (localFileIsValid) {
                                                activity.audioCacheService.setItemPinned(item.uri, true);
                                            } else {
                                                activity.audioCacheService.setStatus(item.uri, CacheItem.Status.NONE);
                                            }
                                            itemsSet = true;
                                        }
                                    }

                                    CacheItem.Status currentStatus =
                                            cacheItem.status;

                                    // Start queued downloads and reset stale playing states
                                    if (autoDownload &&
                                            currentStatus == CacheItem.Status.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.audioCacheService.downloadItem(item.uri);
                                            }
                                        }
                                    } else if (currentStatus == CacheItem.Status.PLAYING ||
                                            currentStatus == CacheItem.Status.STREAMING) {
                                        if (!serviceIsPlaying ||
                                                !isCurrent) {
                                            activity.audioCacheService.setStatus(item.uri, CacheItem.Status.STOPPED);
                                            itemsSet = true;
                                        }
                                    }
                                }

                                // The current item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other state
                                // leaves it unchanged.
                                if (serviceIsPlaying && isCurrent) {
                                    CacheItem.Status cacheStatus;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheStatus = CacheItem.Status.STREAMING;
                                        } else {
                                            cacheStatus = CacheItem.Status.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        cacheStatus = CacheItem.Status.PAUSED;
                                    } else {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(item.uri, cacheStatus);
                                    itemsSet = true;
                                }
                            }
                        }
                    } else {
                        // Without the audio service only pinning is repaired; playback statuses
                        // are left as they are.
                        int len = activity.playlist.size();
                        for (int i = 0; i < len; i++) {
                            if (isCancelled()) break;

                            item = activity.playlist.getTrack(i);
                            if (item != null) {
                                if (activity.audioCacheService.hasItem(item.uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);

                                    if (cacheItem.pinned) {
                                        boolean localFileIsValid =
                                                extStorageAvailable &&
                                                        isFileCached(activity, cacheItem.filePath);

                                        if (!localFileIsValid) {
                                            activity.audioCacheService.setItemPinned(item.uri, false);
                                            itemsSet = true;
                                        }
                                    } else {
                                        if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                            boolean localFileIsValid =
                                                    extStorageAvailable &&
                                                            isFileCached(activity, cacheItem.filePath);

                                            if (localFileIsValid) {
                                                activity.audioCacheService.setItemPinned(item.uri, true);
                                            } else {
                                                activity.audioCacheService.setStatus(item.uri, CacheItem.Status.NONE);
                                            }
                                            itemsSet = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return itemsSet;
        }
    }
}
