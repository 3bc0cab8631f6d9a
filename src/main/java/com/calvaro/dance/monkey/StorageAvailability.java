package com.calvaro.dance.monkey;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
public class StorageAvailability {

    public static boolean isAvailable() {
        // Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
