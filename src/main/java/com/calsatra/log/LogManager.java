/*
 * Sends login, active and playtime events as JSON POSTs to a log endpoint whose host depends on
 * the static service mode. setContext must come first: getBaseUrl returns an empty host while
 * context is null, and the context also feeds DeviceInfo for the uuid and app version.
 * logForActive stamps a session start in the cache and sets activeStarted. logForPlaytime runs
 * only after that, sends the time elapsed since the stamp and restarts it. All state is static and
 * shared by every caller.
 */
package com.calsatra.log;

import android.content.Context;

import com.calsatra.sdk.Res;
import com.calsatra.sdk.util.DeviceInfo;
import com.calsatra.sdk.util.HttpRequest;
import com.calsatra.sdk.util.Logger;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

// LogSDK 1.0.2
public class LogManager {

    /************************************************************
     * Declare Variable
     ***********************************************************/
    public static String TAG = "SDKManager";
    private static Context context = null;
    /**
     * Any value other than -1 and 0 is treated as REAL here and in getBaseUrl.
     */
    private static int serviceMode = -1; // -1:ALPHA, 0:BETA, 1:REAL
    /**
     * Set by logForActive and cleared by logForPlaytime, so each active call allows at most one
     * playtime report.
     */
    private static boolean activeStarted = false;
    /**
     * Set on the first getBaseUrl call that has a context, so the SDK banner is logged only once.
     */
    private static boolean baseUrlResolved = false;


    /************************************************************
     * Service Mode
     ***********************************************************/
    // 서비스 모드 리턴
    public static int getServiceMode() {
        return serviceMode;
    }
    // 서비스 모드 설정(-1:ALPHA, 0:BETA, 1:REAL)
    public static void setServiceMode(int mode) {
        serviceMode = mode;
        Logger.logMessage("[setServiceMode] serviceMode : " + serviceMode);
    }

    /************************************************************
     * Initialize
     ***********************************************************/
    // 이니셜라이징(context)
    public static void setContext(Context con) {
        context = con;
    }

