package com.galmerio.alviadut;

final class Audio574971Closure18 implements Runnable {
    final Audio574971 audio;
    final AudioItem item;

    Audio574971Closure18(Audio574971 audio, AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio574971.access$5300(audio);
        Audio574971.access$5500(audio);
        audio.trackInfoTitle      = item.title;
        audio.trackInfoArtist     = "";
        audio.trackInfoAlbum      = "";
        audio.trackInfoYear       = "";
        audio.trackInfoShoutcast  = "";
        audio.trackInfoDescription = item.description;
        Audio574971.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
