/*
 * Runs Google Sign-In and can act by itself according to the action extra in the launch intent.
 * With an action containing "login", onCreate starts the sign-in flow at once. The result returns
 * through onActivityResult under request code 9001, and on success the account goes to
 * GoogleLoginManager before the screen closes. With an action containing "logout", onStart
 * schedules signOut, which waits again before signing out and closing. The GoogleApiClient is
 * auto-managed by this activity, so its connection follows the activity lifecycle.
 */
package com.calsatra.gapps.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.calsatra.gapps.R;
import com.calsatra.gapps.login.google.GoogleLoginManager;
import com.calsatra.gapps.util.Logger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public class SignInActivity extends FragmentActivity implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private TextView statusView;

    private ProgressDialog progressDialog;

    // A GoogleApiClient provides a common entry point to all Google APIs.
    private GoogleApiClient googleApiClient;

    // If action is login. auto request login.
    private String _action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        statusView = (TextView) findViewById(R.id.status);

        // Button listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        // Sign-in options built on top of the default sign-in configuration.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .build();
        ((SignInButton) findViewById(R.id.sign_in_button)).setSize(SignInButton.SIZE_STANDARD);

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Logger.logMessage("[onCreate] mGoogleApiClient : " + googleApiClient);

        statusView.setText("");

        Intent intent = getIntent();
        // Without an action extra the screen neither signs in nor out by itself.
        if (intent.getStringExtra("action") != null) {
            // Actions are matched with contains, so a value such as "relogin" counts as login, and
            // one naming both login and logout triggers sign-in in onCreate and sign-out in
            // onStart.
            _action = intent.getStringExtra("action");
        }

        // auto request login
        if (_action.contains("login") == true) {
            // Called directly from onCreate, so the account picker appears without a tap on the
            // sign-in button.
            signIn();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.logMessage("[handleSignInResult] onStart");

        // Log out the user when started with a logout action.
        if (_action.contains("logout") == true) {
            Logger.logMessage("[handleSignInResult] onStart - logout");

            // The 100 ms delay here plus the 500 ms delay inside signOut means the client is
            // checked about 600 ms after onStart; if it is still not connected by then, signOut
            // only logs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    signOut();
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage("onActivityResult requestCode :" + requestCode + " resultCode : " + resultCode + " data : " + data);

        // 9001 is the request code used by signIn; results for any other code are ignored.
        if (requestCode == 9001) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(signInResult);
        }


    }

    /**
     * On success it shows the signed-in buttons. For a login action only, it also passes the
     * account to GoogleLoginManager and closes the screen 10 ms later. On any failure,
     * cancellation included, it closes the screen through onBackPressed.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Logger.logMessage("handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();

            updateButtons(true);

            if (_action.contains("login") == true) {
                Logger.logMessage("[handleSignInResult] google plus is logined : " + acct.toString());

                GoogleLoginManager google = new GoogleLoginManager(this);
                google.getMyProfile(acct);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 10);
            }
        } else {
            // Signed out, show unauthenticated UI.
            Logger.logMessage("[handleSignInResult] result is failed : " + result.getStatus());

            int nErrCode = result.getStatus().getStatusCode();
            // A cancelled sign-in only gets an extra log line and then takes the same closing path
            // as any other failure.
            if (nErrCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Logger.logMessage("[handleSignInResult] result is canceled : " + result.getStatus());
            }

            // This calls finish, which only schedules the close, so the following updateButtons
            // still acts on live views.
            onBackPressed();

            updateButtons(false);
        }
    }

    /**
     * Switches between the lone sign-in button and the group holding sign-out and disconnect, so
     * exactly one of the two is visible.
     */
    private void updateButtons(boolean isSignedIn) {
        if (isSignedIn) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    private void signIn() {
        Logger.logMessage("[signIn] mGoogleApiClient : " + googleApiClient);

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The outcome returns to onActivityResult under this same code 9001.
        startActivityForResult(signInIntent, 9001);
    }

    private void signOut() {
        Logger.logMessage("[signOut] mGoogleApiClient : " + googleApiClient);

        // After 500 ms it signs out only if the client is connected; otherwise it logs and
        // returns, and the screen stays open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleApiClient.isConnected() == false) {
                    Logger.logMessage("[signOut] mGoogleApiClient is not connected.");
                    return;
                }
                // updateButtons and finish run in the result callback once the sign-out completes,
                // whatever status comes back.
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        updateButtons(false);

                        finish();

                        Logger.logMessage("[signOut] finished");
                    }
                });
            }
        }, 500);
    }

    /**
     * After 10 ms it revokes the app's access for the account, then resets the buttons and closes
     * the screen in the result callback, whatever status comes back.
     */
    private void revokeAccess() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logMessage("[revokeAccess] mGoogleApiClient : " + googleApiClient);

                Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        updateButtons(false);

                        finish();
                    }
                });
            }
        }, 10);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the three button ids wired in onCreate; clicks from any other view do
        // nothing.
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            signIn();
        } else if (i == R.id.sign_out_button) {
            signOut();
        } else if (i == R.id.disconnect_button) {
            revokeAccess();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onBackPressed() {
        // Back always closes the activity, whatever the action.
        finish();


        if (_action.contains("login")) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        hideProgress();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With enableAutoManage, this activity is the failure listener registered in onCreate, and
        // a failure is only logged here.
        Logger.logMessage("onConnectionFailed : " + connectionResult);
    }
}
