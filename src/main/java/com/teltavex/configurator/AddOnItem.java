/*
 * Holds one build record read from a Firebase DataSnapshot. read copies ten child values into
 * fields, converting approved and downloads to int and rating and size to float, and the getters
 * return those fields unchanged. Before read runs, every getter returns null or 0.
 */
package com.teltavex.configurator;

import com.google.firebase.database.DataSnapshot;

/**
 * One build of the database's "builds" children.
 */
public class AddOnItem {

    /**
     * Every field is set only by read; the class has no setters.
     */
    private String image;
    private int approved;
    private float rating;
    private float size;
    private String author;
    private String id;
    private String updated;
    private int downloads;
    private String url;
    private String name;

    /** Reads the build from its "builds" child. */
    void read(DataSnapshot shot) {
        // Each child is turned into text with toString before it is parsed, so a stored number 4.5
        // and the text "4.5" both give 4.5f. A missing child, whose getValue is null, or a
        // non-numeric value throws out of read, and the fields assigned before it keep their new
        // values.
        image = shot.child("image").getValue().toString();
        approved = Integer.parseInt(shot.child("approved").getValue().toString());
        rating = Float.parseFloat(shot.child("rating").getValue().toString());
        size = Float.parseFloat(shot.child("size").getValue().toString());
        author = shot.child("author").getValue().toString();
        id = shot.child("id").getValue().toString();
        updated = shot.child("updated").getValue().toString();
        downloads = Integer.parseInt(shot.child("downloads").getValue().toString());
        url = shot.child("url").getValue().toString();
        name = shot.child("name").getValue().toString();
    }

    public String getImage() {
        return image;
    }

    public int getApproved() {
        return approved;
    }

    public float getRating() {
        return rating;
    }

    public float getSize() {
        return size;
    }

    public String getAuthor() {
        return author;
    }

    public String getId() {
        return id;
    }

    public String getUpdated() {
        return updated;
    }

    public int getDownloads() {
        return downloads;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
