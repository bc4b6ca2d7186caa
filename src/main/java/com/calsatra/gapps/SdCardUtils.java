/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.calsatra.gapps;

import android.os.Environment;

public class SdCardUtils {
    public static boolean isSdCardMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);    // 외부저장소 체크
    }
}
