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
 * An IntentService: intents run one at a time on a worker thread, while ACTION_CANCEL is also seen
 * on the main thread in onStartCommand. The status is mirrored into SharedPreferences so the
 * static helpers can read it without a service instance.
 */
public class Audio573956_PlaylistManager extends IntentService {

    // Action for ordering to load a playlist.
    private static final String ACTION_LOAD = "com.galmerio.alviadut.Audio573956.PlaylistManager.action.LOAD";
    // Action for ordering to expand a playlist.
    private static final String ACTION_EXPAND = "com.galmerio.alviadut.Audio573956.PlaylistManager.action.EXPAND";
    // Action for ordering to save a playlist.
    private static final String ACTION_SAVE = "com.galmerio.alviadut.Audio573956.PlaylistManager.action.SAVE";
    // Action for cancelling the background task, if in progress.
    // If the action is not presently executing, this does nothing.
    private static final String ACTION_CANCEL = "com.galmerio.alviadut.Audio573956.PlaylistManager.action.CANCEL";
    // Action for broadcasting on success of the LOAD action if a Playlist is actually returned and not NULL.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Action for broadcasting when LOAD action is successful but a Playlist was not returned.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Action for broadcasting on success of the EXPAND action.
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Action for broadcasting on success of the SAVE action.
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Action for broadcasting when either LOAD, EXPAND, or SAVE fail, or if they're cancelled.
    private static final String BROADCAST_ERROR = "com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.ERROR";
    // String extra with the name of the playlist file to load or save.
    private static final String EXTRA_FILENAME = "com.galmerio.alviadut.PlaylistManager.extra.FILENAME";
    // Long extra specifying the max age in millisecs of a Playlist file.
    // A value of 0 or less disables the age check altogether.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galmerio.alviadut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Boolean extra indicating whether a Playlist should be saved after the EXPAND operation is successful; if true, it will.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galmerio.alviadut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // String extra identifying the playlistId for the Playlist returned by LOAD or EXPAND if successful.
    // Not defined for errors or when a Playlist is not returned by LOAD.
    private static final String EXTRA_PLAYLIST_ID = "com.galmerio.alviadut.PlaylistManager.extra.PLAYLIST_ID";
    // String extra with the name of the current status.
    private static final String EXTRA_STATUS = "com.galmerio.alviadut.PlaylistManager.extra.STATUS";
    // The following extras define a set of resource ids for the playlist resources.
    private static final String EXTRA_FILES_RES_ID = "com.galmerio.alviadut.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galmerio.alviadut.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galmerio.alviadut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galmerio.alviadut.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.galmerio.alviadut.Audio573956.PlaylistManager";
    // Prefs value for PlaylistManager status key
    private static final String PREFS_STATUS_KEY = "STATUS";
    // Last Playlist loaded or expanded by PlaylistManager.
    // Used to share a playlist among IntentServices and runtime objects.
    private static Playlist loadedPlaylist;

