package com.galmerio.alviadut;

final class Audio574971Closure17 implements ItemInfoListener {
    final Audio574971 audio;
    final AudioItem item;

    Audio574971Closure17(Audio574971 audio, AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onInfoLoaded(ItemInfo info) {
        audio.removeDialog(3);
        Audio574971.access$5300(audio);
        audio.trackInfoTitle = item.title;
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
        Audio574971.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio574971.access$5500(audio);
        audio.showDialog(2);
    }
}
