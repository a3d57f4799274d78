/*
 * Exercises CacheRemover's folder browsing and its file operations on Robolectric's external
 * storage. Browsing keeps a current directory: getNextDir moves into a folder and getPreviousDir
 * moves back out. Each listing follows the hiddenFiles and sortType fields. The static createDir
 * and renameTarget and the instance method deleteFile return 0 on success and -1 on failure. Other
 * tests reuse the file helper to make files of a given size and modification time.
 */
package com.quametix.one.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quametix.one.fileops.CacheRemover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheRemoverTest {

    /**
     * Creates any missing parent folders, writes the given number of zero bytes, sets the
     * modification time and returns the file.
     */
    static File file(File dir, String name, int bytes, long modified) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsFolderHonouringHiddenFilesAndEachSortOrder() throws IOException {
        File root = new File(Environment.getExternalStorageDirectory(), "list");
        // Sizes 30, 10, 20, 5 and times of 1, 3, 2, 4 million ms are all distinct, so each sort
        // type yields one fixed order.
        file(root, "b.txt", 30, 1_000_000L);
        file(root, "a.zip", 10, 3_000_000L);
        file(root, "C.apk", 20, 2_000_000L);
        file(root, ".hidden", 5, 4_000_000L);
        CacheRemover model = new CacheRemover();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), model.getCurrentDir());

        // The default order is by name ignoring case, so C.apk follows b.txt, and the hidden file
        // is left out. An absolute path with true makes that folder the current directory.
        assertEquals(Arrays.asList("a.zip", "b.txt", "C.apk"), model.getNextDir(root.getPath(), true));
        assertEquals(root.getPath(), model.getCurrentDir());
        model.hiddenFiles = true;
        assertEquals(Arrays.asList(".hidden", "a.zip", "b.txt", "C.apk"), model.getNextDir(root.getPath(), true));
        model.hiddenFiles = false;
        model.sortType = 1;
        // Type 1 reverses the name order. Types 2 and 3 give a.zip, C.apk, b.txt and its reverse,
        // which fits both 10, 20, 30 bytes and 3, 2, 1 million ms.
        assertEquals(Arrays.asList("C.apk", "b.txt", "a.zip"), model.getNextDir(root.getPath(), true));
        model.sortType = 2;
        assertEquals(Arrays.asList("a.zip", "C.apk", "b.txt"), model.getNextDir(root.getPath(), true));
        model.sortType = 3;
        assertEquals(Arrays.asList("b.txt", "C.apk", "a.zip"), model.getNextDir(root.getPath(), true));

        model.sortType = 0;
        model.getPreviousDir();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), model.getCurrentDir());
        // After stepping back to the storage root, the relative name with false resolves against
        // the current directory.
        assertEquals(Arrays.asList("a.zip", "b.txt", "C.apk"), model.getNextDir("list", false));
    }

    @Test
    public void createRenameAndDeleteReportZeroOnSuccessOnly() throws IOException {
        File root = new File(Environment.getExternalStorageDirectory(), "ops");
        root.mkdirs();
        // Ends in a slash because the calls below append names straight to this string.
        String parent = root.getPath() + "/";

        assertEquals(0, CacheRemover.createDir(parent, "new"));
        assertTrue(new File(root, "new").isDirectory());
        // Both fail: the folder already exists, or its parent does not.
        assertEquals(-1, CacheRemover.createDir(parent, "new"));
        assertEquals(-1, CacheRemover.createDir(parent + "missing/", "new"));

        file(root, "taken", 1, 1000L);
        assertEquals(0, CacheRemover.renameTarget(parent + "new", "renamed"));
        assertTrue(new File(root, "renamed").isDirectory());
        // Renaming onto a name already taken, or renaming a path that does not exist, returns -1.
        assertEquals(-1, CacheRemover.renameTarget(parent + "renamed", "taken"));
        assertEquals(-1, CacheRemover.renameTarget(parent + "gone", "other"));

        file(new File(root, "renamed/sub"), "deep.txt", 3, 1000L);
        CacheRemover model = new CacheRemover();
        // Removes a folder with nested content in one call.
        assertEquals(0, model.deleteFile(parent + "renamed"));
        assertFalse(new File(root, "renamed").exists());
        assertEquals(0, model.deleteFile(parent + "taken"));
        // The file is already gone, so the second delete fails.
        assertEquals(-1, model.deleteFile(parent + "taken"));
    }
}
