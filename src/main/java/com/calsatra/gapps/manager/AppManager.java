/*
 * Holds app-wide static state and helpers: it picks the server host for the build type, checks the
 * installed version against a server list and prompts for an update, and requests storage
 * permissions. checkVersionInfo runs an async request whose callback reads mContext, so mContext
 * must be set before the response arrives. isChecking is shared between the call and its
 * callbacks, so only one check runs at a time. The prompt is shown on the activity passed in,
 * while the store link is opened through mContext, and compareVersions decides whether the server
 * version is newer.
 */
package com.calsatra.gapps.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calsatra.gapps.R;
import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.service.HttpRequest;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 어플리케이션 관리 클래스
 */
public class AppManager {
    public static String tag = "AppManager";

    public static Context appContext = null; // Application level context
    /**
     * Read by the version check and by the badge request in PushBadgeApi; while it is null, both
     * skip their work.
     */
    public static Context mContext = null; // Activity level context

    /**
     * True from the start of a version check until it ends, and a second call in that window
     * returns at once.
     */
    public static boolean isChecking = false;

    /**
     * 현재 빌드 버전별 기본 URL 받기
     *
     * @return Base URL
     */
    public static String getBaseUrl() {
        // Any BUILD_TYPE other than DEV, QA or TEST gets the live host, and QA and TEST share one
        // host. Callers append a path, e.g. the base plus "/push/pushBadge.aspx".
        String host = "https://live.appservice.example";
        // DEV
        if (Define.BUILD_TYPE.equals("DEV")) {
            host = "http://203.0.113.10:10011";
        } else if (Define.BUILD_TYPE.equals("QA")) {
            host = "https://qa.appservice.example";
        } else if (Define.BUILD_TYPE.equals("TEST")) {
            host = "https://qa.appservice.example";
        }

        return host;
    }

