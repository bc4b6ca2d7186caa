/*
 * Handles a tap on a push notification by setting the cached push-open flag to "1", logging the
 * notification id and starting the app when a context is present.
 */
package com.calsatra.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;

public class FCMReceiver extends BroadcastReceiver {
    public FCMReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.setCacheDataString("push_open", "1");
        Logger.logMessage("[GPFCMReceiver] onReceive - notificationId : " + intent.getExtras().getInt("com.gongames.notificationId"));

        if (context != null) {
            String packageName = context.getPackageName();
            // getLaunchIntentForPackage resolves the package's launcher activity, so the tap opens
            // the app at its normal entry point.
            Intent intentToBeNewRoot = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intentToBeNewRoot);
        }
    }
}
