/*
 * Follows a cold start from the launcher to the web screen. The splash activity shows its image
 * and logs the push token; after a delay it hides the image, starts MainView and finishes itself.
 * MainView then starts CommonWebview, which posts the device's details as JSON. Phone supplies the
 * clock, the drained list of started intents and the activity builder, and the
 * PostRecordingWebView shadow records the post so that its URL and body can be read back.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.gapps.view.MainView;
import com.calsatra.gapps.view.SplashView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenPostsDeviceDataToTheWebScreen() throws Exception {
        Application app = Phone.boot();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Phone.start(launch);
        assertTrue(splash instanceof SplashView);

        ImageView image = splash.findViewById(R.id.image_main);
        // The drawable's resource id comes from its shadow, which shows that splash1 was set.
        assertEquals(R.drawable.splash1, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Logger.getLogText().contains("[registerPushToken] pushToken : "));

        Phone.advance(1000);
        assertEquals(0, Phone.started().size());
        // Time adds up, so 1000 and then 4000 more makes 5 s since start; by then the splash has
        // hidden its image and started MainView.
        Phone.advance(4000);
        assertEquals(View.INVISIBLE, image.getVisibility());
        // started(Class) drains every pending intent, returns MainView's and drops any others.
        Intent toMain = Phone.started(MainView.class);
        assertTrue(splash.isFinishing()); // back from MainView does not return to the splash

        Phone.start(toMain);
        // Building MainView queues CommonWebview, so a fresh drain finds that intent.
        Activity web = Phone.start(Phone.started(CommonWebview.class));
        assertTrue(web instanceof CommonWebview);

        PostRecordingWebView shadow = Shadow.extract((WebView) web.findViewById(R.id.webview_common));
        assertEquals("https://live.appservice.example/index.aspx", shadow.getLastPostedUrl());
        // The body is read back as text and parsed as JSON; its fields must match the Build values
        // Robolectric reports.
        JSONObject posted = new JSONObject(shadow.getLastPostedData());
        assertEquals("android", posted.getString("device_platform"));
        assertEquals(android.os.Build.VERSION.RELEASE, posted.getString("device_os"));
        assertEquals(android.os.Build.MODEL, posted.getString("device_type"));
        assertEquals("1.0.0(1)", posted.getString("app_version"));
        // getString throws if the key is missing, so this checks that the token key is present.
        assertNotNull(posted.getString("device_token"));
        // The page's bridge must be registered under the name Android.
        assertNotNull(shadow.getJavascriptInterface("Android"));
    }
}
