/*
 * Immutable value built from one server row; only the id and the name are read back, and the
 * adapter shows the name and keeps the id in a hidden field.
 */
package com.mirevex.app.adapter;

/**
 * One row of the category list ("X" in the media server's answer), columns A to D:
 * number, name, logo URL and the number of media in it.
 */
public class Category {

    private final String id;
    private final String name;
    private final String logo;
    private final String mediaCount;

    public Category(String id, String name, String logo, String mediaCount) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.mediaCount = mediaCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
