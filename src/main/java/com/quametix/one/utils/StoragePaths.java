/*
 * Holds process-wide storage locations and switches as static fields, all computed once when the
 * class is first loaded. The fixed locations come from the primary external storage directory. The
 * card-based arrays depend on StorageUtils.findMicroSdPath, so loading this class also scans for a
 * removable card. Several arrays pair the primary root with the card location so callers can walk
 * both volumes in turn, and the two path lists are shared mutable state for any code that uses
 * them.
 */
package com.quametix.one.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public final class StoragePaths {

    public static String screenNameKey = "Screen_Name";
    public static boolean debugOverride = false;
    /** When set, no ad is requested or shown. */
    public static boolean adsDisabled = false;
    /** When set, no analytics instance is made and no event is logged. */
    public static boolean analyticsDisabled = false;
    /**
     * Compares two fixed literals, so it is false.
     */
    public static boolean isDebug = "PROD".equals("DEV");

    public static File[] dcimDirs = new File[] {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    };
    public static File[] externalRootDirs = new File[] {
            Environment.getExternalStorageDirectory()
    };
    public static String externalRootPath = Environment.getExternalStorageDirectory().getPath();
    public static String androidDataPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data";
    public static String appHiddenPath = Environment.getExternalStorageDirectory().getPath() + "/.umfexpert";

    public static File[] rootDirs = new File[] {
            Environment.getExternalStorageDirectory()
    };
    public static File[] sdCardDcimDirs = new File[]{
            Environment.getExternalStorageDirectory(),
            new File(StorageUtils.findMicroSdPath().toString()+"/DCIM")
    };
    public static File[] storageRootDirs = new File[] {
            Environment.getExternalStorageDirectory()
    };

    public static File[] downloadDirs = new File[] {
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS)
    };
    public static File[] bluetoothDirs = new File[] {
            new File(Environment.getExternalStorageDirectory() + "/bluetooth")
    };
    public static File[] androidDataDirs = new File[] {
            new File(Environment.getExternalStorageDirectory().toString() + "/Android/data")
    };
    /**
     * The card path from findMicroSdPath, or an empty string when it gives its fixed no-card text.
     */
    public static String sdCardPath =
            (StorageUtils.findMicroSdPath().equalsIgnoreCase("No MicroSD Card"))? "":
                    StorageUtils.findMicroSdPath();


    /**
     * Index 0 is the primary root and index 1 the card root; with no card found, index 1 is built
     * from the empty sdCardPath.
     */
    public static File[] sdCardDirs = new File[] {
       Environment.getExternalStorageDirectory(),
            new File(sdCardPath)
    };
    public static File[] sdCardRootDirs = new File[] {
            Environment.getExternalStorageDirectory(),
            new File(sdCardPath)
    };

    /**
     * These start empty and are filled by other code; being static, their contents last for the
     * life of the process.
     */
    public static ArrayList<String> selectedPaths = new ArrayList<>();
    public static ArrayList<String> otherPaths = new ArrayList<>();


    /**
     * Accepts directories so a walk can descend, plus files whose name ends in lowercase .jpg; the
     * match is case-sensitive, so photo.JPG is rejected.
     */
    static FileFilter jpgOrDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return (pathname.getName().endsWith(".jpg") || pathname.isDirectory());
        }
    };

}
