/*
 * Reports whether external storage is mounted, checking its state against MEDIA_MOUNTED.
 */
package com.ValraDex.jebreelquraan;

import android.os.Environment;

public class CacheSettings {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
