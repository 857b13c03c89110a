/*
 * Plain pair of the info line and the location, both fixed after construction since there are no
 * setters.
 */
package com.mirevex.app.model;

/**
 * One playlist entry: its #EXTINF line and the segment's location (a URL or a file name).
 */
public class MediaSegment {
    private String info;
    private String location;

    public MediaSegment(String info, String location) {
        this.info = info;
        this.location = location;
    }

    public String getInfo() {
        return info;
    }

    public String getLocation() {
        return location;
    }
}
