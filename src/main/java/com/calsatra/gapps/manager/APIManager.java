/*
 * Sends two asynchronous JSON POST requests to the backend. apiDeviceInfo reports the device's
 * identity, OS, model, push token and app version, and hands the reply to a caller's listener.
 * apiRequestPushBadgeCount asks for the badge count for the current push token and applies it to
 * the launcher icon. Both build the URL from a base URL plus a fixed path, log the request, and
 * handle the reply in NetworkListener callbacks. They read shared static state, Push.pushToken and
 * AppManager.mContext, so both should be set before either call.
 */
package com.calsatra.gapps.manager;

import com.calsatra.gapps.core.Config;
import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.core.Push;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {
    public static String TAG = "APIManager";

    private static final String GAPPS_API_DEVICE_INFO = "/api/deviceInfo.aspx";
    private static final String GAPPS_API_PUSH_BADGE_COUNT = "/push/pushBadge.aspx";

    /**
     * The listener may be null; otherwise it receives the parsed reply re-serialized as JSON on
     * success, or an empty string when the reply is not valid JSON or the request fails.
     */
    public static void apiDeviceInfo(final Config.GPCommonResopnseListener listener) {
        String url = String.format("%s%s", AppManager.getBaseUrl(), GAPPS_API_DEVICE_INFO);

        JSONObject obj = new JSONObject();
        try {
            obj.put("device_token" , com.calsatra.log.core.Util.getDeviceUUID(AppManager.mContext));
            obj.put("device_platform" , "android");
            obj.put("device_os" , com.calsatra.log.core.Util.getOSVersion());
            obj.put("device_type" , com.calsatra.log.core.Util.getDeviceName());
            // With org.json, putting a null value removes the key, so a missing push token is
            // simply left out of the body.
            obj.put("push_token" , Push.pushToken);
            obj.put("app_version", com.calsatra.log.core.Util.getVersionName(AppManager.mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.calsatra.log.core.GPLog.pushLog("[apiDeviceInfo] url : " + url + " body : " + obj.toString());

        com.calsatra.log.core.Network.sendAsyncRequestJSON(url, "POST", obj.toString(), new com.calsatra.log.core.Network.NetworkListener() {
            @Override
            public void didFinished(HttpResponse response, String contents) {
                com.calsatra.log.core.GPLog.pushLog("[apiDeviceInfo] result : " + contents + " response : " + response);
                JSONObject obj = null;
                try {
                    // A reply that is not a JSON object throws here and is reported to the
                    // listener as an empty string in the catch below.
                    obj = new JSONObject(contents);
                    if(obj != null) {
                        if(listener != null)
                            listener.didReceivedResponse(obj.toString());
                    }
                } catch (JSONException e) {
                    com.calsatra.log.core.GPLog.pushLog("[apiDeviceInfo] exception : " + e);
                    if(listener != null)
                        listener.didReceivedResponse("");

                    e.printStackTrace();
                }
            }

            @Override
            public void didFailed(String error) {
                if(listener != null)
                    listener.didReceivedResponse("");

                com.calsatra.log.core.GPLog.pushLog("[apiDeviceInfo] error : " + error);
            }
        });
    }

    public static void apiRequestPushBadgeCount() {
        String gappsUrl = AppManager.getBaseUrl();
        // In a TEST build the base URL is replaced by a fixed test server, while the path stays
        // the same.
        if(Define.BUILD_TYPE.equals("TEST"))
            gappsUrl = "http://203.0.113.20:3000";

        String url = String.format("%s%s", gappsUrl, GAPPS_API_PUSH_BADGE_COUNT);

        JSONObject obj = new JSONObject();
        try {
            obj.put("build_type" , "android");
            obj.put("push_token" , Push.pushToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.calsatra.log.core.GPLog.pushLog("[apiRequestPushBadgeCount] url : " + url + " body : " + obj.toString());

        com.calsatra.log.core.Network.sendAsyncRequestJSON(url, "POST", obj.toString(), new com.calsatra.log.core.Network.NetworkListener() {
            @Override
            public void didFinished(HttpResponse response, String contents) {
                com.calsatra.log.core.GPLog.pushLog("[apiRequestPushBadgeCount] result : " + contents + " response : " + response);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(contents);
                    // Without a context the badge cannot be applied, so the reply is ignored.
                    if(obj != null && AppManager.mContext != null) {
                        // getString coerces numbers to text, so both "0" and 0 pass. A code of 0
                        // means success; for example, {"code":"0","badgecount":"3"} sets the icon
                        // badge to 3, while any other code leaves the badge as it was.
                        if(Integer.parseInt(obj.getString("code")) == 0) {
                            int badgeCount = Integer.parseInt(obj.getString("badgecount"));

                            ShortcutBadger.applyCount(AppManager.mContext, badgeCount);

                            com.calsatra.log.core.GPLog.pushLog("[apiRequestPushBadgeCount] update badge count : " + badgeCount);
                        }
                    }
                } catch (JSONException e) {
                    com.calsatra.log.core.GPLog.pushLog("[apiRequestPushBadgeCount] exception : " + e);

                    e.printStackTrace();
                }
            }

            @Override
            public void didFailed(String error) {
                com.calsatra.log.core.GPLog.pushLog("[apiRequestPushBadgeCount] error : " + error);
            }
        });
    }
}