    /**
     * API: 현재 버전과 플랫폼에 따른 버전 비교 체크하기
     *
     * @param url API URL
     * @param appName App name
     * @param activity Current activity
     */
    public static void checkVersionInfo(String url, final String appName, final Context activity) {
        // A null activity or an empty url returns before isChecking is set, so a rejected call
        // never blocks a later one.
        if (activity == null) {
            return;
        }

        // URL 없는 경우
        if (url.length() <= 0) {
            Logger.logMessage("checkVersionInfo : url is empty.");
            return;
        }

        Logger.logMessage("checkVersionInfo : " + url);

        // 확인 중이면 중지
        if (isChecking) {
            return;
        }
        // The callbacks below clear the flag on failure, on a missing context, when no update is
        // offered and on a parse error. When a dialog is shown, the flag is cleared only when one
        // of its buttons is clicked.
        isChecking = true;

        HttpRequest.sendAsyncRequest(url, new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(String message) {
                Logger.logMessage("[checkVersionInfo] didFailed : " + message);
                isChecking = false;
            }

            @Override
            public void onSuccess(HttpResponse response, String result) {
                Logger.logMessage("[checkVersionInfo] didFinished : " + result);

                // Checked before parsing because both the package lookup and the store link go
                // through mContext.
                if (mContext == null) {
                    Logger.logMessage("[checkVersionInfo] mContext is null.");
                    isChecking = false;
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // A response without AppVersionInfo, or with it set to null, skips straight to
                    // clearing the flag.
                    if (jsonObject.isNull("AppVersionInfo") != true) {

                        // 현재 버전 정보
                        PackageInfo pInfo = null;
                        try {
                            // The installed versionName, e.g. "1.9", is the local side of the
                            // comparison.
                            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String appVersionString = pInfo.versionName;
                        Logger.logMessage("[checkVersionInfo] versionName : " + appVersionString);

                        String appVersionInfo = jsonObject.getString("AppVersionInfo");
                        JSONArray array = new JSONArray(appVersionInfo);

                        // Entries are scanned in order. The first one that matches this app and is
                        // newer shows a dialog and returns, so later entries are not checked.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj= array.getJSONObject(i);

                            if (obj!=null) {
                                String app = "";
                                String platform = "";
                                String version = "";
                                String link = "";
                                String message = "";
                                // Missing or null keys keep these defaults, so an entry without
                                // force is treated as optional and one without platform passes the
                                // iOS filter below.
                                boolean force = false;

                                if (obj.isNull("app") != true) {
                                    app = obj.getString("app");
                                }
                                if (obj.isNull("platform") != true) {
                                    platform = obj.getString("platform");
                                }
                                if (obj.isNull("version") != true) {
                                    version = obj.getString("version");
                                }
                                if (obj.isNull("link") != true) {
                                    link = obj.getString("link");
                                }
                                if (obj.isNull("message") != true) {
                                    message = obj.getString("message");
                                }
                                if (obj.isNull("force") != true) {
                                    force = obj.getBoolean("force");
                                }

                                if (platform.equals("ios") == false) {// iOS가 아닌 경우에만
                                    if (appName.equals(app)) {// 내 앱일때만
                                        // Example: server "1.10" against installed "1.9" compares
                                        // 10 with 9 and returns 1, so a prompt is shown. "1.9"
                                        // against "1.9.0" returns 0, and nothing is shown.
                                        Logger.logMessage("[checkVersionInfo] v1 : " + version + " v2 : " + appVersionString);
                                        // 구버전 사용자인 경우 (서버 버전이 더 큰 경우)
                                        if (compareVersions(version, appVersionString) > 0) {
                                            // 강제성 여부에 따라 알림 방식 변경
                                            if (force == true) {
                                                Logger.logMessage("[checkVersionInfo] Update is required. isForce : " + force);

                                                // Forced update: only the store button is offered,
                                                // and isChecking stays true until it is pressed.
                                                AppHelper.showDialogWithPositiveButton(message, R.string.string_go_appstore, activity, new AppHelper.ButtonCallback() {
                                                    @Override
                                                    public void onButtonClicked(int buttonId) {
                                                        // Cleared for any button id, before the link is
                                                        // opened, so a later check can run after this
                                                        // dialog.
                                                        isChecking = false;

                                                        if (buttonId == R.string.string_go_appstore) {
                                                            String link = "";
                                                            try {
                                                                // The link is read again from the captured entry. If
                                                                // the key is absent, the exception is printed and
                                                                // link keeps its initial value.
                                                                link = obj.getString("link");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                                            browserIntent.setData(Uri.parse(link));
                                                            mContext.startActivity(browserIntent);
                                                        }
                                                    }
                                                });

                                                // 1개만 수행
                                                return;
                                            } else {
                                                Logger.logMessage("[checkVersionInfo] Update is required. isForce : " + force);

                                                // Optional update: the second button declines, which
                                                // only clears isChecking.
                                                AppHelper.showDialogWithTwoButtons(message, R.string.string_go_appstore, R.string.string_no_appstore, activity, new AppHelper.ButtonCallback() {
                                                    @Override
                                                    public void onButtonClicked(int buttonId) {
                                                        isChecking = false;

                                                        if (buttonId == R.string.string_go_appstore) {
                                                            String link = "";
                                                            try {
                                                                link = obj.getString("link");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                                            browserIntent.setData(Uri.parse(link));
                                                            mContext.startActivity(browserIntent);
                                                        }
                                                    }
                                                });

                                                // 1개만 수행
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reached when there is no AppVersionInfo, no entry for this app on a non-iOS
                    // platform, or no newer version.
                    isChecking = false;
                } catch (JSONException | NumberFormatException e) {
                    // A version that is not dotted numbers offers no update either.
                    e.printStackTrace();
                    isChecking = false;
                }
            }
        });
    }

    /**
     * Compares two dotted versions part by part as numbers, a missing part counting as 0, so
     * "2.0" is newer than "1.0.12" and "1.10" newer than "1.9". A part that is not a number
     * throws NumberFormatException.
     */
    private static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Runs to the longer length: "1.2" against "1.2.0" compares 1 with 1, 2 with 2, then 0
        // with 0, and returns 0.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * 파일 읽기와 쓰기 권한 요청
     *
     * @return true: 권한 요청을 보낸 상태 / false: 요청하지 않은 상태
     */
    public static boolean checkPermissions(Context activity) {
        // Returns false without a request for a null context and on devices below API 23, where
        // storage permissions are granted at install.
        if (activity == null) {
            return false;
        }

        boolean result = false;
        // Marshmallow+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logMessage("[checkPermissions] currentapiVersion is under API 23.");
        } else {
            // 퍼미션 체크
            int hasReadPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // 권한 요청
            String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // On API 23 and up, the request is sent whether or not the permissions are already
            // held. The context must be an Activity for this cast, and the answer reaches that
            // activity's onRequestPermissionsResult with request code 0.
            ActivityCompat.requestPermissions((Activity) activity, permissions, 0);
            // 처리중인 상태
            result = true;
        }

        // true means only that a request was sent, not that it was granted.
        return result;
    }
}
