package com.quametix.one.fileops;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The explorer's file model (current folder, listing, create, rename) and every screen's delete.
 * Methods that return an int give 0 on success and -1 on failure.
 */
public class CacheRemover {
    /** Sort orders, in the order of R.array.filters / pref_sort_list_titles (0 is by name). */
    private static final int SORT_TYPE = 1;
    private static final int SORT_SIZE = 2;
    private static final int SORT_DATE = 3;

    /** List dot-files or not. */
    public boolean hiddenFiles;
    /** Index into R.array.filters. */
    public int sortType;

    private String currentDir;

    public CacheRemover() {
        currentDir = Environment.getExternalStorageDirectory().getPath();
    }

    public String getCurrentDir() {
        return currentDir;
    }

    /**
     * Makes the folder current and returns the names of its entries, sorted by sortType.
     * A path that is not a full path is taken as a name inside the current folder.
     */
    public ArrayList<String> getNextDir(String path, boolean fullPath) {
        currentDir = fullPath ? path : currentDir + "/" + path;
        return listCurrent();
    }

    /** Goes up one level (not above "/") and returns that folder's listing. */
    public ArrayList<String> getPreviousDir() {
        String parent = new File(currentDir).getParent();
        if (parent != null) {
            currentDir = parent;
        }
        return listCurrent();
    }

    private ArrayList<String> listCurrent() {
        ArrayList<File> files = new ArrayList<>();
        File[] children = new File(currentDir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (hiddenFiles || !child.getName().startsWith(".")) {
                    files.add(child);
                }
            }
        }
        Collections.sort(files, comparator(sortType));
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    private static Comparator<File> comparator(final int sortType) {
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int result = 0;
                switch (sortType) {
                    case SORT_TYPE:
                        result = extension(a).compareTo(extension(b));
                        break;
                    case SORT_SIZE:
                        result = Long.compare(a.length(), b.length());
                        break;
                    case SORT_DATE:
                        result = Long.compare(a.lastModified(), b.lastModified());
                        break;
                }
                return result != 0 ? result : a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return file.isDirectory() || dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Creates the folder name in parentWithSlash (a folder path ending in "/"). */
    public static int createDir(String parentWithSlash, String name) {
        return new File(parentWithSlash + name).mkdir() ? 0 : -1;
    }

    /** Renames the file or folder at fullPath to newName in the same folder. */
    public static int renameTarget(String fullPath, String newName) {
        File source = new File(fullPath);
        File target = new File(source.getParentFile(), newName);
        if (!source.exists() || target.exists()) {
            return -1;
        }
        return source.renameTo(target) ? 0 : -1;
    }

    /** Deletes a file, or a folder with all its contents. */
    public int deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (deleteFile(child.getPath()) != 0) {
                    return -1;
                }
            }
        }
        return file.delete() ? 0 : -1;
    }
}
