/*
 * Shows one audio playlist as a list with transport controls, shuffle and repeat toggles and
 * per-track context menus; playback runs in AudioService and downloads in AudioCacheService, both
 * bound in onStart and unbound in onStop. The playlist comes straight from resource arrays or,
 * when expandable, from Audio573956_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist field. Handlers compare that field with the
 * service's list to decide whether a control drives the service or only the local selection.
 * Service updates arrive through AudioServiceReceiver, and pending track-info dialog state is
 * saved in the bundle across recreation.
 */
package com.galmerio.alviadut;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * Passes itself to PlaylistAdapter in refreshList for both listener roles, and serves as the click
 * listener for every music control button wired up in onCreate.
 */
public class Audio573956 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {

    /**
     * Resource id of the station name used as the fallback share text; -1 means unresolved, and
     * onCreate fills it from StationNameResolver.getDefaultId before it is first read.
     */
    int stationNameId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Builds the analytics event name by lower-casing the activity type and adding a suffix, which
     * gives "audio_event"; the result depends only on the constant.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Delegates to the single static ParentChecker shared by every instance of this class, passing
     * the key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Request codes for the three sound types. The same value goes to
     * ActivityCompat.requestPermissions and to the switch in setRingtoneWithPermission, and
     * onRequestPermissionsResult maps each one back to its RingtoneManager type, so the three must
     * stay distinct.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it before resuming the stored ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ringtone request waiting on a permission prompt: the request code and track index are stored
     * before any dialog opens and reset to -1 once the request completes, is refused or is
     * cancelled; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Set in onCreate, before onStart binds any service; updatePlaybackUi, playTrack,
     * onServiceConnected and the receivers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar swatch color other than -1, applied as the music controls background.
     */
    private int swatchColor;

    /**
     * serviceBound turns true only inside onServiceConnected; bindRequested marks a bindService
     * call whose connection may not have arrived yet, so onStart doesn't bind twice and onStop
     * still unbinds a binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Assigned from the binder on connection and cleared in onDestroy; playback paths check it for
     * null because a click or broadcast can arrive before the connection does.
     */
    private AudioService audioService;

    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Tint for enabled controls and text; the default is a slightly translucent white until
     * applyThemeColors derives both colors from the toolbar theme or swatch. inactiveColor starts
     * equal to it and tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;

    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The list the adapter shows; null until built in onCreate or delivered by
     * PlaylistManagerReceiver, and replaced by the service's own instance in onServiceConnected
     * when the two match, so both then share one object with its current index and modes.
     */
    private Playlist playlist;

    /**
     * Feature switches read by populateTrackMenu and onContextItemSelected to decide which track
     * actions exist; shareActionEnabled instead controls the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = true;

    /**
     * Each run of blinkTask flips the elapsed-time label between visible and invisible, so
     * repeated runs make it blink while playback is paused; stopBlink stops the task and forces
     * the label visible. A run does nothing before currentTimeView has been looked up.
     */
    private boolean timeBlinkOn = false;
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * refreshItem is the toolbar refresh item, or null when the menu isn't built or the list isn't
     * expandable. progressWhenReady records that a refresh started before the item existed so
     * onCreateOptionsMenu can show the spinner later; needRefreshAction decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private LocalBroadcastManager broadcastManager;
    private boolean retaining;

    /**
     * playlistExpandable is true when the track resources must be expanded by the playlist manager
     * rather than built directly. statusText mirrors the title label's text so it can be saved and
     * compared even when the view isn't found.
     */
    private boolean playlistExpandable;
    private String statusText;

    /**
     * Background reconciliation started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheItemHolder pendingRequest;

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest
     * acceptable age; onCreate passes 0 when a track info dialog is showing or being restored and
     * the 24-hour limit otherwise. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galmerio.alviadut.Audio573956.PlaylistManager.action.LOAD", null,
                this, Audio573956_PlaylistManager.class);

        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * URI of the last live stream whose metadata download returned null; isNewHtml compares
     * against it so a stream known to fail is shown with empty metadata instead of being fetched
     * again. It is saved in the bundle and reset to null after a successful fetch.
     */
    private volatile String lastBad7HtmlUri;

