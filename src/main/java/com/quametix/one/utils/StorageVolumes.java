package com.quametix.one.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes of the device: the primary shared storage, then every other volume mounted
 * under /storage. A removable volume is named "SD card".
 */
public final class StorageVolumes {

    public static final class Volume {
        public String path;
        final boolean removable;

        Volume(String path, boolean removable) {
            this.path = path;
            this.removable = removable;
        }

        public String getDisplayName() {
            return removable ? "SD card" : "Internal storage";
        }
    }

    private StorageVolumes() {
    }

    public static Iterable<Volume> getAll() {
        List<Volume> volumes = new ArrayList<>();
        volumes.add(new Volume(Environment.getExternalStorageDirectory().getPath(), false));
        File[] mounts = new File("/storage").listFiles();
        if (mounts != null) {
            for (File mount : mounts) {
                String name = mount.getName();
                if (name.equals("emulated") || name.equals("self") || !mount.isDirectory()) {
                    continue;
                }
                boolean removable;
                try {
                    removable = Environment.isExternalStorageRemovable(mount);
                } catch (IllegalArgumentException e) {
                    // not a storage volume the platform knows
                    continue;
                }
                volumes.add(new Volume(mount.getPath(), removable));
            }
        }
        return volumes;
    }
}
