/*
 * Asks the server for this device's unread push count and puts it on the launcher icon badge. The
 * POST body carries the platform name and the push token PushNotifier holds at call time. The
 * response is handled in the HttpRequest.send callback, and the badge is applied through
 * AppManager.mContext.
 */
package com.calsatra.gapps.manager;

import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.sdk.util.HttpRequest;
import com.calsatra.sdk.util.Logger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBadgeApi {
    public static String tag = "APIManager";

    /**
     * API: 푸시 카운팅 창구
     */
    public static void requestPushBadgeCount() {
        // URL
        String baseUrl = AppManager.getBaseUrl();
        // TEST builds replace the host from getBaseUrl with a separate server; all other builds
        // keep it.
        if (Define.BUILD_TYPE.equals("TEST")) {
            baseUrl = "http://203.0.113.20:3000"; // Test server only.
        }
        String url = String.format("%s%s", baseUrl, "/push/pushBadge.aspx");

        // 파라미터
        JSONObject body = new JSONObject();
        try {
            body.put("build_type", "android");
            body.put("push_token", PushNotifier.pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 요청
        Logger.logMessage("[apiRequestPushBadgeCount] url : " + url + " body : " + body.toString());
        HttpRequest.send(url, "POST", body.toString(), new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(String error) {
                Logger.logMessage("[apiRequestPushBadgeCount] error : " + error);
            }

            @Override
            public void onSuccess(HttpResponse response, String result) {
                Logger.logMessage("[apiRequestPushBadgeCount] result : " + result + " response : " + response);

                try {
                    // JSON 변환
                    JSONObject resultObject = new JSONObject(result);
                    // resultObject is never null once constructed, so in practice only a null
                    // AppManager.mContext skips the badge update.
                    if (resultObject != null && AppManager.mContext != null) {
                        // 결과 코드
                        int code = Integer.parseInt(resultObject.getString("code"));
                        if (code == 0) { // 0일 때, 성공 케이스
                            int cnt = Integer.parseInt(resultObject.getString("badgecount"));
                            ShortcutBadger.applyCount(AppManager.mContext, cnt);
                            Logger.logMessage("[apiRequestPushBadgeCount] update badge count : " + cnt);
                        }
                    }
                } catch (JSONException e) {
                    Logger.logMessage("[apiRequestPushBadgeCount] exception : " + e);
                    e.printStackTrace();
                }
            }
        });
    }
}
