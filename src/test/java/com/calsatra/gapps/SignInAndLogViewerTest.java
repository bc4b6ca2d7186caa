/*
 * Tests the log viewer screen, the sign-in screen and the device id helpers. Sign-in is played out
 * by taking the request the screen starts with code 9001 and answering it with a built account
 * intent or a status intent. The web-screen cases open CommonWebview first, so the post that a
 * signed-in account triggers can be read from the PostRecordingWebView shadow. setUp boots the
 * phone, initialises AppHelper and empties the log, so each test reads only its own lines.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.gapps.view.LogViewerActivity;
import com.calsatra.gapps.view.SignInActivity;
import com.calsatra.log.LogManager;
import com.calsatra.sdk.util.DeviceInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The shadow replaces every WebView in these tests and records the last URL loaded or posted, with
 * its data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class SignInAndLogViewerTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.boot();
        AppHelper.init(app); // as SplashView does at start
        Logger.clear();
    }

    @Test
    public void logViewerShowsReloadsClearsAndEmailsTheLog() {
        Logger.logMessage("first line");
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        EditText text = viewer.findViewById(R.id.edittext_log);
        // On create the viewer shows the whole buffer.
        assertTrue(text.getText().toString().endsWith("] first line\n"));
        // A null key listener makes the text read-only.
        assertNull(text.getKeyListener());

        Logger.logMessage("second line");
        // Reload re-reads the buffer, so the line logged after opening appears; clear empties the
        // shown text.
        viewer.findViewById(R.id.textview_reload).performClick();
        assertTrue(text.getText().toString().endsWith("] second line\n"));
        viewer.findViewById(R.id.textview_clear).performClick();
        assertEquals("", text.getText().toString());

        Logger.logMessage("to send");
        // Email finishes the viewer and starts a SENDTO intent with a fixed subject and a file on
        // external storage attached as the stream.
        viewer.findViewById(R.id.textview_email).performClick();
        assertTrue(viewer.isFinishing());
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@mail.example", mail.getDataString());
        assertEquals("[GAPPS] Log file", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("file:///sdcard/log.txt", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void logViewerCloseFinishes() {
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        viewer.findViewById(R.id.textview_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    private SignInActivity signIn(String action) {
        // The "action" extra decides what the screen does on start: "login" starts sign-in,
        // "logout" signs out, and with no extra it does neither.
        Intent intent = new Intent(app, SignInActivity.class).putExtra("action", action);
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    /** Google's part: the sign-in screen answers with an account, or with a status. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // Takes the pending start-for-result request, checks its sign-in code, and feeds the
        // answer back into the activity as its result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private static Intent account(String email) throws Exception {
        // The account is built as JSON that GoogleSignInAccount.zaa parses, with an expiry one
        // hour ahead in seconds and one granted scope. Email is added only when given, so the
        // no-email case can be built too.
        JSONObject json = new JSONObject().put("id", "10001").put("displayName", "Ada")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "ada").put("grantedScopes", new org.json.JSONArray().put("email"));
        if (email != null) {
            json.put("email", email);
        }
        // The result intent carries the parsed account under "googleSignInAccount".
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
    }

    private PostRecordingWebView webScreen() {
        Intent intent = new Intent(app, CommonWebview.class).putExtra("url", "https://live.appservice.example/index.aspx");
        // Only create() is run: the web screen is needed just to receive the post.
        CommonWebview screen = Robolectric.buildActivity(CommonWebview.class, intent).create().get();
        return Shadow.extract((WebView) screen.findViewById(R.id.webview_common));
    }

    @Test
    public void signedInAccountPostsItsEmailToTheWebScreenAndLogsTheLogin() throws Exception {
        Backend.start();
        DeviceInfo.setContext(app); // a new process: earlier tests' context is gone
        LogManager.setContext(app);
        LogManager.setServiceMode(1); // as MainView sets it
        PostRecordingWebView web = webScreen();
        // The size before sign-in is recorded, so only the entries this test sends are read.
        int before = Backend.usageLog().size();

        SignInActivity signIn = signIn("login");
        answer(signIn, Activity.RESULT_OK, account("ada@mail.example"));
        // A signed-in account posts a JSON body holding only the email to the web screen's own
        // URL.
        assertEquals("https://live.appservice.example/index.aspx", web.getLastPostedUrl());
        assertEquals("{\"email\":\"ada@mail.example\"}", web.getLastPostedData());
        // Settling sends the usage log, whose first new entry has log_type "login".
        Phone.settle();
        List<String> sent = Backend.usageLog().subList(before, Backend.usageLog().size());
        assertEquals("login", new JSONObject(sent.get(0)).getString("log_type"));
        // The sign-in screen finishes only after a short delay, so the clock is moved 10 ms first.
        Phone.advance(10);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void accountWithoutEmailPostsNothing() throws Exception {
        PostRecordingWebView web = webScreen();
        answer(signIn("login"), Activity.RESULT_OK, account(null));
        // Without an email, nothing is posted to the web screen.
        assertNull(web.getLastPostedUrl());
    }

    @Test
    public void cancelledSignInClosesTheScreen() {
        SignInActivity signIn = signIn("login");
        // A cancelled result carrying a status closes the screen and writes the canceled line to
        // the log.
        answer(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(signIn.isFinishing());
        assertTrue(Logger.getLogText().contains("[handleSignInResult] result is canceled"));
    }

    @Test
    public void logoutWithoutAConnectedClientSaysSoAndStays() {
        SignInActivity signIn = signIn("logout");
        // Logout starts no sign-in request.
        assertNull(shadowOf(signIn).getNextStartedActivityForResult());
        // The sign-out runs after a delay; 700 ms lets it run, and with no connected client it
        // only logs and leaves the screen open.
        Phone.advance(700);
        assertTrue(Logger.getLogText().contains("[signOut] mGoogleApiClient is not connected."));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void withoutAnActionTheScreenNeitherSignsInNorOutAndBackCloses() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertNull(shadowOf(signIn).getNextStartedActivityForResult());
        Phone.advance(700);
        // With no action, the delayed step writes no sign-out line either.
        assertFalse(Logger.getLogText().contains("[signOut]"));
        signIn.onBackPressed();
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInButtonStartsSignInAgain() {
        SignInActivity signIn = signIn("login");
        // The request made at start is taken first, so the next one can only come from the button.
        shadowOf(signIn).getNextStartedActivityForResult();
        ((ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        assertEquals(9001, shadowOf(signIn).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deviceIdComesFromAndroidIdAndIsReadBackFromItsFile() {
        // nameUUIDFromBytes gives a name-based UUID from the ANDROID_ID bytes, so the same id
        // always yields the same UUID.
        String expected = java.util.UUID.nameUUIDFromBytes(Phone.ANDROID_ID.getBytes()).toString();
        assertEquals(expected, DeviceInfo.getDeviceUuid(app));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to O by reflection to take AppHelper's 8.0 path, and restored in
        // finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            assertEquals(expected, AppHelper.getDeviceUUID(app)); // on 8.0, AppHelper's own way
            // After ANDROID_ID changes, both calls still return the first UUID, which shows the
            // saved id is read back rather than recomputed.
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
            assertEquals(expected, DeviceInfo.getDeviceUuid(app));
            assertEquals(expected, AppHelper.getDeviceUUID(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deviceIdFromAndroid81OnIsTheAdvertisingId() {
        // A non-empty advertisingId is returned as the id; it is reset to "" in finally so the
        // other id tests take the ANDROID_ID path.
        ReflectionHelpers.setStaticField(AppHelper.class, "advertisingId", "ad-id-1"); // as fetched at init
        try {
            assertEquals("ad-id-1", AppHelper.getDeviceUUID(app));
        } finally {
            ReflectionHelpers.setStaticField(AppHelper.class, "advertisingId", "");
        }
    }

    @Test
    public void phoneWithoutAndroidIdGetsARandomIdThatIsKept() {
        // With no ANDROID_ID a random UUID is made. The fromString round trip proves it is in
        // canonical form, and the second call returning the same value proves it is kept.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        String id = DeviceInfo.getDeviceUuid(app);
        assertEquals(id, java.util.UUID.fromString(id).toString());
        assertEquals(id, DeviceInfo.getDeviceUuid(app));
    }
}
