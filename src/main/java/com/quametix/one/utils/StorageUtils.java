/*
 * Gathers storage, memory and device facts for display and turns raw sizes into readable text.
 * Capacity figures come from StatFs on the data directory or on a card path. The card path is
 * found either by parsing the output of the mount command (getSdCardPath) or by probing well-known
 * directory names and then the StorageVolumes list (findMicroSdPath). These two finders work
 * independently and signal no card differently: one gives an empty string, the other a fixed
 * no-card text. The formatting helpers divide by powers of 1024, and createBrandIcon draws a
 * letter from the build brand onto a drawable resource.
 */
package com.quametix.one.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.quametix.one.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageUtils {
    static String errorLabel = "ERROR";
    private static boolean initialized = false;
    /**
     * One shared formatter, used by formatTime, giving a 24-hour clock such as 14:05.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Reports the total size of the second external files directory, which on devices with a
     * removable volume belongs to that volume; with only one entry it returns 0.
     */
    public static Long getExternalStorageTotalSize(Context context) {
        context.getFilesDir();
        File[] volumes = ContextCompat.getExternalFilesDirs(context, null);
        if (volumes.length > 1) {
            return volumes[1].getTotalSpace();
        }
        else {
            return 0L;
        }
    }
    /**
     * Takes the last path seen while iterating the mount-derived set. With several paths, which
     * one wins follows HashSet iteration order, and with none the result is an empty string.
     */
    public static String getSdCardPath() {
        String path = "";
        HashSet<String> devMountsList = getMountedStoragePaths();
        for(String line: devMountsList)
            path = line;
        return path;
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros, so 1.50 prints as 1.5 and 2.0 as 2.
     */
    private static String formatDecimal(double value) {
        final DecimalFormat uptoTwoDecimalPlaces = new DecimalFormat("#.##");
        return uptoTwoDecimalPlaces.format(value);
    }
    /**
     * Picks the unit from binary thresholds: 1536 bytes falls in the kilobyte band, and 1536 /
     * 1024.0 = 1.5 gives 1.5 KB. A negative value takes the first branch and prints in bytes.
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            // Bytes!
            return formatDecimal(bytes) + " B";
        } else if (bytes >= 1024 && bytes < 1048576) {
            // Kilobytes
            return formatDecimal(bytes / 1024.0) + " KB";
        } else if (bytes >= 1048576 && bytes < 1073741824) {
            // Megabytes
            return formatDecimal(bytes / (1024.0 * 1024)) + " MB";
        } else if (bytes >= 1073741824 && bytes < 1099511627776L) {
            // Gigabytes
            return formatDecimal(bytes / (1024.0 * 1024 * 1024)) + " GB";
        }else if (bytes >= 1099511627776L && bytes < 1125899906842624L) {
            return formatDecimal(bytes / (1024.0 * 1024 * 1024 * 1024)) + " TB";
        }else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L) {
            return formatDecimal(bytes / (1024.0 * 1024 * 1024 * 1024 *1024)) + " PB";
        }else if (bytes >= 1152921504606846976L) {
            return formatDecimal(bytes / (1024.0 * 1024 * 1024 * 1024 *1024 * 1024)) + " EB";
        }
        return "???";
    }
    /**
     * Uppercases the first letter of each whitespace-separated word and leaves other characters
     * alone. A non-letter at the start of a word keeps the flag set, so 3d phone becomes 3D Phone.
     */
    private static String capitalizeWords(String input) {
        if (TextUtils.isEmpty(input)) return input;
        char[] chars = input.toCharArray();
        String result = "";
        boolean uppercase = true;
        for (char c : chars) {
            if (uppercase && Character.isLetter(c)) {
                result += Character.toUpperCase(c);
                uppercase = false;
            } else {
                if (Character.isWhitespace(c)) uppercase = true;
                result += c;
            }
        }
        return result;
    }
    /**
     * Gives the used share of the data partition as a whole percent, truncated rather than
     * rounded: 40 GB used of 64 GB gives 62.5, returned as 62.
     */
    public static int getInternalStorageUsagePercent() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long bytesUsed = totalBlocks * blockSize - availableBlocks * blockSize;
        File root = Environment.getDataDirectory();
        StatFs statFs = new StatFs(root.getPath());
        long deviceTotalMemory = statFs.getBlockCount() * (long) statFs.getBlockSize();
        return (int) ((100.0 * bytesUsed / deviceTotalMemory));

    }
    /**
     * Uses the model as the source when it already starts with the manufacturer name, otherwise
     * the manufacturer, and keeps only its first character. An empty build string would make
     * charAt throw.
     */
    public static BitmapDrawable createBrandIcon(Context context) {
        String logoletter;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            logoletter = StorageUtils.capitalizeWords(model);
        } else {
            logoletter = StorageUtils.capitalizeWords(manufacturer);
        }
        logoletter = Character.toString(logoletter.charAt(0));
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                R.drawable.dp);

        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        // Draws straight onto the mutable copy, so the returned drawable carries the letter.
        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
        // text size in pixels
        paint.setTextSize((int) (60 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        // draw text to the Canvas center
        Rect bounds = new Rect();
        // Measures the letter's tight bounds so it can be centred. On a 200 by 200 bitmap with
        // bounds 40 wide and 44 high, x = 80 and the baseline y = 122.
        paint.getTextBounds(logoletter, 0, logoletter.length(), bounds);
        int x = 0;
        int y = 0;

        x = (bitmap.getWidth() - bounds.width())/2;
        y = (bitmap.getHeight() + bounds.height())/2;

        canvas.drawText(logoletter, x, y,paint);

        return new BitmapDrawable(context.getResources(),
                bitmap);


    }

    /**
     * Finds the power of 1024 by taking log base 1024 and truncating: 1536 gives about 1.06, so
     * group 1 and 1.5 KB. Grouping separators appear for values from a thousand up within a unit,
     * such as 1,000 KB. Zero and negative sizes give a plain 0.
     */
    public static String formatSizeWithUnit(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * Uses the mount-derived card path. It calls the long StatFs getters where the release has
     * them, and on older releases casts to long before multiplying so large cards do not overflow
     * int. The result is used over total times 100: 8 GB used of 32 GB gives 25.
     */
    public static int getSdCardUsagePercent() {
        long bytesAvailable = 0;
        long bytesTotal = 0;
        String sdCard = getSdCardPath();
        // With no secondary volume mounted the path is empty, and StatFs would throw on it.
        if (sdCard.isEmpty()) return 0;
        File file = new File(sdCard);
        StatFs fs = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
            bytesTotal = fs.getBlockCountLong() * fs.getBlockSizeLong();
        } else {
            bytesAvailable = (long)fs.getBlockSize() * (long)fs.getAvailableBlocks();
            bytesTotal = (long)fs.getBlockCount() * (long)fs.getBlockSize();
        }
        long bytesUsed = bytesTotal - bytesAvailable;

        return (int) (100L * bytesUsed / bytesTotal);
    }
    /**
     * Same scaling as formatSizeWithUnit but returns only the number, for pairing with getSizeUnit
     * on the same size.
     */
    public static String formatSizeNumber(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups));
    }

    public static String getInternalStorageTotalText() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSizeWithUnit(totalBlocks * blockSize);
    }
    /**
     * Returns the unit formatSizeWithUnit would choose, except that zero and negative sizes map to
     * MB.
     */
    public static String getSizeUnit(long size){
        if(size <= 0) return "MB";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return units[digitGroups];

    }
    /**
     * Total bytes of the data partition, computed as block count times block size in longs.
     */
    public static Long getInternalStorageTotal(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;

    }
    /**
     * Interprets the epoch milliseconds in the device's default time zone.
     */
    public static String formatTime(long time) {
        final Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(time);
        return timeFormat.format(dateTime.getTime()).toUpperCase();
    }
    /**
     * An empty card path makes StatFs reject the argument; that exception is caught here and
     * reported as 0.
     */
    public static Long getSdCardTotal() {
        try{
            File file = new File(getSdCardPath());
            StatFs fs = new StatFs(file.getPath());
            long blockSize = fs.getBlockSize();
            long totalBlocks = fs.getBlockCount();
            return totalBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    public static String  getInternalStorageUsedText() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long bytesUsed = totalBlocks * blockSize - availableBlocks * blockSize;
        return formatSizeWithUnit(bytesUsed);

    }
    /**
     * Read-only mounts count as mounted, so a true result does not promise write access.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Probes each candidate name under /mnt, /storage and /storage/emulated in that order and
     * takes the first writable directory. Failing that, it takes the first StorageVolumes entry
     * whose display name contains SD card. The fixed text No MicroSD Card means no result, and
     * isSdCardAvailable and StoragePaths compare against it.
     */
    public static String findMicroSdPath() {
        // Common SD card directory names
        List<String> SD_CARD_PATH = Arrays.asList("MicroSD", "external_SD", "sdcard1", "ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard");
        String sSDpath = null;

        for (String path : SD_CARD_PATH) {
            File file = new File("/mnt/", path);
            if (file.isDirectory() && file.canWrite()) {
                sSDpath = file.getAbsolutePath();
                break;
            }
            file = new File("/storage/", path);
            if (file.isDirectory() && file.canWrite()) {
                sSDpath = file.getAbsolutePath();
                break;
            }
            file = new File("/storage/emulated", path);
            if (file.isDirectory() && file.canWrite()) {
                sSDpath = file.getAbsolutePath();
                Logger.log("path",sSDpath);
                break;
            }
        }
        // if path is still not found
        if (sSDpath == null) {
            Logger.log("StorageInfo","sSDpath == null");
            for(StorageVolumes.Volume volume:StorageVolumes.getAll()) {
                Logger.log("StorageInfo",volume.getDisplayName() + " Path:"+volume.path);
                if(volume.getDisplayName().contains("SD card")) {
                    sSDpath = volume.path;
                    Logger.log("StorageInfo","sSDpath:"+volume.path);
                    break;
                } else {
                    Logger.log("StorageInfo","sSDpath:"+null);
                    sSDpath = null;
                }
            }

        }
        if (sSDpath == null) {
            sSDpath="No MicroSD Card";
            return sSDpath;

        } else {
            return sSDpath;
        }

    }
    /**
     * Runs the full probe on every call, so the answer follows cards being inserted or removed.
     */
    public static boolean isSdCardAvailable(){
        return !(findMicroSdPath().equalsIgnoreCase("No MicroSD Card"));
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModel;
        if (model.startsWith(model)) {
            deviceModel = StorageUtils.capitalizeWords(model);
        } else {
            deviceModel = model;
        }
        return deviceModel;
    }

    /**
     * Reads only the first line of /proc/meminfo, keeps its last run of digits as a kilobyte
     * count, and picks the largest unit whose value exceeds 1: 3800000 kB gives 3.62 GB. An
     * IOException leaves the result as an empty string.
     */
    public static String getTotalMemory() {
        RandomAccessFile reader = null;
        String load;
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam;
        double mbRam ;
        double gbRam;
        double tbRam;
        String lastValue = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Loops to the last match, so a line with several numbers yields its final one.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totRam = Double.parseDouble(value);
            mbRam = totRam / 1024;
            gbRam = totRam / (1024.0 * 1024.0);
            tbRam = totRam / (1024.0 * 1024.0 * 1024.0);

            if (tbRam > 1) {
                lastValue = twoDecimalForm.format(tbRam) + " TB";
            } else if (gbRam > 1) {
                lastValue = twoDecimalForm.format(gbRam) + " GB";
            } else if (mbRam > 1) {
                lastValue = twoDecimalForm.format(mbRam) + " MB";
            } else {
                lastValue = twoDecimalForm.format(totRam) + " KB";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }


        return lastValue;
    }

    /**
     * Runs the mount command and reads all of its output before waiting for it to exit. It keeps
     * lines that lack asec and mention vold, a listed file system and rw. From those it takes each
     * token starting with / that has no vold in it, drops /media_rw and turns mnt into storage, so
     * /mnt/media_rw/sdcard1 becomes /storage/sdcard1. If the command fails, whatever output was
     * read is parsed, possibly none.
     */
    private static HashSet<String> getMountedStoragePaths()
    {
        HashSet<String> devMountsList = new HashSet<String>();
        String mountOutput = "";
        try
        {
            ProcessBuilder prc = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process p = prc.start();
            InputStream in = p.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) != -1){
                mountOutput += new String(buffer, 0, count);
            }
            in.close();
            // Waited for only once its output is read in full, so a full pipe cannot stall it.
            p.waitFor();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        String [] lineArr = mountOutput.split("\n");
        for (String line : lineArr)
        {
            if(!line.toLowerCase(Locale.US).contains("asec"))
            {
                if(line.matches(
                        "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
                {
                    String [] pathArr = line.split(" ");
                    for(String value:pathArr)
                    {
                        if(value.startsWith("/"))
                        {
                            if(!value.toLowerCase(Locale.US).contains("vold"))
                            {
                                // String.replace changes every occurrence of mnt, not only the
                                // leading directory.
                                devMountsList.add(value.replace("/media_rw",
                                        "").replace("mnt","storage"));
                            }
                        }

                    }
                }
            }
        }
        // Drops the primary external directory so only secondary volumes remain.
        devMountsList.remove(Environment.getExternalStorageDirectory().getPath());
        return devMountsList;
    }

}
