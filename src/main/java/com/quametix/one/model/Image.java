package com.quametix.one.model;

/**
 * One image of the image picker: its path and whether the user has selected it.
 */
public class Image {
    public String path;
    public boolean isSelected;
}