    /************************************************************
     * Log Function
     ***********************************************************/
    // 로그인 시 호출
    public static void logForLogin(final String strBuildID) {
        String url = String.format("%s%s", getBaseUrl(), "/api/log.aspx");

        JSONObject body = new JSONObject();
        try {
            String uuid = DeviceInfo.getDeviceUuid(context);
            body.put("build_type", "android");
            body.put("log_type", "login");
            body.put("log_value", "");
            body.put("app_version", DeviceInfo.getAppVersion(context));
            // strBuildID must be non-null because length() is called on it; an empty id or uuid
            // leaves that key out of the body.
            if (strBuildID.length() > 0) {
                body.put("build_id", strBuildID);
            }
            if (uuid.length() > 0) {
                body.put("uuid", uuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logMessage("[logForLogin] url : " + url + " body : " + body.toString());
        // The reply is only parsed to check that it is JSON; both callbacks just log, and nothing
        // is retried.
        HttpRequest.send(url, "POST", body.toString(), new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(String error) {
                Logger.logMessage("[logForLogin] error : " + error);
            }

            @Override
            public void onSuccess(HttpResponse response, String result) {
                Logger.logMessage("[logForLogin] result : " + result + " response : " + response);

                try {
                    new JSONObject(result);
                } catch (JSONException e) {
                    Logger.logMessage("[logForLogin] exception : " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    private static String getServiceModeName() {
        // -1 and 0 map to ALPHA and BETA; every other value reads as REAL.
        return (serviceMode == -1 ? "ALPHA" : (serviceMode == 0 ? "BETA" : "REAL"));
    }

    public static void logForActive(final String strBuildID) {
        // Set before the duplicate check, so a skipped call still enables the next playtime
        // report.
        activeStarted = true;
        String url = String.format("%s%s", getBaseUrl(), "/api/log.aspx");

        Long ts = DeviceInfo.getCurrentTime();
        // active_1 is the start stamp that logForPlaytime measures from, refreshed on every call,
        // including one that is skipped below.
        DeviceInfo.setCacheLong("active_1", ts);
        Long ts2 = DeviceInfo.getCacheLong("active_2");

        Logger.logMessage("[logForActive] ts : " + ts);
        // active_2 holds the time of the last sent active event, and a call within 60 * 1000 of it
        // is dropped. Example: active_2 = 1,000,000 and ts = 1,030,000 differ by 30,000, so
        // nothing is sent. active_2 keeps 1,000,000, so the window is measured from the last sent
        // call.
        if (ts2 > 0 && ts - ts2 <= 60 * 1000) {
            Logger.logMessage("[logForActive] Duplicate APIs will not be called within 1 minute.");
            return;
        }
        DeviceInfo.setCacheLong("active_2", ts);

        JSONObject body = new JSONObject();
        try {
            String uuid = DeviceInfo.getDeviceUuid(context);
            body.put("build_type", "android");
            body.put("log_type", "active");
            body.put("log_value", "");
            body.put("app_version", DeviceInfo.getAppVersion(context));
            if (strBuildID.length() > 0) {
                body.put("build_id", strBuildID);
            }
            if (uuid.length() > 0) {
                body.put("uuid", uuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logMessage("[logForActive] url : " + url + " body : " + body.toString());
        HttpRequest.send(url, "POST", body.toString(), new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(String error) {
                Logger.logMessage("[logForActive] error : " + error);
            }

            @Override
            public void onSuccess(HttpResponse response, String result) {
                Logger.logMessage("[logForActive] result : " + result + " response : " + response);

                try {
                    new JSONObject(result);
                } catch (JSONException e) {
                    Logger.logMessage("[logForActive] exception : " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    private static String getBaseUrl() {
        if (!baseUrlResolved) {
            // Without a context the host is empty and the URL is only the path; the flag stays
            // false, so a later call tries again.
            if (context == null) {
                return "";
            }
            // Set before the resources check, so a call that returns empty there is not repeated.
            baseUrlResolved = true;

            // DeviceInfo gets this context only if it has none yet.
            if (DeviceInfo.getContext() == null) {
                DeviceInfo.setContext(context);
            }
            if (context.getResources() == null) {
                return "";
            }

            // SDK Version
            int sdkVersion = Integer.parseInt(context.getResources().getString(Res.Ids.sdk_version));
            String strSdkVersion = String.format("%s", "1.0.2");

            Logger.logMessage("--------------------- LOGSDK -----------------------");
            Logger.logMessage(String.format("SDK Version : %s(%d)", strSdkVersion, sdkVersion));
            Logger.logMessage(String.format("Service Mode : %s", getServiceModeName()));
            Logger.logMessage("----------------------------------------------------");
        }

        // baseUrl
        String baseUrl = (serviceMode == -1 ? "http://203.0.113.90:10011" : (serviceMode == 0 ? "https://qa.logapi.example" : "https://api.logapi.example"));
        // Each of -1, 0 and any other value selects its own host; callers append the path.
        return baseUrl;
    }

    public static void logForPlaytime(final String strBuildID) {
        // Without a prior logForActive nothing is sent; clearing the flag first makes a second
        // call return here too.
        if (!activeStarted) {
            return;
        }
        activeStarted = false;
        String url = String.format("%s%s", getBaseUrl(), "/api/log.aspx");

        Long ts = DeviceInfo.getCurrentTime();
        Long ts2 = DeviceInfo.getCacheLong("active_1");

        // A missing stamp (0 or less) sends nothing; a stamp later than now, as after a clock
        // change, is reset to now and also sends nothing.
        if (ts2 <= 0) {
            Logger.logMessage("[logForPlaytime] ts2 is lower than 0.");
            return;
        } else if (ts2 > ts) {
            DeviceInfo.setCacheLong("active_1", ts);
            Logger.logMessage("[logForPlaytime] ts2 is higher than ts.");
            return;
        }

        // Elapsed time since the start stamp, sent as a string; for example active_1 = 5,000 and
        // ts = 65,000 give log_value "60000".
        Long diff = ts - ts2;

        Logger.logMessage("[logForPlaytime] ts : " + ts);
        Logger.logMessage("[logForPlaytime] ts2 : " + ts2);
        Logger.logMessage("[logForPlaytime] diff : " + diff);
        if (ts2 <= 0) {
            Logger.logMessage("[logForPlaytime] ts2 is none.");
            return;
        }
        // Restarting the stamp makes the next playtime report count only from here on, unless
        // logForActive stamps again first.
        DeviceInfo.setCacheLong("active_1", ts);

        JSONObject body = new JSONObject();
        try {
            String uuid = DeviceInfo.getDeviceUuid(context);
            body.put("build_type", "android");
            body.put("log_type", "playtime");
            body.put("log_value", diff.toString());
            body.put("app_version", DeviceInfo.getAppVersion(context));
            if (strBuildID.length() > 0) {
                body.put("build_id", strBuildID);
            }
            if (uuid.length() > 0) {
                body.put("uuid", uuid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logMessage("[logForPlaytime] url : " + url + " body : " + body.toString());
        HttpRequest.send(url, "POST", body.toString(), new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(String error) {
                Logger.logMessage("[logForPlaytime] error : " + error);
            }

            @Override
            public void onSuccess(HttpResponse response, String result) {
                Logger.logMessage("[logForPlaytime] result : " + result + " response : " + response);

                try {
                    new JSONObject(result);
                } catch (JSONException e) {
                    Logger.logMessage("[logForPlaytime] exception : " + e);
                    e.printStackTrace();
                }
            }
        });
    }
}
