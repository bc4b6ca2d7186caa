/*
 * Tests the web screen through the PostRecordingWebView shadow: how the page is loaded or posted,
 * the "Android" JavaScript bridge, the back key, menu buttons, screenshots and sharing,
 * swipe-to-close, APK link interception with its storage permission and download, and the usage
 * logs sent on resume and pause. open() builds a fully set-up screen and keeps the WebView and its
 * shadow in fields for the test body. Bridge methods are called by reflection on the object
 * registered under "Android", as the page's script would call them. Backend.start(),
 * Phone.settle() and Phone.advance() supply the server, run background work and move the clock.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.gapps.view.LogViewerActivity;
import com.calsatra.gapps.view.MainView;
import com.calsatra.gapps.view.SignInActivity;
import com.calsatra.log.LogManager;
import com.calsatra.sdk.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The web screen: page, JavaScript bridge, back key, menu, APK download, pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class WebScreenTest {
    private static final String URL = "https://live.appservice.example/index.aspx";

    private Application app;
    private CommonWebview screen;
    private WebView webView;
    private PostRecordingWebView web;

    @Before
    public void setUp() {
        app = Phone.boot();
        LogManager.setServiceMode(1); // as MainView sets it, before the screen's usage logs
        Logger.clear();
    }

    /**
     * A non-null "data" extra makes the screen post that data to URL; null makes it a plain load.
     * Each call replaces all three fields.
     */
    private void open(String data) {
        Intent intent = new Intent(app, CommonWebview.class).putExtra("url", URL).putExtra("data", data);
        screen = Robolectric.buildActivity(CommonWebview.class, intent).setup().get();
        webView = screen.findViewById(R.id.webview_common);
        web = Shadow.extract(webView);
    }

    private void bridge(String method) throws Exception {
        // The bridge is the object the screen registered under "Android"; its public no-argument
        // method is found by name and made accessible in case its class is not public.
        Object bridge = web.getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(bridge);
    }

    @Test
    public void pagePostsItsDataOrLoadsTheUrlWithJavaScriptOnAndCacheOff() {
        open("{\"device_platform\":\"android\"}");
        assertEquals(URL, web.getLastPostedUrl());
        assertEquals("{\"device_platform\":\"android\"}", web.getLastPostedData());
        // A post replaces the load, so no plain load is recorded.
        assertNull(web.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // Caching is off, JavaScript is on and cookies are accepted.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // With null data the URL is loaded plainly, and the bridge is registered either way.
        open(null);
        assertEquals(URL, web.getLastLoadedUrl());
        assertNull(web.getLastPostedUrl());
        assertTrue(web.getJavascriptInterface("Android") != null);
    }

    @Test
    public void bridgeOpensSignInAndSendsLogsAndBadgeRequests() throws Exception {
        LogManager.setServiceMode(0); // the sdk log, where requests show, is silent in the LIVE mode
        open(null);
        // loginGoogle starts SignInActivity with action "login"; logoutGoogle starts it with
        // "logout".
        bridge("loginGoogle");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("action"));
        bridge("logoutGoogle");
        assertEquals("logout", shadowOf(app).getNextStartedActivity().getStringExtra("action"));

        // Between them these four calls put the login usage log and the badge-count request URL in
        // logcat, and "close" and "revenue" lines in the Logger.
        bridge("logined");
        bridge("touchTab");
        bridge("close");
        bridge("revenue");
        assertTrue(Phone.logcat().contains("\"log_type\":\"login\""));
        assertTrue(Phone.logcat().contains("[apiRequestPushBadgeCount] url : https://live.appservice.example/push/pushBadge.aspx"));
        assertTrue(Logger.getLogText().contains("] close\n"));
        assertTrue(Logger.getLogText().contains("] revenue\n"));
    }

    @Test
    public void backKeyGoesBackInTheWebHistoryOrLeavesTheScreen() {
        open(null);
        // While the page can go back, back calls goBack once and the screen stays; otherwise the
        // goBack count stays at 1 and the screen finishes.
        web.setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        web.setCanGoBack(false);
        screen.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuControlsCloseTheMenuAndTheLogIconOpensTheViewer() {
        open(null);
        // The back and download menu buttons each log their own line.
        screen.findViewById(R.id.imageview_main_menu_close).performClick();
        screen.findViewById(R.id.button_menu_back).performClick();
        screen.findViewById(R.id.imageview_main_menu_download).performClick();
        assertTrue(Logger.getLogText().contains("] pushBack\n"));
        assertTrue(Logger.getLogText().contains("] pushDownload\n"));

        View logIcon = screen.findViewById(R.id.imageview_log);
        assertEquals(View.INVISIBLE, logIcon.getVisibility()); // the LIVE build
        // performClick works even on an invisible view, so the click still opens the log viewer.
        logIcon.performClick();
        assertEquals(LogViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenshotIsSavedAndToldOf() {
        open(null);
        screen.findViewById(R.id.imageview_main_menu_screenshot).performClick();
        // The capture runs after a delay; 500 ms lets it save a screenshot file, named screenshot
        // plus digits, in Screenshots on external storage and show the toast.
        Phone.advance(500);
        assertEquals("Screenshot saved.", ShadowToast.getTextOfLatestToast());
        File[] shots = new File(Environment.getExternalStorageDirectory(), "Screenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("screenshot\\d+\\.png"));
    }

    @Test
    public void shareSavesTheScreenAndOffersItWithTheMessage() {
        open(null);
        screen.findViewById(R.id.imageview_main_menu_share).performClick();
        Phone.advance(500);
        // Share writes a fixed path under BIS and starts a chooser that wraps a SEND intent
        // carrying the message and that file's URI.
        File shot = new File(Environment.getExternalStorageDirectory(), "BIS/screenshot.png");
        assertTrue(shot.length() > 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Have a look at this screen.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("file://" + shot.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private void swipeLeft(float fromX) {
        long down = SystemClock.uptimeMillis();
        float y = 240;
        // 300 px to the left over 40 ms in three events, fast and long enough to count as a swipe.
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, fromX - 150, y, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, fromX - 300, y, 0));
    }

    @Test
    public void swipeLeftClosesTheMenuOnlyFromNearTheRightEdge() {
        open(null);
        int width = webView.getWidth();
        assertTrue(width > 0);

        // From the middle of the view no "left" line is logged; from 5 px off the right edge it
        // is.
        swipeLeft(width / 2f);
        assertFalse(Logger.getLogText().contains("] left\n"));
        swipeLeft(width - 5);
        assertTrue(Logger.getLogText().contains("] left\n"));
    }

    private void followLink(String url) {
        // Calls the client's shouldOverrideUrlLoading directly, as if the page had followed the
        // link.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static Path serveApk() throws Exception {
        // The APK is placed in the directory Backend serves, with a small fixed content so the
        // downloaded copy can be compared byte for byte.
        Path apk = Backend.FILES.resolve("gapps-test.apk");
        Files.write(apk, new byte[] {'P', 'K', 3, 4, 42, 42, 42});
        apk.toFile().deleteOnExit();
        return apk;
    }

    private static void assertNoInstallAsked() {
        // No started intent may be an ACTION_VIEW, the action the install request uses.
        for (Intent intent : Phone.started()) {
            assertFalse(Intent.ACTION_VIEW.equals(intent.getAction()));
        }
    }

    private void assertDownloadedAndInstallAsked(Path apk) throws Exception {
        // Exactly one file lands in androiddeft, named with four digits and five dot-separated
        // digit pairs, then an underscore and the original file name.
        File[] files = new File(Environment.getExternalStorageDirectory(), "androiddeft").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{4}(\\.\\d\\d){5}_gapps-test\\.apk"));
        assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(files[0].toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Install goes through the app's file provider: a content URI under its "external" path
        // with the package-archive MIME type.
        assertEquals("content://com.calsatra.gapps.fileprovider/external/androiddeft/" + files[0].getName(), install.getDataString());
    }

    @Test
    public void apkLinkAsksForStorageThenDownloadsAndAsksToInstall() throws Exception {
        Backend.start();
        Path apk = serveApk();
        open(null);
        followLink("https://live.appservice.example/gapps-test.apk");
        followLink("https://live.appservice.example/gapps-test.apk"); // within a second: ignored

        // Without storage permission the link asks for WRITE_EXTERNAL_STORAGE with code 300, and
        // nothing is downloaded or installed yet.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(300, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNoInstallAsked();

        // The grant is given, then the result is delivered by hand; the progress dialog shows
        // until settle finishes the download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(300, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Phone.settle();
        assertFalse(progress.isShowing());
        assertDownloadedAndInstallAsked(apk);
    }

    @Test
    public void apkLinkWithStorageGrantedDownloadsAtOnce() throws Exception {
        Backend.start();
        Path apk = serveApk();
        // With the permission granted before the screen opens, the link downloads without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        followLink("https://live.appservice.example/gapps-test.apk");
        Phone.settle();
        assertDownloadedAndInstallAsked(apk);
    }

    @Test
    public void failedApkDownloadAsksNoInstall() throws Exception {
        Backend.start(); // it has no such file
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        followLink("https://live.appservice.example/missing.apk");
        // The dialog is taken before settling; after the failed download it is dismissed and no
        // install is asked.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Phone.settle();
        assertFalse(progress.isShowing());
        assertNoInstallAsked();
    }

    @Test
    public void otherLinksAskNothingAndDeniedStorageOnlyLogsAndALaterLinkAsksAgain() {
        open(null);
        // A page link, an http link and another host's APK all pass without a permission request;
        // only an https APK on the service's host asks.
        followLink("https://live.appservice.example/page.html");
        followLink("http://live.appservice.example/gapps-test.apk"); // not over the site's https
        followLink("https://files.example/gapps-test.apk"); // not the service's server
        assertNull(shadowOf(screen).getLastRequestedPermission());

        followLink("https://live.appservice.example/gapps-test.apk");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A denial only logs: there is no install and the androiddeft folder is never created.
        screen.onRequestPermissionsResult(300, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Phone.settle();
        assertTrue(Logger.getLogText().contains("[onPermissionsDenied] Permission has been denied"));
        assertNoInstallAsked();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "androiddeft").exists());

        // After 1000 ms the one-second guard has passed, so the same link makes a new permission
        // request.
        Phone.advance(1000);
        followLink("https://live.appservice.example/gapps-test.apk");
        assertTrue(shadowOf(screen).getLastRequestedPermission() != request);
    }

    @Test
    public void mainViewAsksForStorageAtStart() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // MainView asks for read and write storage with code 0.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void resumeSendsActiveAndChecksAndPauseSendsPlaytime() throws Exception {
        Backend.start();
        DeviceInfo.setContext(app); // a new process: earlier tests' context and cache are gone
        // isChecking is a static field, so it is reset before this run.
        AppManager.isChecking = false;
        Robolectric.buildActivity(MainView.class).setup(); // sets the LIVE service mode
        // The intent MainView used to start CommonWebview is reused to build the screen.
        Intent toWeb = Phone.started(CommonWebview.class);
        int before = Backend.usageLog().size();

        ActivityController<CommonWebview> controller = Robolectric.buildActivity(CommonWebview.class, toWeb).setup();
        Phone.settle();
        // Resuming runs the permission check and the version check, and both URLs are logged.
        assertTrue(Logger.getLogText().contains("[checkAppPermission] url : https://www.app-portal.example/api/appPermission.aspx"));
        assertTrue(Logger.getLogText().contains("checkVersionInfo : http://config.app-portal.example/config/version.json"));
        controller.pause();
        Phone.settle();

        List<String> sent = Backend.usageLog().subList(before, Backend.usageLog().size());
        // Exactly two usage entries are sent: "active" on resume, then "playtime" on pause.
        assertEquals(2, sent.size());
        assertEquals("active", new JSONObject(sent.get(0)).getString("log_type"));
        assertEquals("playtime", new JSONObject(sent.get(1)).getString("log_type"));
    }
}