    /**
     * Volatile because these are written on the main thread (onStartCommand, onDestroy) and read
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    // Default playlist status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio573956_PlaylistManager() {
        super("Audio573956_PlaylistManager");
    }

    /**
     * Matches the prefix of the action, broadcast and prefs names only; the extra keys use a
     * prefix without Audio573956.
     */
    public static String getKeyPrefix() {
        return "com.galmerio.alviadut.Audio573956.PlaylistManager.";
    }
    // Builds an intent for this IntentService to load a Playlist from 'filename'.
    // The max age is 0, so the age of the Playlist file is not checked.
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573956_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 matters: without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {

            setStatus(LoadStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(LoadStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(LoadStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /*
    * Loads a playlist file, associated with filename.
     * If maxAge > 0, the file is loaded only if its age does not exceed maxAge. Otherwise, the file is successfully
     * loaded only if it exists, and regardless of its age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            try {
                // The time now.
                long now = System.currentTimeMillis();

                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                loader.open(this, filename);

                if(loader.isFailed() || loader.isMissing()) {
                    setStatus(loader.isMissing() ? LoadStatus.NOT_FOUND : LoadStatus.ERROR_LOADING);
                    return null;
                }
                // How old is the file?
                long age = now - loader.timestamp;

                // Too old? Don't read the playlist at all.
                if( maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis) ) {
                    // A negative age means the file's timestamp is in the future, and that counts
                    // as stale too. Example: a max age of 86400000 with a file written 90000000 ms
                    // ago gives STALE.
                    setStatus(LoadStatus.STALE);

                    return null;
                }

                playlist = loader.read(this);

                setStatus(LoadStatus.FRESH);

                AudioService.notifyPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // open can throw instead of flagging isMissing; both paths end as NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the last stored status from the prefs.
    static LoadStatus readStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(settings != null && settings.contains(PREFS_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a LoadStatus
            // name.
            status = LoadStatus.valueOf(settings.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name() ));
        }
        return status;
    }

    /**
     * Static, so it is shared by every instance of this service in the process.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        LoadStatus status = readStatus(context);

        return ( status == LoadStatus.LOADING || status == LoadStatus.EXPANDING );
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        LoadStatus status = readStatus(context);

        return ( status == LoadStatus.SAVING || status == LoadStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If currently loading but not saving, cancel loading.
        if(status != LoadStatus.SAVING) {
            // A save in progress is left to finish. The loader is stopped only by setting its
            // state, while the expander is stopped through cancel().
            if(loader != null && (loader.isActive() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // If currently expanding, cancel expanding.
        if(expander != null && (expander.isPending() || expander.isActive())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Sets the status to let other objects know a load is in progress.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // This runs after loadPlaylist and replaces whatever status it set. The expander
                // test also catches an expand cancelled earlier in this same service instance.
                if( cancelled
                        || ( loader != null && loader.isFailed() )
                        || ( expander != null && expander.isCancelled() ) ) {

                    // Cancelled or failed loads are both reported as cancelled.
                    setStatus(LoadStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if(playlist != null) {

                    if(playlist != null) {

                        Intent resultIntent = new Intent();

                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers calling getLoadedPlaylist see
                        // this playlist.
                        setLoadedPlaylist(playlist);

                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Always a local broadcast.
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {

                    // No playlist was returned; let the listeners know the status.

                    Intent resultIntent = new Intent();

                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This is the status left by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING,
                    // or FRESH if read returned null.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());

                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                }
            }

            // Replaces the Playlist in loadedPlaylist with a new, expanded Playlist,
            // which is broadcast under BROADCAST_PLAYLIST_EXPANDED as a successful operation.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // A snapshot, so a later setLoadedPlaylist from elsewhere does not change which
                // playlist is expanded.
                Playlist oldPlaylist = loadedPlaylist;

                Playlist newPlaylist = null;

                String playlistId = "";

                if(oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // Each id must name a string-array resource. The default of 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if( cancelled ){
                        setStatus(LoadStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if(oldPlaylist != null) {

                        Resources res = getResources();

                        if(res != null) {

                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the old playlist's source lists and
                                // folder; the resource arrays are passed separately to expand.
                                expander.files = oldPlaylist.sourceFiles;
                                expander.descriptions = oldPlaylist.sourceDescriptions;
                                expander.titles = oldPlaylist.sourceTitles;
                                expander.types = oldPlaylist.sourceTypes;
                                expander.folder = oldPlaylist.folder;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation check goes first.
                    if( expander != null && expander.isCancelled() ) {

                        // CANCELLED_EXPANDING already implies that EXPANDING also failed,
                        // so BROADCAST_ERROR.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }
                    // Use expanded Playlist provided it's not null.
                    if( newPlaylist != null ) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.notifyPlaylistExpanded(newPlaylist);

                        if(newPlaylist != null) {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, as in the load path.
                            setLoadedPlaylist(newPlaylist);

                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the stored status ends as
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    }
                    // Expanding failed.
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                // No playlist loaded. Expanding isn't possible.
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again. If no playlist is loaded, the status becomes
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist( loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Handles ACTION_CANCEL before the intent is queued.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Nothing here resets this flag. Every later LOAD or EXPAND handled by this instance
            // takes its cancellation branch.
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id ends the service even with intents still queued, and
            // onDestroy runs afterwards. The CANCEL intent itself is still queued below, and
            // onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Keeps the status in memory and in the prefs.
    private void setStatus(LoadStatus status) {
        this.status = status;
        // The in-memory copy is what broadcastError and NOT_LOADED report; the prefs copy is what
        // readStatus sees.
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    private void writeStatus(String key, LoadStatus status) {

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {

        Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status at the moment of the error, such as ERROR_SAVING or CANCELLED_EXPANDING. The
        // filename and id extras are added only when they are non-null.
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(resultIntent);
    }
}
