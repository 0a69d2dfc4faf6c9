/*
 * Runs one MediaPlayer at a time over the tracks of a single held playlist, driven by start
 * intents for play, pause, stop, previous and next and by the player's prepared, completion and
 * error callbacks. Each change of state, title, position or error goes out as a local broadcast. A
 * play request naming a playlist the service does not hold is sent to that playlist's manager
 * through a PendingIntent; the static notify methods post the manager's answer to the main thread,
 * where pendingPlaylistId decides whether it is still wanted. play() releases the old player
 * before building a new one, and onPrepared and onCompletion ignore any player but the current
 * one.
 */
package com.galmerio.alviadut;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the current playlist's tracks with MediaPlayer and tells the screens through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, so duration, position and seeking wait for onPrepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Callers build start intents with these actions through the getters below; onStartCommand
     * ignores any other action.
     */
    private static final String ACTION_PLAY = "com.galmerio.alviadut.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galmerio.alviadut.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galmerio.alviadut.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galmerio.alviadut.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galmerio.alviadut.audio.action.NEXT";

    /**
     * Keys read from PLAY intents; EXTRA_PLAYER_TYPE is instead written on every STATE_CHANGED
     * broadcast, always with the value 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.galmerio.alviadut.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.galmerio.alviadut.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.galmerio.alviadut.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.galmerio.alviadut.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galmerio.alviadut.extra.PLAYLIST_LOAD_INTENT";

    /**
     * A broadcast's action is BROADCAST_PREFIX plus a name such as STATE_CHANGED, and its extras
     * are EXTRA_PREFIX plus a name, e.g. com.galmerio.alviadut.extra.STATE.
     */
    private static final String BROADCAST_PREFIX = "com.galmerio.alviadut.broadcast.";
    private static final String EXTRA_PREFIX = "com.galmerio.alviadut.extra.";

    // The running service, for the playlist managers' notifications.
    private static volatile AudioService instance;

    /**
     * Raised by every onError call; once it reaches the playlist's size onError stops instead of
     * moving on, so with three tracks the third error stops playback.
     */
    public int errorCount;

    /**
     * onError skips to the next track only while this is true; a completed track sets it, and so
     * can setContinuePlayback.
     */
    private boolean continuePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    private AudioItem currentItem;
    /**
     * The playlist id asked for by a PLAY intent and its track index, kept until the manager
     * answers; a null id means no request is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * The notify methods may be called off the main thread; posting through this handler moves
     * their reads and writes of pendingPlaylistId and playlist onto the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // A playlist manager loaded this playlist: play it if the service waits for it.
    static void notifyPlaylistLoaded(final Playlist loaded) {
        // Reading the volatile field once makes the null check and the posted runnable use the
        // same service.
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because a later PLAY, an expansion notice or a
                    // cancelled send may have replaced or cleared the wait between posting and
                    // running.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // setCurrentIndex ignores an out-of-range index and keeps the loaded one;
                        // only a resulting -1 makes next(MANUAL) pick the first track in play
                        // order.
                        loaded.setCurrentIndex(service.pendingTrackIndex);
                        if (loaded.getCurrentIndex() == -1) {
                            loaded.next(Playlist.ChangeReason.MANUAL);
                        }
                        service.play();
                    }
                }
            });
        }
    }

    // This playlist's tracks were replaced by its expanded tracks: a track index waiting for it no longer applies.
    static void notifyPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null && expanded.id != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // With the wait cleared, a later loaded answer for the same id is ignored by
                    // notifyPlaylistLoaded.
                    if (expanded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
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

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /**
     * Without a playlist this reports OFF, and setRepeatMode has nowhere to keep a new mode, so it
     * is dropped.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Both getters answer -1 while preparing, stopped or without a player.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Broadcasts the requested position, not the one the player lands on; while not prepared
     * nothing is sought or sent.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so notify calls made while no service exists do
        // nothing.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch to the return.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A different playlist id goes to its manager; with no id, or the held playlist's id,
            // the held playlist plays; with neither a held playlist nor an id nothing happens.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylist(playlistId, index, intent);
            } else if (playlist != null) {
                // Resumes only the paused track itself, not another playlist's track at that index.
                if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))
                        && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
                    // Resumes in place, without a new player, so the position is kept.
                    player.start();
                    setState(State.Playing);
                } else {
                    // Index -1 clears the current track, so next(MANUAL) restarts from the first
                    // track in play order; an out-of-range index is ignored and the current track
                    // restarts.
                    playlist.setCurrentIndex(index);
                    if (playlist.getCurrentIndex() == -1) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                    }
                    play();
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored, so that track still starts once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and next() answer false at an end without ALL_TRACKS repeat; the current
            // track then keeps playing.
            if (playlist != null && playlist.previous()) {
                play();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                play();
            }
        }

        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    // Asks the playlist's manager for the playlist; it answers through notifyPlaylistLoaded.
    private void loadPlaylist(String playlistId, int index, Intent intent) {
        // Without a load intent the request is dropped and any earlier wait stays as it was.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }

        // Stored before send() so an answer arriving at any moment afterwards finds them.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }

        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never answer, so the wait ends; the title set above stays.
            pendingPlaylistId = null;
        }
    }

    private void play() {
        // Released first so neither the stop below nor the new player leaves the old one sounding.
        releasePlayer();

        // An empty playlist, or one with no current track, ends in Stopped.
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stop();
            return;
        }

        // An empty or null title shows the track's URI instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : currentItem.uri);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // An asset track is read from the playlist's folder, e.g. folder music and URI
                // a.mp3 give music/a.mp3; the descriptor is closed as soon as setDataSource
                // returns.
                String path = playlist.folder != null && playlist.folder.length() > 0 ?
                        playlist.folder + "/" + currentItem.uri : currentItem.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A track downloaded into the screens' cache index plays from its file.
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                // Plays the cached file only when the index registered as audio_cache.dat marks
                // the URI downloaded; otherwise it streams from the URI.
                player.setDataSource(cache != null && cache.isDownloaded(currentItem.uri) ?
                        cache.getPath(currentItem.uri) : currentItem.uri);
            }
            // Playback starts later in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same route as a player error, so it is counted and may
            // skip to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        // currentItem and nowPlayingText are kept, so screens still show the last track.
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player already released by play() or stop() is ignored.
        if (mp == player) {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // From now on an unplayable track is skipped instead of stopping playback.
        continuePlayback = true;
        // Under ONE_TRACK repeat next(COMPLETED) stays on the same track, so it plays again; at
        // the end without ALL_TRACKS repeat it answers false and playback stops.
        if (playlist != null && playlist.next(Playlist.ChangeReason.COMPLETED)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;

        // The && chain calls next() only when every earlier test holds, so the index moves only
        // when playback goes on.
        boolean moveOn = continuePlayback && playlist != null && errorCount < playlist.size()
                && playlist.next(Playlist.ChangeReason.COMPLETED);
        // Stopped first, so that the error message stays on the screen's track title.
        if (!moveOn) {
            stop();
        }

        // Sent before play() so nowPlayingText still holds the failed track's title.
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);

        if (moveOn) {
            play();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Mirrored onto the held playlist; a playlist replaced later keeps the last state it was
     * given.
     */
    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }

        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every category on an intent must appear in a receiver's filter, so receivers of these
     * broadcasts need CATEGORY_DEFAULT in theirs.
     */
    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
