package app.core;

/**
 * One playable item: what the page names, where it streams from and where its cached copy lives.
 */
public class Track {
    public String id;
    public String url;
    public String fileName;
    public String title;
    public boolean downloaded;
    public boolean favorite;
    public String artist;
    public String album;
}
