/*
 * Wraps Google sign-in for the app. login and logout each start SignInActivity with an "action"
 * extra that tells it which flow to run. getMyProfile takes the account obtained there, logs its
 * id, name and email, then posts the email as JSON to the host URL through CommonWebview and
 * records a login event. The Context given to the constructor is kept for every later activity
 * launch.
 */
package com.calsatra.gapps.thirdparty.google;

import android.content.Context;
import android.content.Intent;

import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.util.GPLog;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.gapps.view.SignInActivity;
import com.calsatra.log.manager.SDKManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class GPGooglePlus {
    private Context mContext = null;

    public GPGooglePlus(Context context) {
        mContext = context;

        initGooglePlus();
    }
    /**
     * Only logs whether a context was supplied; no Google client is set up here.
     */
    private void initGooglePlus() {
        if(mContext == null) {
            GPLog.pushLog("[login] context is null.");
        } else {

            GPLog.pushLog("[initGooglePlus] start to init google plus.");
        }
    }

    /**
     * Requires a non-null context, since mContext is dereferenced to start the activity.
     */
    public void login() {
        Intent intentToSignin = new Intent(mContext, SignInActivity.class);
        intentToSignin.putExtra("action", "login");
        mContext.startActivity(intentToSignin);
    }

    public void logout() {
        Intent intentToSignin = new Intent(mContext, SignInActivity.class);
        intentToSignin.putExtra("action", "logout");
        mContext.startActivity(intentToSignin);

        // This is logged right after the activity is started, before the sign-out in
        // SignInActivity has actually run.
        GPLog.pushLog("[logout] finished logout");
    }

    public void getMyProfile(GoogleSignInAccount googleAccount) {
        GPLog.pushLog("[getMyProfile] start to request my profile.");

        if(googleAccount != null) {
            GPLog.pushLog("[getMyProfile] uid : " + googleAccount.getId());
            GPLog.pushLog("[getMyProfile] name : " + googleAccount.getDisplayName());
            GPLog.pushLog("[getMyProfile] email : " + googleAccount.getEmail());

            String email = googleAccount.getEmail();
            String url = String.format("%s%s", AppManager.getHostUrl(), Define.HOST_URL);
            // An account with no email, or an empty one, skips both the post and the login event.
            if(email != null && email.length() > 0) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("email", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                CommonWebview.postUrlEx(url, obj.toString());
                SDKManager.logForLogin("gapps");
            }
        }
    }
}
