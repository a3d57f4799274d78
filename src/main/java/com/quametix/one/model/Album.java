package com.quametix.one.model;

/**
 * One album of the album picker: its name and the path of its cover image.
 */
public class Album {
    public String name;
    public String value;
}
