/*
 * Clears the cached push-open flag and push extras to empty strings when a push notification is
 * dismissed, undoing the "1" that FCMReceiver writes on a tap, then logs the notification id taken
 * from the intent extras.
 */
package com.calsatra.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.gapps.core.Config;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;

public class FCMDismissReceiver extends BroadcastReceiver {
    public FCMDismissReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.setCacheDataString("push_open", "");
        AppHelper.setCacheDataString(Config.CACHE_KEY_PUSH_EXTRAS, "");
        Logger.logMessage("[GPFCMDismissReceiver] onReceive - notificationId : " + intent.getExtras().getInt("com.gongames.notificationId"));
    }
}
