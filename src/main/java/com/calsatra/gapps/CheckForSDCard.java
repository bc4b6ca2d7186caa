/*
 * Reports whether external storage is currently mounted with read and write access.
 */
package com.calsatra.gapps;

import android.os.Environment;

public class CheckForSDCard {
    public static boolean isSDCardPresent() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
}
