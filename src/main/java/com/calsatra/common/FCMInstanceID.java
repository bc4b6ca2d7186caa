/*
 * Reacts to a Firebase instance-ID token refresh by logging it and asking PushNotifier to register
 * the push token again.
 */
package com.calsatra.common;

import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.Logger;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceID extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Logger.logMessage("[FCMInstanceID] onTokenRefresh");
        PushNotifier.registerPushToken();
    }
}
