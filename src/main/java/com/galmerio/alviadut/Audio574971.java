/*
 * Audio playlist screen: shows a playlist in a RecyclerView and drives a bound AudioService to
 * play, pause, skip and seek. Static playlists are built straight from resource arrays; expandable
 * ones are loaded, expanded or saved by the playlist manager service through intents, and its
 * broadcasts hand the result back through a shared static playlist. Local broadcasts from the
 * audio service and a once-a-second runnable keep the seek bar, times and title current. A context
 * menu opens a track info dialog: an async task fetches stream statistics or tags, and small
 * listener classes fill the trackInfo fields before the dialog shows.
 */
package com.galmerio.alviadut;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Audio574971 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {

    /**
     * Extra keys for manager intents are this prefix plus a name, e.g. prefix + "FILENAME".
     */
    private static final String MANAGER_EXTRA_PREFIX = "com.galmerio.alviadut.PlaylistManager.extra.";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000); sent as the maximum age with the LOAD
     * action.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the track
     * info dialog state.
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_BUNDLE_KEY = "TrackInfo";
    private static final String TRACK_INFO_SCROLLY_BUNDLE_KEY = "TrackInfoScrollY";

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog managed dialog calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Resource ids and manager target fixed at construction; the public constructor supplies this
     * screen's own arrays and manager class.
     */
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final String managerPrefix;
    private final Class<?> managerClass;

    private RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested is true from the bindService
     * call until onStop, so onStart never binds twice and onStop also unbinds a bind still
     * pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Null until the connection delivers it and again after onDestroy; each use here checks it
     * first, directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();

    /**
     * Uri of the last live stream whose stats failed with a parse or fetch error; a later info
     * request for that uri shows the dialog without stats instead of fetching again.
     */
    volatile String lastBad7HtmlUri;
    /**
     * Item whose info is being fetched; saved in the bundle so a recreated progress dialog can
     * start the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is up; cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Dialog text, saved as one array in the fixed order title, artist, album, year, shoutcast,
     * description, which onCreate reads back by position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved and restored so a recreated dialog opens at the same
     * place.
     */
    int trackInfoScrollY;

    public Audio574971() {
        this(R.string.Audio574971_activity_title, R.array.Audio574971_track_files, R.array.Audio574971_track_titles,
                R.array.Audio574971_track_descriptions, R.array.Audio574971_track_types,
                Audio574971_PlaylistManager.getActionPrefix(), Audio574971_PlaylistManager.class);
    }

    /**
     * Package-private so another set of arrays, action prefix and manager class can reuse this
     * screen's logic.
     */
    Audio574971(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes,
                String managerPrefix, Class<?> managerClass) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.managerPrefix = managerPrefix;
        this.managerClass = managerClass;
    }

    // The playlist manager's shared playlist and state.
    Playlist getManagerPlaylist() {
        // Static on the manager class, so every instance of this screen and the manager see the
        // same playlist object.
        return Audio574971_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio574971_PlaylistManager.setCurrentPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio574971_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isManagerSavingOrExpanding() {
        return Audio574971_PlaylistManager.isSavingOrExpanding(this);
    }

    // The track info callbacks.
    TrackInfoDownloadTask.AudioLoaderListener newStreamInfoListener(AudioItem item) {
        // The nested listener classes are static and reach the activity through a field, so each
        // factory passes this activity and the item in.
        return new StreamInfoListener(this, item);
    }

    ItemInfoListener newItemInfoListener(AudioItem item) {
        return new TagInfoListener(this, item);
    }

    Runnable newShowWithoutStats(AudioItem item) {
        return new ShowInfoWithoutStats(this, item);
    }

    Runnable newInfoFailure() {
        return new InfoFailureToast(this);
    }

    /**
     * Simple class name, e.g. "Audio574971", which gives the cache folder "Audio574971/playlist_1"
     * and the file "Audio574971_playlist.json"; a subclass gets its own names.
     */
    private String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // isParentReachable returns false regardless, so these names do not turn on the up arrow
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs after super.onCreate because the base class inflates the layout that holds the
        // toolbar.
        setToolbarTitle(titleRes);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls are inflated into the stub only when the stub is present; the loop below
        // then needs all four buttons in the view tree.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.inflate();
        }

        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            findViewById(id).setOnClickListener(this);
        }
        // Shuffle and repeat are hidden here, and their menu items are removed in
        // onCreateOptionsMenu.
        findViewById(R.id.shuffle_control).setVisibility(View.GONE);
        findViewById(R.id.repeat_control).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores the info dialog state; the string array is read by position and must match the
        // order written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            lastBad7HtmlUri = savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            String[] info = savedInstanceState.getStringArray(TRACK_INFO_BUNDLE_KEY);
            if (info != null) {
                trackInfoTitle = info[0];
                trackInfoArtist = info[1];
                trackInfoAlbum = info[2];
                trackInfoYear = info[3];
                trackInfoShoutcast = info[4];
                trackInfoDescription = info[5];
            }
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, 0);
        }

        // Chooses between asking the manager for a playlist and building it here from the resource
        // arrays.
        playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
        // While the manager is already loading or expanding, nothing is started; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!isManagerLoading()) {
            if (playlistExpandable) {
                // Passes a maximum age of 0 when an info dialog is open or pending, otherwise 24
                // hours.
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // A static playlist is built at once from the four arrays and, since onStop saves
                // only expandable playlists, never written to a file.
                playlist = newPlaylistBuilder()
                        .addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.cacheFolderName = getScreenName() + "/playlist_1";
        builder.idStringSource = getClass().getName();
        return builder;
    }

    private String getPlaylistFilename() {
        return getScreenName() + "_playlist.json";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Each intent names the manager class explicitly, and its action is the prefix plus
        // "action.LOAD".
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        intent.putExtra(MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a playlist from a fresh builder, with no tracks added, into the shared slot before
     * sending EXPAND, then shows the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error hides it again.
     */
    private void expandPlaylist() {
        setManagerPlaylist(newPlaylistBuilder().build());

        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        intent.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is handed over through
     * the shared slot first.
     */
    private void savePlaylist() {
        setManagerPlaylist(playlist);

        Intent intent = new Intent(managerPrefix + "action.SAVE", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as its click and long-click listener;
     * later calls swap the playlist into the existing adapter.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio573956));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Without a menu item yet, sets progressWhenReady so the spinner appears once the menu is
     * created.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        // Drops the menu entries this screen does not use.
        for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode }) {
            menu.removeItem(id);
        }

        // The refresh item exists only for expandable playlists; refreshItem stays null otherwise,
        // which makes show/hideRefreshAction skip the menu.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passing false makes the base method return true, so the menu is always shown.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        } else if (item.getItemId() == R.id.stop) {
            // Stop is sent only when a service is bound; the action string comes from the service
            // itself.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds once per start; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            bindService(new Intent("com.galmerio.alviadut.audio.action.START", null, this, AudioService.class),
                    audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start; onStop unregisters them and sets the fields to
        // null so the next onStart registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmerio.alviadut.broadcast.STATE_CHANGED");
            filter.addAction("com.galmerio.alviadut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galmerio.alviadut.broadcast.POSITION_CHANGED");
            filter.addAction("com.galmerio.alviadut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls in line with the service if it is already connected; otherwise
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // savePlaylist replaces the manager's shared playlist, so it is skipped while the manager
        // is saving or expanding, and for static playlists.
        if (playlistExpandable && playlist != null && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }

        // Also unbinds when the bind was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Setting seekBar to null makes progressUpdater return on its next run without posting
        // itself again.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not fill and show dialogs for a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The reference may hand back null, so the block below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If the service already holds a matching playlist, its instance is adopted so both
            // share the current index; an empty or missing service playlist is replaced by ours; a
            // different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist srvList = audioService.getPlaylist();
                if (srvList != null && playlist.matches(srvList)) {
                    playlist = srvList;
                    refreshList();
                } else if (srvList == null || srvList.size() == 0) {
                    audioService.setPlaylist(playlist);
                }
            }

            updatePlaybackUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value after a disconnect; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * True only when the service's playlist matches this screen's, so playback of another playlist
     * is never shown or controlled here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    private void setTimes(int position, int total) {
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(total));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is playing this screen's playlist;
        // otherwise play shows.
        boolean currentList = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(currentList ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(currentList ? View.VISIBLE : View.GONE);
    }

    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        // The full state is shown only once the service has prepared a track of this playlist.
        if (isPlayingCurrentPlaylist() && audioService.isPrepared()) {
            seekBar.setEnabled(true);
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(audioService.getCurrentPosition());
            setTrackTitle(audioService.getNowPlayingText());
            setTimes(audioService.getCurrentPosition(), audioService.getDuration());
            // The listener is replaced on each update; only user drags seek, and only while this
            // playlist is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            // Removing first keeps at most one progressUpdater posted on the seek bar.
            seekBar.removeCallbacks(progressUpdater);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimes(0, 0);
            // The existing title is kept only when this playlist is current but not yet prepared
            // and a title was already set; otherwise it shows the "no track" text.
            if (!isPlayingCurrentPlaylist() || statusText == null) {
                setTrackTitle(getString(R.string.no_track));
            }
        }

        // Redraws the rows so they reflect the new playback state.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // Moves the seek bar and the current time once a second while this screen's playlist plays.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the once-a-second loop when the screen has stopped, playback has moved to
            // another playlist or playback has paused.
            if (seekBar == null || !isPlayingCurrentPlaylist() || !audioService.isPlaying()) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            seekBar.setProgress(pos);
            ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(pos));
            seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galmerio.alviadut.broadcast.STATE_CHANGED".equals(action)) {
                updatePlaybackUi();
            } else if ("com.galmerio.alviadut.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                int pos = intent.getIntExtra("com.galmerio.alviadut.extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(pos));
            } else if ("com.galmerio.alviadut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setTrackTitle(intent.getStringExtra("com.galmerio.alviadut.extra.NOW_PLAYING_TEXT"));
            } else if ("com.galmerio.alviadut.broadcast.ERROR".equals(action)) {
                setTrackTitle(intent.getStringExtra("com.galmerio.alviadut.extra.ERROR_MESSAGE"));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the shared playlist; the service gets it only when it
            // has none or a matching one, and its error count restarts at zero.
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    if (audioService != null && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist))) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshList();
                    updatePlaybackUi();
                }
                // Only an expansion shows the spinner, so only PLAYLIST_EXPANDED hides it.
                if ((managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshAction();
                }
            } else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist to load, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ((managerPrefix + "broadcast.ERROR").equals(action)) {
                // Only an expansion error hides the spinner; other manager errors leave it as is.
                if (LoadStatus.ERROR_EXPANDING.name().equals(
                        intent.getStringExtra(MANAGER_EXTRA_PREFIX + "STATUS"))) {
                    hideRefreshAction();
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Nothing happens for an out-of-range index or before the service is bound.
        if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        // Resets the service's error count and turns off continued playback before the play
        // request, which carries the index as an extra.
        audioService.setContinuePlayback(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.galmerio.alviadut.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int which) {
        // Negative indexes from the adapter are ignored.
        if (which >= 0) {
            playTrack(which);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            if (playlist != null) {
                // A negative current index, e.g. -1, becomes 0, so play starts at the first track.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While this playlist plays, the service changes tracks; otherwise only the local
            // playlist's cursor moves and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() :
                        audioService.getNextAction(), null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void populateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        menu.setHeaderTitle(playlist.getItem(trackIndex).title);
        // Group 6 marks the info entry and the item id carries the track index, which
        // onContextItemSelected reads back.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                pendingItem = audioItem;
                // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
                // pendingItem.
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_BUNDLE_KEY, lastBad7HtmlUri);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, trackInfoScrollY);
        outState.putStringArray(TRACK_INFO_BUNDLE_KEY, new String[] { trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription });
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops a running fetch and forgets its item.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the dialog from the trackInfo fields each time it is shown, using a fallback text
        // for an empty title.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);

            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the new text has been laid out; scrolling earlier
            // could be cut short by the old content height.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Every showing of the progress dialog, including one recreated from saved state,
            // starts a fetch for pendingItem.
            getTrackInfo(pendingItem);
        }
    }

    // Shows a heading, its line and its text when the text is not empty.
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, line and text, e.g. a year of "" gives GONE for
        // all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @SuppressWarnings("deprecation")
    private void getTrackInfo(final AudioItem item) {
        if (item == null) {
            // With no item, the progress dialog removal is posted so it runs after the current
            // showDialog call has finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        } else if (item.type.isLiveStream()) {
            // A live stream that already failed with a parse or fetch error shows the dialog
            // without stats at once.
            if (item.uri.equals(lastBad7HtmlUri)) {
                handler.post(newShowWithoutStats(item));
                return;
            }
            final TrackInfoDownloadTask.AudioLoaderListener listener = newStreamInfoListener(item);
            // A null result reports the task's error code to the listener, clears the fetch state
            // and posts a failure toast; non-null results go on to showTrackInfo.
            infoTask = new TrackInfoDownloadTask(new TrackInfoTaskCallback() {
                @Override
                public final void setResult(Context context, Object result) {
                    if (result != null) {
                        listener.onLoaded((StreamMetadata) result);
                    } else {
                        // infoTask is cast back to read errorCode, which the callback interface
                        // does not carry.
                        listener.onLoadError(item.uri, ((TrackInfoDownloadTask) infoTask).errorCode);
                        infoTask = null;
                        pendingItem = null;
                        handler.post(newInfoFailure());
                    }
                }
            });
            infoTask.execute(item.uri);
        } else {
            final ItemInfoListener listener = newItemInfoListener(item);
            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                @Override
                public final void setResult(Context context, Object result) {
                    // The result may be null; TagInfoListener then shows blank artist, album and
                    // year.
                    listener.onInfoLoaded((ItemInfo) result);
                }
            };

            if (item.isAsset()) {
                try {
                    // Assets are opened as playlist folder + "/" + uri, e.g. folder "tracks" and
                    // uri "a.mp3" give "tracks/a.mp3"; a failed open shows the dialog without
                    // tags.
                    AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                    infoTask = new AssetInfoTask(callback);
                    infoTask.execute(afd);
                } catch (IOException e) {
                    handler.post(newShowWithoutStats(item));
                }
            } else {
                infoTask = new MetadataLoadTask(callback);
                infoTask.execute(item.uri);
            }
        }
    }

    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch state and the progress dialog before building the info text.
        infoTask = null;
        pendingItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        String eol = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // A non-empty song title is added under the item title after two line breaks.
        if (metadata.getSongTitle().length() > 0) {
            trackInfoTitle += eol + eol + metadata.getSongTitle();
        }
        // Stats are added only when the metadata is not the shared empty instance, compared by
        // identity; a status of 0 reads as offline, anything else as online.
        if (metadata != StreamMetadata.empty()) {
            trackInfoShoutcast = getString(metadata.status == 0 ?
                    R.string.metadata_status_offline : R.string.metadata_status_online) + eol
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Stream info carries no tags, so artist, album and year are blanked.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Static, holding the activity in a field; each instance is bound to one item.
     */
    private static final class StreamInfoListener implements TrackInfoDownloadTask.AudioLoaderListener {
        final Audio574971 audio;
        final AudioItem item;

        StreamInfoListener(Audio574971 audio, AudioItem item) {
            this.audio = audio;
            this.item  = item;
        }

        @Override
        public final void onLoaded(StreamMetadata metadata) {
            audio.showTrackInfo(item, metadata);
        }

        // Keeps the stream's uri only for the parse and fetch errors.
        @Override
        public final void onLoadError(String uri, int code) {
            if (code == TrackInfoDownloadTask.ERROR_PARSE || code == TrackInfoDownloadTask.ERROR_FETCH) {
                audio.lastBad7HtmlUri = uri;
            }
        }
    }

    private static final class TagInfoListener implements ItemInfoListener {
        final Audio574971 audio;
        final AudioItem item;

        TagInfoListener(Audio574971 audio, AudioItem item) {
            this.audio = audio;
            this.item  = item;
        }

        @Override
        public final void onInfoLoaded(ItemInfo info) {
            // Closes the progress dialog and clears the task before showing the info dialog.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.infoTask = null;
            audio.trackInfoTitle = item.title;
            // A null info blanks artist, album and year instead of keeping a previous track's
            // values.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum  = info.album;
                audio.trackInfoYear   = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum  = "";
                audio.trackInfoYear   = "";
            }
            audio.trackInfoShoutcast  = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingItem = null;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description, for streams that failed
     * before or assets that could not be opened.
     */
    private static final class ShowInfoWithoutStats implements Runnable {
        final Audio574971 audio;
        final AudioItem item;

        ShowInfoWithoutStats(Audio574971 audio, AudioItem item) {
            this.audio = audio;
            this.item  = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.trackInfoTitle      = item.title;
            audio.trackInfoArtist     = "";
            audio.trackInfoAlbum      = "";
            audio.trackInfoYear       = "";
            audio.trackInfoShoutcast  = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private static final class InfoFailureToast implements Runnable {
        final Audio574971 audio;

        InfoFailureToast(Audio574971 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and tells the user the info could not be fetched.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
