/*
 * Serializable record filled in one of two ways. The first sets a type, a package name, a label, a
 * size and a selection flag. The second pairs a file with an AppItem and marks it selected. The
 * package-private counters and flags start at zero or false.
 */
package com.quametix.one.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class CacheJob implements Serializable {
    public int type;
    public String packageName;
    public String label;
    public long size;
    long totalBytes = 0;
    boolean scanning = false;
    boolean cancelled = false;
    public boolean selected;
    public File file;
    public long timestamp;
    public int count;
    public AppItem item;
    public ArrayList<String> paths;
    public List<AppItem> items;

    public CacheJob() {
    }

    public CacheJob(int type, String packageName, String label, long size, boolean selected) {
        this.type = type;
        this.packageName = packageName;
        this.label = label;
        this.size = size;
        this.selected = selected;
    }

    public CacheJob(File file, AppItem item) {
        this.file = file;
        this.item = item;
        selected = true;
    }
}
