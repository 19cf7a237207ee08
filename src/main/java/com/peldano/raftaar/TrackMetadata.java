/*
 * A plain holder for four text tags; year is kept as text, as read, rather than as a number.
 */
package com.peldano.raftaar;

/**
 * Tags read from a track's audio. A tag that the file lacks is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
