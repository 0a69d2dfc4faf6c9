package com.galmerio.alviadut;

final class Audio574971Closure16 implements TrackInfoDownloadTask.AudioLoaderListener {
    final Audio574971 audio;
    final AudioItem item;

    Audio574971Closure16(Audio574971 audio, AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio574971.access$3300(audio, item, metadata);
    }

    // Keeps the returned page only for error codes -3 and -1.
    @Override
    public final void onLoadError(String html, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
