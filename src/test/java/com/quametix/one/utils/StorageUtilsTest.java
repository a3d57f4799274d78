/*
 * Checks StorageUtils' size formatting and its SD card lookup, with the default locale pinned to
 * US for each test and restored afterwards.
 */
package com.quametix.one.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    private Locale locale;

    @Before
    public void englishDigits() {
        locale = Locale.getDefault();
        // US formatting uses a dot as the decimal separator, which the expected strings rely on.
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    @Test
    public void formatFileSizeStepsBy1024() {
        assertEquals("1023 B", StorageUtils.formatFileSize(1023));
        assertEquals("1 KB", StorageUtils.formatFileSize(1024));
        // Units step by 1024 and trailing zeros are dropped: 1536/1024 = 1.5 KB, 5·2^28/2^30 =
        // 1.25 GB, and 2^61/2^60 = 2 EB.
        assertEquals("1.5 KB", StorageUtils.formatFileSize(1536));
        assertEquals("1 MB", StorageUtils.formatFileSize(1L << 20));
        assertEquals("1.25 GB", StorageUtils.formatFileSize(5L << 28));
        assertEquals("1 TB", StorageUtils.formatFileSize(1L << 40));
        assertEquals("1 PB", StorageUtils.formatFileSize(1L << 50));
        assertEquals("2 EB", StorageUtils.formatFileSize(1L << 61));
    }

    /** The test machine's mount output lists no vold volume, so the SD card path is empty. */
    @Test
    public void sdCardUsageIsZeroWithNoSecondaryVolume() {
        assertEquals("", StorageUtils.getSdCardPath());
        // With an empty card path, the usage percent comes out as 0.
        assertEquals(0, StorageUtils.getSdCardUsagePercent());
    }
}
