/*
 * Takes a signed-in Google account, logs its id, name and email, and, when the email is non-empty,
 * posts it as a JSON body to the base URL plus Define.HOST_URL through CommonWebview, then records
 * a login event. The constructor only stores the context and logs. getMyProfile is called
 * separately afterwards, once an account is available.
 */
package com.calsatra.gapps.login.google;

import android.content.Context;

import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.log.LogManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글 로그인 관리 클래스
 */
public class GoogleLoginManager {
    private Context context;

    /**
     * 생성자
     *
     * @param context App context
     */
    public GoogleLoginManager(Context context) {
        this.context = context;

        // 초기화
        initGooglePlus();
    }

    /**
     * 구글 로그인 설정
     */
    private void initGooglePlus() {
        // A null context only logs and returns: the manager is still created, and getMyProfile
        // does not use the context.
        if (context == null) {
            Logger.logMessage("[login] context is null.");
            return;
        }

        Logger.logMessage("[initGooglePlus] start to init google plus.");
    }

    /**
     * 로그인 계정 정보 처리
     *
     * @param acct 로그인 정보
     */
    public void getMyProfile(GoogleSignInAccount acct) {
        Logger.logMessage("[getMyProfile] start to request my profile.");

        // Without an account nothing is sent and no login event is recorded; only the start
        // message is logged.
        if (acct == null) {
            return;
        }

        Logger.logMessage("[getMyProfile] uid : " + acct.getId());
        Logger.logMessage("[getMyProfile] name : " + acct.getDisplayName());
        Logger.logMessage("[getMyProfile] email : " + acct.getEmail());

        String email = acct.getEmail();

        // URL
        String url = String.format("%s%s", AppManager.getBaseUrl(), Define.HOST_URL);

        // 파라미터
        if (email != null && email.length() > 0) {
            JSONObject body = new JSONObject();
            try {
                body.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonWebview.postBase64Url(url, body.toString());

            LogManager.logForLogin("gapps");
        }
    }
}
