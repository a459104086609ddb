package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander;
import com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistExpander.ExpandState;
import com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader;
import com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading and saving of playlists. Also allows an existing playlist to be expanded
 * in which case the resources of the expandeded playlist are also loaded. It is
 * designed to exist autonomously on a separate thread, started using Intents.
 */
public class Audio530055_PlaylistManager extends IntentService {
    private static final String TAG = "Audio530055_PlaylistManager";
    static final String PREFERENCES_NAME = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_ERROR = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.Audio530055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * lastPlaylist is static so it outlives each service instance. SAVE writes it and EXPAND
     * extends it, so both depend on an earlier LOAD, EXPAND or setCurrentPlaylist call.
     */
    private static Playlist lastPlaylist;

    public Audio530055_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working on its worker thread, so
     * it only flags the loader and expander as cancelled. A running save is left alone because
     * savePlaylist reuses the loader field, and cancelling it there would interrupt the save
     * rather than a load.
     */
    @Override
    public void onDestroy() {
        // Cancel an unfinished load (unless a save is running) and an unfinished expansion
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.state == LoadState.PENDING) || (loader.state == LoadState.RUNNING)))
            loader.state = LoadState.CANCELLED;
        if ((expander != null) && ((expander.state == ExpandState.PENDING) || (expander.state == ExpandState.RUNNING)))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * When this service is started, do the following:
     *      1. Respond to the intent with the specified operation. The following operations are supported:
     *           LOAD, SAVE, EXPAND, CANCEL
     *      2. Either load, save, expand or cancel as requested.
     * @param intent Intent describing the command request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename = null;
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms (one day).
                // buildLoadIntent passes 0L, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist newPlaylist = null;
                // A null or empty file name never reaches the loader. The error broadcast then has
                // no filename extra when the name is null.
                if ((filename != null) && !("".equals(filename))) {
                    newPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel from the main thread may arrive while load() runs. Any of the three
                    // flags turns the result into CANCELLED_LOADING, even if a playlist was built.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Broadcast message notifying app that a new playlist
                                // has been successfully loaded and is freshly available,
                                // and update the value of lastPlaylist
                                Intent localIntent = new Intent();
                                localIntent.setAction(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast is sent, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                lastPlaylist = newPlaylist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {
                            // Broadcast message notifying app that a new playlist was NOT loaded
                            // because it was stale, missing or could not be read
                            Intent localIntent = new Intent();
                            localIntent.setAction(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist left, so receivers can
                            // tell a stale file from a missing or unreadable one.
                            localIntent.putExtra(EXTRA_STATUS, this.status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
                else {
                    // No file name given, so signal a load error
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds. A null playlist or missing file name ends in
                // ERROR_SAVING inside savePlaylist.
                this.savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                // The shared playlist is read once into a local. A concurrent setCurrentPlaylist
                // then cannot change the playlist being expanded part-way through.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist == null) {
                    // No playlist to expand, so just set the status and signal error
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts below can name the playlist that failed
                // to expand.
                String existingId = oldPlaylist.id;

                // Get list of string resources for filenames, titles, descriptions and track types
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is only considered when the name is not "". A null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // If the client cancelled directly or indirectly, abort the operation
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the new playlist
                        this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            // The expander starts from the existing playlist's lists before the
                            // resource lists are added by addTracks.
                            this.expander.files = oldPlaylist.files;
                            this.expander.descriptions = oldPlaylist.descriptions;
                            this.expander.titles = oldPlaylist.titles;
                            this.expander.trackTypes = oldPlaylist.trackTypes;
                            expandedPlaylist = this.expander.addTracks(fileList, titleList, descriptionList,
                                                                            trackTypeList).build();
                        }
                    }
                }
                // This is checked after build(). A playlist built while a cancel arrived is
                // discarded, and lastPlaylist keeps the old one.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    // If the client cancelled directly or indirectly, abort the operation
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, existingId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // Update status and broadcast to any receivers
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before lastPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast message notifying app that a new playlist
                        // has been successfully expanded and is freshly available,
                        // and update the value of lastPlaylist
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // If requested, write playlist contents and resources to persistent storage
                    if (save) {
                        // The save runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // No new playlist, so just set the status and signal error
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, existingId);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation is handled here on the main thread because onHandleIntent runs queued
            // intents one at a time on a worker thread. A CANCEL reaching onHandleIntent would
            // only be seen after the running job ends, which is why that branch does nothing.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if ((this.loader != null)) {
                    // The load is cancelled by setting the loader's state directly. loadPlaylist
                    // and the LOAD branch check isCancelled() after load() returns.
                    this.loader.state = LoadState.CANCELLED;
                }
                if ((this.expander != null)) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the specified playlist and resources from file storage if the playlist
     * is not too old, and returns a new Playlist object.
     * @param filename Name of new playlist file
     * @param maxAgeMilliseconds Maximum number of milliseconds since the file was created to allow
     *                           the file to be loaded. If maxAgeMilliseconds is 0 or negative, ignore the maximum age.
     * @return newPlaylist Newly loaded playlist,
     * or null if aborted or if an error is encountered
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
        // main thread.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Check cancellation, load state and age
                if (!this.loader.isCancelled() && !(this.loader.state == LoadState.FAILED)) {
                    long ageMilliseconds = currentTimeMillis - this.loader.timestamp;
                    // With a limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier is
                    // STALE. A timestamp in the future gives a negative age and is also STALE. A
                    // limit of 0 or less skips both tests.
                    if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                        this.setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    } else {
                        newPlaylist = new Playlist(loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Hand the new playlist to the audio service
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException exc) {
                // Handle exception by returning null and setting appropriate status
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Saves the specified playlist and its resources to file storage.
     * @param playlist Playlist to save
     * @param filename Name of new playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, is reported as ERROR_SAVING with an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    // Write the playlist and resources to local storage
                    this.loader.save(this, filename);
                    // Everything was successful, so set status and broadcast the result
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    // Broadcast message notifying that the save operation failed
                    this.broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast message notifying that the save operation failed
            this.broadcastError(filename, null);
        }
    }

    /**
     * Stores the playlist status in memory and in the shared preferences file.
     * @param status Status of operation, must be one of PlaylistStatus values
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written to shared preferences as well as memory, so other components can
        // read it through readStatus.
        this.saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns current playlist status as value in shared preferences file.
     * @return status Status associated with playlist, UNKNOWN if not available
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Audio530055_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the name prefix of the playlist manager, ending with a dot
     * @return Shared preferences name followed by a dot
     */
    public static String getPreferencesName() {
        // For example, this turns PREFERENCES_NAME into PREFERENCES_NAME followed by ".", for
        // callers building key prefixes.
        return PREFERENCES_NAME + ".";
    }

    /**
     * Returns the current playlist
     * @return currentPlaylist Current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        // This is null until a load or expand succeeds or setCurrentPlaylist is called.
        return lastPlaylist;
    }

    /**
     * Sets the current playlist
     * @param playlist Current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves a playlist status to shared preferences.
     * @param key Key associated with desired value
     * @param status playlist status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                Audio530055_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // of the operation runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast message notifying that an operation failed, when
     * a client app has sent an EXPAND, LOAD or SAVE intent.
     * @param filename Name of file associated with unsuccessful load or save
     * @param playlistId ID of playlist to be expanded but not successfully expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio530055_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and why, for example
        // ERROR_LOADING or CANCELLED_EXPANDING. The filename and id extras are present only when
        // non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast message notifying that a playlist has been saved
     * @param filename Name of file associated with successful save
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio530055_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Creates an Intent to load a playlist, with no maximum age
     * @param context Context of call
     * @param filename Name of the playlist file to load
     * @return Newly created Intent instance for loading a playlist
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio530055_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0L disables the age check in loadPlaylist, so a file of any age is loaded.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
