/*
 * Holds one recording's fields as read; only the name can change afterwards, through setName, and
 * the name is what RecordAdapter shows and filters on.
 */
package com.mirevex.app.adapter;

/**
 * One recording in the Records folder, as Downloads reads it from the folder's info.txt.
 * thumb is the path of the folder's thumb.jpg, which may not exist.
 */
public class Record {

    private final String recordNo;
    /**
     * Not final, unlike the other fields, so a rename can update the record the list already
     * holds.
     */
    private String name;
    private final String description;
    private final String date;
    private final String thumb;
    private final String playlistFile;

    public Record(String recordNo, String name, String description, String date, String thumb, String playlistFile) {
        this.recordNo = recordNo;
        this.name = name;
        this.description = description;
        this.date = date;
        this.thumb = thumb;
        this.playlistFile = playlistFile;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    /**
     * RecordAdapter checks that this file exists before decoding it.
     */
    public String getThumb() {
        return thumb;
    }

    public String getPlaylistFile() {
        return playlistFile;
    }
}
