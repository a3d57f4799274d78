/*
 * Holds a file and its byte length, read once when constructed.
 */
package com.quametix.one.model;

import java.io.File;

/** 抽象出缓存文件的实体类 */
public final class CacheFile {
    public String name;
    public long size;
    public File file;

    public CacheFile(File file) {
        this.file = file;
        this.size = file.length();
    }
}
