/*
 * An IntentService that loads a playlist from a named file, expands the current playlist from
 * string-array resources, and saves it to a file, reporting each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action on the worker thread. Each step records a
 * LoadStatus both in a field and in private SharedPreferences, so other components can query
 * progress through readStatus and the isX helpers. A successful load or expand stores the result
 * in the static currentPlaylist, which later EXPAND and SAVE intents work on, so one of those (or
 * setCurrentPlaylist) must come first. Cancellation arrives through onStartCommand, which marks
 * the active loader and expander cancelled and stops the service.
 */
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

// Helper service that specializes in fetching and saving playlists

public class Audio574971_PlaylistManager extends IntentService {
	/**
	 * Used for both reading and writing; savePlaylist replaces it, so onDestroy and cancellation
	 * act on whichever operation ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by every intent the service handles and exposed to other classes through the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into SharedPreferences by setStatus; error and not-loaded broadcasts send its name
	 * in EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    private static final String ACTION_PREFIX = "com.galmerio.alviadut.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "Audio574971" + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "Audio574971" + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "Audio574971" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "Audio574971" + ".PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "Audio574971" + ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Unlike the action and broadcast names, extras do not include the Audio574971 segment.
     */
    private static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * 86,400,000 ms is 24 hours, the maximum age used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
    private static final String PREF_STATUS = "STATUS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than a service field, so it works without a running
	 * service instance and reflects the last setStatus call.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
		final LoadStatus status = readStatus(aContext);
		return (LoadStatus.LOADING == status || LoadStatus.EXPANDING == status);
	}

	static boolean isExpanding(final ContextWrapper aContext) {
		return (LoadStatus.EXPANDING == readStatus(aContext));
	}

	static boolean isSavingOrExpanding(final ContextWrapper aContext) {
		final LoadStatus status = readStatus(aContext);
		return (LoadStatus.SAVING == status || LoadStatus.EXPANDING == status);
	}

	/**
	 * Returns UNKNOWN when the STATUS key is absent; the stored value is an enum name, and valueOf
	 * throws IllegalArgumentException for a name not in LoadStatus.
	 */
	static LoadStatus readStatus(final ContextWrapper aContext) {
		LoadStatus status = LoadStatus.UNKNOWN;
		
		SharedPreferences pref = aContext.getSharedPreferences(
				ACTION_PREFIX + "Audio574971" + ".PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(pref.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context aContext, final String aFileName) {
		final Intent intent = new Intent(ACTION_LOAD,
                null,
                aContext,
                Audio574971_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Both the action strings and the broadcast strings begin with this value.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "Audio574971" + ".PlaylistManager.";
	}
	
	public Audio574971_PlaylistManager() {
        super("Audio574971_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast sent from onHandleIntent goes through this
		// instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is writing the file, so it is left running; the expander is
		// cancelled in any state.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isActive() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isActive() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent aIntent) {
		if (aIntent != null) {
			final String action = aIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String fileName = aIntent.getStringExtra(EXTRA_FILENAME);
				// Missing extra falls back to 24 hours; intents from createLoadIntent pass 0
				// instead.
				final long maxAgeMS = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (fileName != null && !"".equals(fileName)) {
										
					// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Playlist playlist = loadPlaylist(fileName, maxAgeMS);
					
					// Any cancellation, including one on an expander left from an earlier EXPAND,
					// turns the result into a CANCELLED_LOADING error even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a playlist was actually read.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, fileName);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						// Example: with the default 24-hour limit, a file saved two days ago
						// leaves status STALE, so receivers get NOT_LOADED with EXTRA_STATUS
						// "STALE".
						final Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent);						
					}

				} else {
					// A missing or empty file name is reported as ERROR_LOADING without touching
					// the loader.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);					
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist from string-array resources
				
				setStatus(LoadStatus.EXPANDING);
				
				// Expansion works on the playlist from the last successful load or expand; with
				// none, it ends in ERROR_EXPANDING below.
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				
				if (null != playlist) {
					playlistID = playlist.id;
					
					// Each resource id defaults to 0 when the extra is absent.
					final int filesResID = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						if (resources != null) {
							// The new expander carries only id and title, so the remaining
							// metadata is copied below to keep it in the built playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.extras = playlist.extras;
								expander.folder = playlist.folder;
								// The four arrays are passed together to expand, and build returns
								// a new Playlist that replaces the local reference.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}						
					}
					
					// Catches a cancel issued from onStartCommand or onDestroy while expand was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					if (playlist != null) {
						// Success! Now we have items in the playlist, so save state.
						setStatus(LoadStatus.EXPANDED);
						// AudioService is notified before listeners receive the EXPANDED
						// broadcast.
						AudioService.notifyPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						
						// Saving runs within this same intent, so the status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist exists, so the error broadcast carries no playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// Writes whatever currentPlaylist holds; a null playlist or missing name gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
					
			} else if (ACTION_CANCEL.equals(action)) {
				// No need to do anything, since cancellation is handled by
				// the onStartCommand handler below
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// running work at once instead of waiting behind it.
		if (aIntent != null) {
			final String action = aIntent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}
	
	/**
	 * Opens the file, compares its stored timestamp with the allowed age, and reads the playlist
	 * only when it is fresh enough; otherwise it returns null with the reason in status.
	 */
	private Playlist loadPlaylist(final String aFilename,
			final long aMaxAgeMS) {
		Playlist playlist = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The current time is taken before open, so time spent opening does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				loader.open(this, aFilename);
				// A cancelled loader leaves the status at LOADING; the caller detects the
				// cancellation and reports it.
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000, within
					// 86,400,000, so the file is read; a timestamp in the future gives a negative
					// age, which counts as stale unless the limit is 0 or less.
					final long age = now - loader.timestamp;
					if (aMaxAgeMS <= 0 || (age >= 0 && age <= aMaxAgeMS)) {
						playlist = loader.read(this);
						setStatus(LoadStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);						
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Validates its inputs, writes the playlist through a new loader, and broadcasts SAVED or an
	 * error carrying the file name.
	 */
	private void savePlaylist(final Playlist aPlaylist,
			final String aFilename) {
		if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		
		// Stored in the field so onDestroy can see that a save is in progress and leave it
		// running.
		loader = new Playlist.PlaylistLoader(aPlaylist);
		if (loader == null) {
			return;					
		}

		try {
			loader.save(this, aFilename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(aFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(aFilename, null);					
		}
	}

	/**
	 * Keeps the field and the persisted value in step; readStatus sees only the persisted one.
	 */
	private void setStatus(final LoadStatus aStatus) {
		status = aStatus;
		saveStatus(PREF_STATUS, aStatus);
	}

	private void saveStatus(final String aKey, final LoadStatus aValue) {
		SharedPreferences pref = getSharedPreferences(
				ACTION_PREFIX + "Audio574971" + ".PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString (aKey, aValue.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String aFileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, aFileName);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Receivers tell the cause apart by EXTRA_STATUS; the file name and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String aFileName, final String aPlaylistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (aFileName != null) {
			intent.putExtra(EXTRA_FILENAME, aFileName);
		}
		if (aPlaylistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
		}
		broadcastManager.sendBroadcast(intent);		
	}
}
