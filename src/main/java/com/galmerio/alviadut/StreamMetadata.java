/*
 * Turns a comma-separated status page into typed counters and a title. parse builds a new object
 * each time, while empty() returns one shared default with zero counters and an empty title.
 */
package com.galmerio.alviadut;

// A SHOUTcast server's 7.html line: current listeners, status, peak, max, unique listeners,
// bitrate, song title.
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    // Parses the page's body; null when it is not such a line.
    static StreamMetadata parse(String html) {
        // Tags are stripped first. The limit of 7 keeps commas inside the title, so
        // "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
