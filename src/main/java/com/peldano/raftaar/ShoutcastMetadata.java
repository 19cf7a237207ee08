/*
 * Holds the comma-separated figures from a stream server's status page and parses them out of the
 * page text. StreamMetadataTask builds one of these for each successful fetch, and the shared
 * empty instance stands for no data.
 */
package com.peldano.raftaar;

/**
 * A Shoutcast server's status, as its /7.html page lists it: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class ShoutcastMetadata {
    /**
     * Its counts are all 0 and its title is empty; the fields are public and mutable, and every
     * caller of empty() shares this one object.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "" rather than null, and parse also sets "" when the title is missing, so
     * getSongTitle never returns null.
     */
    String songTitle = "";

    /**
     * The shared instance that stands for no status.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page's body, with or without its HTML tags. Returns null when it is not such a
     * list.
     */
    static ShoutcastMetadata parse(String html) {
        // Every tag is stripped first, so "<html><body>5,1,9,32,5,128,Song</body></html>" becomes
        // the bare list.
        String body = html.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps commas inside the title: "5,1,9,32,5,128,A, B" gives the seventh
        // field "A, B".
        String[] fields = body.split(",", 7);
        // The six numbers are required and the title is optional; fewer than six fields, such as
        // an empty body, gives null.
        if (fields.length < 6) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
