/*
 * Bundles a track's artist, album and year as public strings set by its constructor.
 */
package com.galmerio.alviadut;

// A track's tags.
public class ItemInfo {
    public String artist;
    public String album;
    public String year;

    public ItemInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
