/*
 * Collects CacheFile entries under a package name and label, with a total size and a selection
 * flag. The files list starts empty.
 */
package com.quametix.one.model;

import java.util.ArrayList;
import java.util.HashMap;

/** 缓存内容总结 */
public final class CacheSummary {
    public String packageName;
    public String label;
    public long totalSize;
    public boolean selected;
    public HashMap<Integer, String> titles;

    public ArrayList<CacheFile> files;

    public CacheSummary() {
        this.files = new ArrayList<CacheFile>();
    }
}
