package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio574980_PlaylistManager extends IntentService {

    /**
     * Vocabulary of possible Intent "Actions" that are handled by this
     * {@link IntentService}.
     */
    // Various Intent Actions
    public static final String ACTION_LOAD = 
            "com.galmerio.alviadut.Audio574980.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.action.CANCEL";

    /**
     * Default maximum age (in milliseconds) for the Playlist, used when a load
     * request does not specify one.
     */
    public static final long DEFAULT_PLAYLIST_TTL_MILLISECS = 1*24*60*60*1000; // default ttl of 1 day

    private static final String NAMESPACE =
            "com.galmerio.alviadut.Audio574980.PlaylistManager";

    /**
     * Matches the action and broadcast constants, which all begin with NAMESPACE plus a dot. The
     * extra names do not share this prefix.
     */
    public static String getActionPrefix() {
        return NAMESPACE + '.';
    }

    /*
        Preferences / Settings
     */
    public static final String PREFERENCE_STATUS = "STATUS";


    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
     * volatile makes the latest write visible there.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives a single service instance. ACTION_EXPAND and ACTION_SAVE
     * both act on whatever was last stored here.
     */
    private static Playlist currentPlaylist;

    // The broadcasting service
    private LocalBroadcastManager broadcaster;

    /**
     * Broadcast Actions fired by this {@link IntentService}.
     */
    // Various Broadcast Actions fired out
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.galmerio.alviadut.Audio574980.PlaylistManager.broadcast.ERROR";

    /**
     * Vocabulary of "Extra" parameter names for respective Intent "Actions".
     */
    // Various Intent Extras
    public static final String EXTRA_FILENAME =
            "com.galmerio.alviadut.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.galmerio.alviadut.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.galmerio.alviadut.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galmerio.alviadut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.galmerio.alviadut.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.galmerio.alviadut.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galmerio.alviadut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galmerio.alviadut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galmerio.alviadut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio574980_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audio574980_PlaylistManager");
    }

    /**
     * Helper method to create to an Intent to load a Playlist
     * @param context - the context into which this Intent is to be launched
     * @param jsonFilename - the json filename of the Playlist
     * @return Intent to load the specified Playlist
     */
    static Intent createLoadIntent(Context context, String jsonFilename) {
        // Create intent to start service and indicate action to load a Playlist
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio574980_PlaylistManager.class
        );

        // set json filename extra in the intent
        intent.putExtra(EXTRA_FILENAME, jsonFilename);
        // set max age in millisecs extra in the intent, 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a Playlist from the specified file.
     * @param jsonFilename - the json filename of the Playlist
     * @param ttlMillisecs - maximum accepted age in milliseconds of the loaded
     *                     data; 0 or less accepts any age.
     * @return the Playlist if loaded and fresh, otherwise null
     */
    private Playlist loadPlaylist(String jsonFilename, long ttlMillisecs) {
        Playlist playlist = null;

        // Replaces the shared field, so onStartCommand and onDestroy always cancel the most recent
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so the time spent opening the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                // attempt to load the playlist data from the specified source
                loader.open(this, jsonFilename);
                // A cancelled loader sets no status here. The status stays LOADING until
                // onHandleIntent sees the cancellation and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A ttl of 0 or less accepts data of any age. Otherwise the age must lie in
                    // 0..ttl. A timestamp later than now gives a negative age and counts as stale.
                    // With the default 86,400,000 ms (1 day), data stamped 90,000,000 ms ago is
                    // STALE.
                    if (ttlMillisecs <= 0 || (age >= 0 && age <= ttlMillisecs)) {
                        // convert the playlist loader data into a Playlist
                        playlist = loader.read(this);
                        updateStatus(LoadStatus.FRESH);
                        // hand the loaded playlist to the audio service
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        updateStatus(LoadStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it. A missing file reports NOT_FOUND rather than ERROR_LOADING.
                updateStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by updateStatus, so callers get the last state written by any
     * instance, even after the service has stopped. With nothing stored it returns UNKNOWN.
     * LoadStatus.valueOf throws if the stored string is not an enum name.
     */
    static LoadStatus readStatus(ContextWrapper cw) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(NAMESPACE, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCE_STATUS)) {
                // read back persisted status
                loadStatus = LoadStatus.valueOf(settings.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return loadStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, a null filename or an empty filename each give ERROR_SAVING with no
        // attempt to write.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
            updateStatus(LoadStatus.ERROR_SAVING);
            // broadcast error
            broadcastError(filename, null);
        } else {
            updateStatus(LoadStatus.SAVING);
            // The new saving loader replaces the shared field, so a cancel from onStartCommand
            // marks it CANCELLED. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // try to save the playlist
                    loader.save(this, filename);
                    updateStatus(LoadStatus.SAVED);
                    // broadcast successfully saved playlist
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(LoadStatus.ERROR_SAVING);
                    // broadcast error
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are kept in step. broadcastError reads the field, so callers
     * must update the status before broadcasting.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        // save status update into preferences
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String pref, LoadStatus loadStatus) {
        SharedPreferences settings = getSharedPreferences(NAMESPACE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, loadStatus.name());
                // commit() writes synchronously on the worker thread, so a readStatus call made
                // right after sees this value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field. Null filename or playlistId are left out of
     * the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct an intent that broadcasts an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        // add the default category
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // include the load status as extra data
        broadcastIntent.putExtra(EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            // optionally include the filename whose error resulted in this
            // broadcast
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            // optionally include the playlistId whose error resulted
            // in this broadcast
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast error
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Construct an intent that broadcasts successful save of playlist
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // add the default category
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // include the filename that was successfully saved as extra data
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast playlist was saved
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Sets up the broadcasting service when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the broadcasting service
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be running on the worker thread. This
     * is why loader, expander and status are volatile.
     */
    @Override
    public void onDestroy() {
        // A running save is deliberately spared on destroy. Only loading or deserializing is
        // cancelled.
        if (status != LoadStatus.SAVING) {
            // if loading or deserializing from disk is ongoing, then cancel.
            // we do NOT cancel an ongoing serialization task
            if ( (loader != null) && (loader.isActive() || loader.isPending()) ) {
                // Sets the loader state directly. The loader's own isCancelled() then reports the
                // cancellation to the worker thread.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // if expanding or deserializing from disk is ongoing, then cancel.
        if ( (expander != null) && (expander.isActive() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load playlist from JSON file
                updateStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. Intents built by
                // createLoadIntent always carry 0, so they skip the staleness check entirely.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_TTL_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    // broadcast error
                    broadcastError(filename, null);
                    return;
                }
                // attempt to load a Playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The cancelled flag is only ever set, never cleared, so once a cancel arrives
                // every later load handled by this service instance ends as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                    updateStatus(LoadStatus.CANCELLED_LOADING);
                    // broadcast error
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Construct an intent that broadcasts successful load of playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        // add the default category
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist()
                        // on PLAYLIST_LOADED already see the new playlist.
                        setCurrentPlaylist(playlist);
                        // include the filename as extra data
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // include the playlistId as extra data
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast playlist loaded
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Construct an intent that broadcasts failure to load playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    // add the default category
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // include the load status as extra data
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    // include the filename that was requested as extra data
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast playlist not loaded
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(LoadStatus.EXPANDING);

                // expand playlist
                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean savePlaylistAfterExpanding = false;
                String filename = null;

                // Expansion only works on the playlist already held in currentPlaylist, so a load
                // or setCurrentPlaylist must come first. With none, the request ends as
                // ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids default to 0. The getStringArray calls below throw
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply every one.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. The save then runs and savePlaylist
                    // reports ERROR_SAVING for it.
                    if ( (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ) {
                        savePlaylistAfterExpanding = true;
                    }
                } else {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, null);
                    return;
                }
                // This only catches a cancel that arrived before expansion started. A cancel
                // during expand() is caught through the expander check after it.
                if (cancelled) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // get handle to app resources
                    Resources rc = getResources();
                    if (rc != null) {
                        // create a PlaylistExpander to expand a Playlist to expose all the tracks
                        // in it
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // get arrays containing filenames, titles, descriptions and track
                            // types of all the tracks in this Playlist
                            String[] filenames = rc.getStringArray(filesResId);
                            String[] titles = rc.getStringArray(titlesResId);
                            String[] descriptions = rc.getStringArray(descriptionsResId);
                            String[] trackTypes = rc.getStringArray(trackTypesResId);

                            // we need to assign the metadata about each track to the expander
                            // so that it knows how to construct each Track
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.year = playlist.year;
                            expander.folder = playlist.folder;

                            // Use PlaylistExpander to expand the Playlist.
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                else {
                    // tried to expand a null Playlist
                    playlist = null;
                }

                if (expander != null && expander.isCancelled()) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(LoadStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Construct an intent that broadcasts successful expansion of playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        // add the default category
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as the current playlist
                        // before receivers are told.
                        setCurrentPlaylist(playlist);
                        // include the playlistId as extra data
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast playlist expanded
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // optionally initiate Playlist save right away
                    if (savePlaylistAfterExpanding) {
                        // Runs on the same worker thread after the EXPANDED broadcast. The status
                        // then moves on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may overwrite this with ERROR_SAVING straight away if there is no
                // current playlist or no filename.
                updateStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests immediately, before any queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while earlier intents are still being processed.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // cancel any ongoing load
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                // cancel any ongoing expansion
                if (expander != null) {
                    expander.cancel();
                }

                // stop Service
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
