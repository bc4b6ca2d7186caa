/*
 * Acts as the landing screen. It records itself in AppManager.mContext and sets the LogManager
 * service mode from Define.BUILD_TYPE. It then packs device and app details into a JSON object and
 * hands it to CommonWebview through openPostWebview. Once the webview is launched, it asks
 * PushBadgeApi for the badge count and has AppManager check permissions. openPostWebview is static
 * and starts the activity through AppManager.mContext, so that field must be set before it is
 * called.
 */
package com.calsatra.gapps.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsatra.gapps.R;
import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.manager.PushBadgeApi;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.calsatra.log.LogManager;
import com.calsatra.sdk.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MainView extends Activity {
    public static void openPostWebview(String strData) {
        Intent webviewIntent = new Intent(AppManager.mContext, CommonWebview.class);
        // The base URL and Define.HOST_URL are joined with no separator added between them.
        String strFullUrl = String.format("%s%s", AppManager.getBaseUrl(), Define.HOST_URL);
        webviewIntent.putExtra("url", strFullUrl);
        webviewIntent.putExtra("data", strData);
        AppManager.mContext.startActivity(webviewIntent);
        Logger.logMessage("[showWebviewForPost] url : " + strFullUrl + " data : " + strData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);

        // Set before openPostWebview runs, because that method starts CommonWebview through this
        // shared context.
        AppManager.mContext = this;

        LogManager.setContext(MainView.this);
        // Define.BUILD_TYPE is "LIVE", so only the final branch runs and service mode is always 1.
        if (Define.BUILD_TYPE.equals("DEV")) {
            LogManager.setServiceMode(-1);
        } else if (Define.BUILD_TYPE.equals("QA")) {
            LogManager.setServiceMode(0);
        } else if (Define.BUILD_TYPE.equals("TEST")) {
            LogManager.setServiceMode(0);
        } else {        /* LIVE */
            LogManager.setServiceMode(1);
        }

        JSONObject json = new JSONObject();
        // If a put throws, the stack trace is printed and the object keeps the fields added before
        // it, so the webview still opens with partial data.
        try {
            json.put("device_token", DeviceInfo.getDeviceUuid(AppManager.mContext));
            json.put("device_platform", "android");
            json.put("device_os", DeviceInfo.getOsVersion());
            json.put("device_type", DeviceInfo.getDeviceModel());
            // If pushToken is null, JSONObject.put removes the key instead of storing null, so
            // push_token is absent from the posted data.
            json.put("push_token", PushNotifier.pushToken);
            json.put("app_version", AppHelper.getAppVersion(AppManager.mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openPostWebview(json.toString());

        PushBadgeApi.requestPushBadgeCount();

        AppManager.checkPermissions(this);
    }
}