    /**
     * Track whose info is being fetched; kept across recreation so onCreate treats the start as a
     * track info restore and onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;

    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can rebuild it after
     * recreation; showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running metadata task, cancelled by the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Builds the share text for one item. With a title, artist, album and year are added in
     * parentheses in that order, comma-separated, skipping empty parts: title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Web links get
     * their URI appended after a space.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses open only when at least one detail exists, so a bare title gets no
                // empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                // A missing title falls back to the URI, and a null item leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used by onStart and onStop to register and unregister every
        // receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573956_activity_title);

        // Replaces the stub with the music controls layout; NO_ID as the inflated id keeps the id
        // declared by the layout's root instead of overriding it.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and cached; updatePlayPauseButtons repeats the lookup while
        // the fields are still null.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list's own size doesn't depend on its content, so setHasFixedSize lets RecyclerView
        // skip relaying out its parent on adapter changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNameResolver.getDefaultId(this);
        }

        boolean restoringTrackInfo;

        // Restores dialog, status and refresh state from before recreation; restoringTrackInfo is
        // true when the info dialog was open or a fetch was pending, and it decides the playlist
        // age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBad7HtmlUri = savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);

            // Shows the restored status text at once rather than waiting for the service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_BUNDLE_KEY);

            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);

            playlistExpandable = savedInstanceState
                    .getBoolean(EXPANDABLE_BUNDLE_KEY);
        }
        else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack names a track index to start once both playlist and service are ready, -1
        // meaning none; refreshList or onServiceConnected, whichever sees both first, consumes it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, expandable lists are loaded from the saved file and arrive later
        // by broadcast, leaving playlist null meanwhile, while other lists are built synchronously
        // from the resource arrays and shown immediately. With the manager already busy, its
        // broadcast will deliver the list, so only the flags are set and the spinner is shown if
        // it is expanding.
        if (!Audio573956_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573956_track_types, R.array.Audio573956_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A plain start accepts a file up to 24 hours old; a track info restore passes 0.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
                } else {
                    loadPlaylist(0);
                }
            }
            else {
                // Builds the fixed list from the parallel resource arrays of files, titles,
                // descriptions and types, applying the saved shuffle and repeat modes and tagging
                // it with the class name as id source.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.cacheFolderName = AUDIO_CACHE_FOLDER;

                Playlist.Builder tracks = builder.addTracks(this,
                        R.array.Audio573956_track_files,
                        R.array.Audio573956_track_titles,
                        R.array.Audio573956_track_descriptions,
                        R.array.Audio573956_track_types);
                tracks.contentType = Playlist.ContentType.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.idStringSource = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            // After recreation the bundle already restored these flags; on a fresh start they are
            // computed here, and the refresh action is needed exactly when the list is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573956_track_types, R.array.Audio573956_track_files);
            }

            if (Audio573956_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /*
         * Assume this Activity wants to control the application volume.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content layout; onDelayedAdLoad repeats this.
        LinearLayout content = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, content);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // No swatch text color is known yet, so -1 makes applyThemeColors derive the colors from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share appears as an always-visible icon with text when shareActionEnabled, otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set; if a load or expansion
     * started before the menu existed, progressWhenReady turns the spinner on now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }

        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices are ignored without a playlist. The shuffle choices leave handled false, so
     * super.onOptionsItemSelected also sees them after setShuffleMode runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;

        switch (item.getItemId()) {
            // The go-to-current-track item only shows a no-current-track toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Scroll position is saved first so refreshList, run when the expanded list
                // arrives, restores it through restoreListPosition.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Share text source: with a prepared service, its now-playing text unless that is
                // the no_track placeholder, plus the URI of a web-link item; otherwise the local
                // playlist's current item through buildListeningText; and if both give nothing,
                // the station name.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                // Fallback when neither source produced text, for example with no prepared service
                // and a current index of -1.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNameResolver.getName(this, stationNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            // Stop is sent as a service intent using the action string the service itself reports.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; getShuffleMode and getRepeatMode read the saved preferences first, so the checks
     * follow the last stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem =
                        subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs. DIALOG_TRACK_INFO inflates trackInfoView on each creation; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position. DIALOG_GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose fetch starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so
                            // onSaveInstanceState stops reporting it and a recreated activity
                            // doesn't reopen it.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // a later showDialog builds a fresh one and onPrepareDialog starts a new task.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called from the fetch callbacks with the item and its metadata or the empty sentinel. Fetch
     * state is cleared at once, and the dialog work is posted to handler so it runs on the thread
     * that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // Without metadata only the item title is used. With metadata, a non-empty
                    // song title goes below the item title after two line separators, and the
                    // stream details block lists online status (status 0 means offline), current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        String title = item.title;

                        if (metadata.getSongTitle().length() > 0) {
                            title += eol + eol + metadata.getSongTitle();
                        }

                        trackInfoTitle = title;

                        String status = getString(metadata.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);

                        shoutcast = status + eol +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as shown before showDialog so a save during display records
                    // it.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * True for a non-null URI that differs from the last failing one; a null URI yields false, so
     * such a live item is shown with empty metadata without a download.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBad7HtmlUri);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when the audio
     * service is bound, with the player state. It reads the playlist and services through the
     * activity field, which must be set before execute; doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list when it did and the task wasn't cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573956 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            final Boolean changed = (Boolean) objResult;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Each existence test below is gated on checkFiles: with file checking off the
                // test is false and the entry is treated as having no file.
                boolean checkFiles = NetworkSettings.isFileCheckEnabled();
                boolean autoDownload = NetworkSettings.isAutoDownloadEnabled();

                // isCurrentList tells whether the service plays this same list; otherwise
                // currentItem is the empty sentinel, so no item counts as the current track.
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist
                            .matches(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                            isCurrentList ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked on every item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentTrack = item.isSameItem(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Downloaded flag set but file missing: the flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean fileExists =
                                        checkFiles &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getItemPath(cacheItem.fileName)).exists());

                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status ==
                                    CacheItem.CacheItemStatus.DOWNLOADED) {

                                boolean cached =
                                        checkFiles &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getItemPath(cacheItem.fileName)).exists());

                                if (cached) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheItemStatus.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheItemStatus status = cacheItem.status;

                            // With auto-download on, queued cacheable non-live items start
                            // downloading; entries left in PLAYING or STREAMING that aren't this
                            // list's current track are set to STOPPED.
                            if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isCurrentList || !currentTrack) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track copies the service state: STREAMING or PLAYING while
                        // playing, PAUSED when paused; any other state leaves the entry as it is.
                        if (isCurrentList && currentTrack) {
                            CacheItem.CacheItemStatus status = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheItemStatus.STREAMING;
                                }
                                else {
                                    status = CacheItem.CacheItemStatus.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheItemStatus.PAUSED;
                            }

                            if (status != null) {
                                activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file reconciliation runs, and
                    // playback statuses are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists =
                                        checkFiles &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getItemPath(cacheItem.fileName)).exists());

                                if (!fileExists) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean cached =
                                        checkFiles &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getItemPath(cacheItem.fileName)).exists());

                                if (cached) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheItemStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Builds the long-press menu for one track. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected decodes: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel download, 14 and 15
     * play, 16 pause, 17 stop, 18 restart, 19 remove download.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony-capable device; hasCellularRadio also returns true
        // when the telephony service is unavailable.
        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

        // Download actions exist only for cacheable, non-live items. Without a bound cache service
        // the empty entry is used, so download and download-and-play are offered.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            CacheItem cached = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
            if (cached.downloaded) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_remove_download);
            } else if (cached.status == CacheItem.CacheItemStatus.QUEUED
                    || cached.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }

        // current means the service plays this list, this index is its current one and it isn't
        // stopped. A paused current track gets play (15), a playing one gets pause, and both get
        // stop and restart; any other track gets play (14). The service calls below run only when
        // current is true, which implies a bound service.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
        if (!current || audioService.isPaused()) {
            menu.add(current ? 15 : 14, trackIndex, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    public final void onTrackSelected(int which) {
        // Negative positions are ignored; any other index starts that track.
        if (which < 0) {
            return;
        }

        playTrack(which);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when the service is bound, a playlist exists and the two lists match according to
     * Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only while playing and while the service plays this list; in every
        // other case play is visible and pause hidden.
        final boolean currentList = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (currentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (currentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * File name under which the manager saves and loads this playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio573956_playlist.json";

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86 400 000 ms, the largest playlist file age accepted on a
     * normal load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_BUNDLE_KEY = "TrackInfoScrollY";

    private static final String START_PROGRESS_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Cache folder name given to every playlist builder in this class.
     */
    private static final String AUDIO_CACHE_FOLDER = "Audio573956/playlist_1";

