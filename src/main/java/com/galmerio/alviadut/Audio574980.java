/*
 * Gives Audio574971 this screen's title and track resource arrays, plus
 * Audio574980_PlaylistManager's action prefix and class. It then answers the base class's hooks.
 * The current playlist and the loading and saving checks go to that manager's static methods. Each
 * listener or runnable factory returns a new callback object bound to this activity and, where one
 * is given, to the item.
 */
package com.galmerio.alviadut;

// The third playlist screen: Audio574971's list, playback and track info with its own
// playlist, manager and callbacks.
public class Audio574980 extends Audio574971 {

    public Audio574980() {
        super(R.string.Audio574980_activity_title, R.array.Audio574980_track_files, R.array.Audio574980_track_titles,
                R.array.Audio574980_track_descriptions, R.array.Audio574980_track_types,
                Audio574980_PlaylistManager.getActionPrefix(), Audio574980_PlaylistManager.class);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Asked of the manager on each call, not kept in this activity.
        return Audio574980_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio574980_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio574980_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio574980_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    TrackInfoDownloadTask.AudioLoaderListener newStreamInfoListener(AudioItem item) {
        return new AudioLoadListener(this, item);
    }

    @Override
    ItemInfoListener newItemInfoListener(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable newShowWithoutStats(AudioItem item) {
        return new AudioInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new AudioToastRunnable(this);
    }
}