    @SuppressWarnings("deprecation")
    private void setTrackTitle(String title) {
        // Stores the text in statusText even when the label isn't found, so it is still saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds the elapsed-time label; blinkTask and stopBlink act on the same cached view.
     */
    @SuppressWarnings("deprecation")
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A playlist from a
     * builder with no tracks added, carrying the current modes and cache folder, goes into the
     * manager's static slot first; the EXPAND intent then passes the array ids and file name. The
     * spinner shown here is hidden when PLAYLIST_EXPANDED or an expansion error arrives, or in
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galmerio.alviadut.Audio573956.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573956_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.cacheFolderName = AUDIO_CACHE_FOLDER;
        builder.contentType = Playlist.ContentType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.idStringSource = getClass().getName();

        Audio573956_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573956_track_files);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573956_track_titles);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573956_track_descriptions);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573956_track_types);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the saved scroll position. With both playlist and service present,
     * a pending auto-play starts only if the service is stopped, or paused on a different list, so
     * a session on this list isn't interrupted.
     */
    @SuppressWarnings("deprecation")
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio573956));
        } else {
            final PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence over autoPlayPending and is reset even when nothing
            // was played; with neither pending the method returns here.
            if (autoPlayTrack >= 0) {
                boolean same =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean same =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached after either auto-play branch, so autoPlayPending is cleared whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Resolution order: saved preference, then the playlist's mode, then the service's, then OFF.
     * readSavedRepeatMode yields OFF for a missing preference and null only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ?
                        audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; readSavedShuffleMode yields SEQUENTIAL
     * for a missing preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ?
                        audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stored values are enum constant names written by setRepeatMode and setShuffleMode.
     */
    private static final String PREFS_NAME = "com.galmerio.alviadut.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Parses the stored name with valueOf, which throws IllegalArgumentException for a name that
     * matches no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null :
                Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null :
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Keys in the activity's own preferences, written by saveListPosition.
     */
    private static final String CURRENT_LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

    /**
     * Scrolls to the saved first visible row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(CURRENT_LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise a phone type of NONE means no
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Ringtone files need mounted external storage, and setRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves the first completely visible row, 0 when no row is fully visible, plus the playlist's
     * player state name and current index when a playlist exists; commit writes synchronously
     * while onPause is still running.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(CURRENT_LIST_INDEX_KEY, itemPosition);
                    if (playlist != null) {
                        editor.putString(CURRENT_PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the track info, status and refresh flags read in onCreate; pendingItem is written
        // only when set. The scroll offset is taken from the live dialog only while it shows;
        // otherwise the key is absent and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_BUNDLE_KEY, lastBad7HtmlUri);

        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_BUNDLE_KEY, progressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_BUNDLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable list, re-runs the manager step its saved status asks for:
        // EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour limit, and
        // other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            LoadStatus status = Audio573956_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == LoadStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stores the request, then checks storage permission. Without it, either a rationale
        // dialog leads to the system request with the stored code or the request is made directly,
        // and the outcome arrives in onRequestPermissionsResult. With permission, the sound is set
        // at once and the pending request cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Check if we can show the rationale for requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573956.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            return;
        }

        // Request codes map to RingtoneManager types; an unknown code sets nothing but still
        // clears the pending request.
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case EXTERNAL_STORAGE_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Explains, then opens the system write-settings screen for this package. onActivityResult
        // reads the stored code and index, so they are set before the dialog opens; refusing or
        // cancelling clears them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.galmerio.alviadut"));

                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its button argument; dismissing
        // by back or an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Acts only when the first result is a grant, using the index stored in pendingTrackIndex.
        // Pending state is cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTERNAL_STORAGE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, the stored request resumes only if access was granted
        // and both pending values are set; a refusal clears them. The storage permission check
        // then runs inside setRingtoneWithPermission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * autoPlayPending asks for track 0 once ready; onCreate sets it false, and refreshList and
     * onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect the UI is redrawn, blinking starts if the service is
     * paused on this list, and the playlist is reconciled: a non-empty service list matching ours
     * replaces the local instance, otherwise ours is pushed to the service. Pending auto-play then
     * runs, and the indicators are redrawn from the saved modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference; the code below checks it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist srvList = audioService.getPlaylist();

                if (srvList != null && srvList.size() != 0) {
                    // Adopting the service's instance makes index, modes and state one shared
                    // object; the error count is reset and continued playback turned off.
                    if (playlist.matches(srvList)) {
                        playlist = srvList;
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        final PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (myAdapter != null) {
                            myAdapter.setPlaylist(srvList);
                        }
                    }
                }
                else {
                    // A service with no list, or an empty one, receives ours.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit track index wins over autoPlayPending, which plays track 0; both
                // flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The service is switched to the shared cache file and told
     * to merge and delete this activity's older file, and then the reconciliation task starts,
     * with its activity field set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio573956_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio573956.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and any pending download request.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    private void stopBlink() {
        // Acts only once the elapsed-time label has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        // Turns the refresh item into a progress spinner; before the menu exists, the request is
        // stored in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the spinner and any stored request alike.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. When the service plays this
     * list, the bar's max is the duration, a position of -1 shows 0 and "0:00", and while playing
     * progressUpdater is scheduled one second out. Otherwise the controls reset to the no-track
     * state and the list redraws.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the label isn't
                    // cached yet, no status exists or it is the no_track placeholder; playTrack
                    // nulls trackTitleView to force this.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }


                    int total = audioService.getDuration();

                    setTotalTimeText(
                            (total != -1 ?
                                    TimeFormatter.format(total) :
                                    "0:00"));

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this list; the time label
                // follows a user drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager's static slot, then asks it to write that list
        // to the playlist file.
        Intent intent = new Intent("com.galmerio.alviadut.Audio573956.PlaylistManager.action.SAVE", null,
                this, Audio573956_PlaylistManager.class);

        intent.putExtra("com.galmerio.alviadut.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio573956_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current
     * track selected when it is playing the same list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Acts only with both a bound service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist srvList = audioService.getPlaylist();

            if (srvList != null) {
                Playlist.isDebug();

                // When the service holds a different instance than the activity's old list, the
                // new list is attached only if it matches the service's. The service's current
                // track is then located in the new list: by the service's index when it still
                // points at the current item, otherwise by item, then by URI.
                if (!srvList.isSame(playlist)) {
                    if (!srvList.matches(newPlaylist)) {
                        return;
                    }

                    int playlistTrackIndex = srvList.getCurrentIndex();

                    if (playlistTrackIndex == -1 ||
                            !AudioItem.areSame(srvList.getItem(playlistTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistTrackIndex = newPlaylist.indexOf(currentItem);

                            if (playlistTrackIndex == -1) {
                                playlistTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistTrackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(playlistTrackIndex)) {
                        newPlaylist.setCurrentIndex(playlistTrackIndex);
                    }
                }

                // The player state is copied whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies the mode to the local list and the service's list, reshuffling each for SHUFFLE,
     * except that the service list isn't reshuffled when it has the same tracks as the local one.
     * The choice is persisted and the indicator redrawn; a non-empty msg becomes a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist srvList =
                (audioService != null) ?
                        audioService.getPlaylist() :
                        null;

        if (srvList != null) {
            srvList.shuffleMode = shuffle;

            boolean sameList =
                    (playlist != null &&
                            srvList.hasSameTracks(playlist));

            if (shuffle == Playlist.ShuffleMode.SHUFFLE && !sameList) {
                srvList.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, shuffle.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        // Shuffle on gets the active tint over the current drawable; any other mode resets the
        // shuffle drawable and tints it inactive.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            boolean isShuffle = (shuffle == Playlist.ShuffleMode.SHUFFLE);

            if (isShuffle) {
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                switch (shuffle) {
                    case SEQUENTIAL:
                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
        // repeat icon active; the final setColorFilter call sets the tint for all three.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int filterColor;

            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        // Reuses one Toast so rapid toggles replace the visible text instead of queuing several
        // toasts.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        // Applies the mode to the service and the local list, redraws the indicator, persists the
        // choice and shows a non-empty msg.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeat.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void playTrack(int trackIndex) {
        // Selects the track in the local list and, when the adapter yields an item and the service
        // is bound, pushes the list to the service and sends PLAY with the index. trackTitleView
        // is dropped so updatePlaybackUi looks the label up again and shows the new now-playing
        // text. Without a connection, bindService gets the same intent and onServiceConnected
        // redraws.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.galmerio.alviadut.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order mounted storage, a playlist, a valid index, a non-live item and a radio
        // for the ringtone type, toasting the first failure; then SetRingtoneService receives the
        // item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds skip the radio requirement.
        if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra(
                    "com.galmerio.alviadut.SetRingtoneService.AUDIO_ITEM",
                    item);
            intent.putExtra(
                    "com.galmerio.alviadut.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra(
                    "com.galmerio.alviadut.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);

            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(final int ringtoneType) {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        int label_id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(label_id);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 keeps the current controls background; the text color, or -1, still goes to
        // applyThemeColors.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // Colors come from textColor when given, otherwise from the toolbar theme, keeping the old
        // active color if the theme attribute doesn't resolve (id 0). The inactive color is
        // derived from the active one through the same theme. Play, pause, prev, next and the
        // title and time texts get the active color; shuffle and repeat indicators get the
        // inactive one.
        if (textColor == -1) {

            int toolbarThemeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                this.activeColor =
                        ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }

        } else {
            this.activeColor = textColor;
        }

        this.inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        int resId = R.id.play;
        ImageView button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.pause;
        button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.track_title;
        TextView view = findViewById(resId);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        resId = R.id.time_current;
        view = findViewById(resId);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        resId = R.id.prev;
        button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.next;
        button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.indicator_shuffle;
        button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.indicator_repeat;
        button = findViewById(resId);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        resId = R.id.time_total;
        view = findViewById(resId);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    @Override
    public void onStart() {
        // Binds both services, with bindRequested preventing a second audio bind before the first
        // connects, registers the three local receivers and redraws the playback UI from whatever
        // state is known.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galmerio.alviadut.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.galmerio.alviadut.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.Contract.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their fields are null; onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galmerio.alviadut.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galmerio.alviadut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galmerio.alviadut.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galmerio.alviadut.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galmerio.alviadut.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galmerio.alviadut.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galmerio.alviadut.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts, ignoring all of them unless the service plays this
            // list. The STATE_CHANGED name is parsed with valueOf, so it must be a State constant
            // name.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galmerio.alviadut.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galmerio.alviadut.extra.STATE");
                intent.getIntExtra("com.galmerio.alviadut.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing: title from the service, pause shown, blinking stopped and
                    // progress reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: full redraw through updatePlaybackUi, which also reschedules
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: play shown and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped: bar and time reset and the title cleared, unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galmerio.alviadut.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and feeds both the bar and the time label.
                if (seekBar != null) {
                    int pos =
                            intent.getIntExtra(
                                    "com.galmerio.alviadut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.galmerio.alviadut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; text arriving while stopped blanks
                // the title unless it shows no_track. Example: stopped with title "Song" gives "",
                // while stopped with the placeholder keeps the incoming text.
                String text = intent.getStringExtra("com.galmerio.alviadut.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.galmerio.alviadut.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.galmerio.alviadut.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galmerio.alviadut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galmerio.alviadut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playlist manager results. Loaded and expanded lists replace playlist with
            // the saved modes reapplied, are attached to the service and shown; a missing saved
            // file triggers expansion from resources; an expansion error hides the spinner.
            String action = intent.getAction();

            if ("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list: true
                // when the service has no list or one matching it.
                boolean serviceUsesPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap so the new list inherits the persisted choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio573956_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to the file, and afterwards the playback UI is
                    // redrawn.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // Blink the elapsed time while the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild the list from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio573956_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner is hidden whether or not a list arrived.
                hideRefreshAction();

            } else if ("com.galmerio.alviadut.Audio573956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the spinner, and other statuses are ignored; the
                // status must be a LoadStatus constant name.
                String statusName = intent.getStringExtra("com.galmerio.alviadut.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is saving or expanding, cancels
        // reconciliation, unbinds both services, unregisters the receivers and drops cached views,
        // so the next onStart binds and registers from scratch.
        super.onStop();

        if (playlistExpandable &&
                !(Audio573956_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection never arrived, which still needs unbinding.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so progressUpdater stops rescheduling and the next updatePlaybackUi looks the
        // views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the service reference before the base class
        // tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private PlayerPreferenceType playerType =
            PlayerPreferenceType.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();

    @Override
    public void onClick(View view) {
        // Play pushes the local list to the service and sends PLAY with the playlist's current
        // index, or 0 without a playlist. Prev and next go to the service when it plays this list
        // and otherwise only move the local selection and redraw. Shuffle toggles between
        // SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
        int id;

        if (view == null) {
            return;
        }

        if ((id = view.getId()) == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                intent.putExtra(
                        "com.galmerio.alviadut.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.galmerio.alviadut.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.ChangeReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();

            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the group and item ids written by populateTrackMenu. An item id of -1 or an
        // unknown group goes to the base class; every handled group returns true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean trackEvent = false;
        String message;

        switch (groupId) {
            // Sound actions ask for write-settings access first and storage permission after; both
            // paths end in setRingtone.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_RINGTONE, trackIndex);
                    } else {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_ALARM, trackIndex);
                    } else {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            // Share uses the same text builder as the toolbar share, falling back to the station
            // name.
            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNameResolver.getName(this, stationNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // A PLAY intent for the track, carrying playlist id, manager prefix, title and a
            // pending intent that reloads the playlist file, is wrapped in a PendingIntent and
            // handed to the cache service as the auto-play intent. Each PendingIntent gets a fresh
            // request code from NotificationIds, since PendingIntents differing only in extras are
            // treated as the same one.
            case 11: // download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = NotificationIds.nextId();
                        Playlist refList = playlist;
                        String title = audioItem.title;

                        intent = new Intent(
                                "com.galmerio.alviadut.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.galmerio.alviadut.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.galmerio.alviadut.extra.PLAYER_TYPE", 0);

                        if (refList != null) {
                            intent.putExtra("com.galmerio.alviadut.extra.PLAYLIST_ID", refList.id);
                        }

                        intent.putExtra(
                                "com.galmerio.alviadut.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573956_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galmerio.alviadut.extra.TITLE", title);
                        }

                        Intent playlistIntent =
                                Audio573956_PlaylistManager.newLoadIntent(
                                        this,
                                        PLAYLIST_FILENAME);

                        intent.putExtra(
                                "com.galmerio.alviadut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(),
                                        playlistIntent,
                                        0));

                        PendingIntent playPending =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, playPending);
                            } else {
                                intent =
                                        new Intent("com.galmerio.alviadut.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galmerio.alviadut.extra.AUTOPLAY", true);
                                intent.putExtra("com.galmerio.alviadut.extra.AUTOPLAY_INTENT", playPending);

                                startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a DOWNLOAD
                        // intent with auto-play off; otherwise the service is called directly.
                        if (cacheService == null) {
                            intent = new Intent("com.galmerio.alviadut.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galmerio.alviadut.extra.AUTOPLAY", false);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                if (intent != null) {
                    startService(intent);
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries start the track; 15 is the paused current track.
            case 14:
            case 15:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            // Pause and stop act only on the service's current track of this same list.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The current track of this list seeks to 0; in both branches the cache entry's order
            // is reset through setItemOrder, and the list redraws when anything changed.
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemOrder(
                                    playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemOrder(
                                playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the download directly through the cache service, or via a DELETE intent when
            // it isn't bound.
            case 19: // remove download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent =
                                    new Intent("com.galmerio.alviadut.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }

                if (intent != null) {
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG_TRACK_INFO fills the title, or a no-title string, and shows each artist, album,
        // year, stream details and description section only when its text is non-empty.
        // DIALOG_GETTING_TRACK_INFO starts the fetch for pendingItem, or removes the dialog when
        // nothing is pending.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text is laid out; the
                        // offset is trackInfoScrollY, which showTrackInfo resets to 0 for a new
                        // fetch.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;

            if (item != null) {
                // Live streams: a URI that failed last time is shown with empty metadata without
                // downloading; otherwise TrackInfoDownloadTask runs, and a null result records the
                // URI as failing while any result clears the record.
                if (item.type.isLiveStream()) {

                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        this.pendingItem = item;
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                            @Override
                            public final void setResult(Context context, Object result) {
                                if (result == null) {
                                    lastBad7HtmlUri = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                } else {
                                    lastBad7HtmlUri = null;
                                    showTrackInfo(item, (StreamMetadata) result);
                                }
                            }
                        };
                        infoTask = new TrackInfoDownloadTask(callback);

                        infoTask.execute(new String[]{item.uri});
                    }

                } else {
                    // Other items: bundled assets are read through an AssetFileDescriptor and
                    // AssetInfoTask, everything else through MetadataLoadTask; results that aren't
                    // StreamMetadata are shown as empty metadata.
                    this.pendingItem = item;

                    TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                        @Override
                        public final void setResult(Context context, Object result) {
                            showTrackInfo(item, result instanceof StreamMetadata ?
                                    (StreamMetadata) result :
                                    StreamMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(callback);

                        try {
                            String path = item.uri;
                            String folder = playlist.folder;

                            // The asset path is the folder joined to the URI, e.g. folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; with no folder the URI alone is
                            // used.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // progress dialog is swapped for an info dialog without metadata,
                            // posted through handler.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        infoTask = new MetadataLoadTask(callback);
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Refreshes the bar and elapsed time from the service and reschedules itself every 1000 ms
     * while playing; it stops when playback isn't playing, when seekBar is null after onStop, or
     * when the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int pos = audioService.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
