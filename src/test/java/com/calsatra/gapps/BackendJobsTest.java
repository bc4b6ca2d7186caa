/*
 * Exercises the app's jobs that make requests (push badge counts, version checks, permission
 * checks and usage logs) against the server that Backend runs. Each test boots the phone, points
 * AppManager at a bare Activity, fires a job, and calls Phone.settle so that the paused background
 * request and its main-thread result finish before the asserts. Dialogs are checked through
 * ShadowDialog and started intents through the application's shadow. serve writes extra version
 * files for the server to hand out.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.manager.PushBadgeApi;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.CommonWebview;
import com.calsatra.log.LogManager;
import com.calsatra.sdk.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The jobs that talk to the back-end, against its stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class BackendJobsTest {
    /**
     * Version files are fetched under this base; version.json is expected to be there already, and
     * other names are written by serve.
     */
    private static final String CONFIG_URL = "http://config.app-portal.example/config/";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // start reuses a server that is already up, so only the first test waits for a launch.
        Backend.start();
        app = Phone.boot();
        // A plain Activity, resumed by setup(), is the context given to AppManager and passed to
        // checkVersionInfo.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.mContext = activity;
        // Clears the in-progress flag so that a check left open, as a forced update leaves it,
        // can't block this test's check.
        AppManager.isChecking = false;
    }

    @Test
    public void pushBadgeOfAKnownTokenReachesTheLauncherBadge() {
        LogManager.setServiceMode(0); // the sdk log, where the badge shows, is silent in the LIVE mode
        // The server is expected to know this token and answer with a count of 7, which the
        // asserted log line carries.
        PushNotifier.pushToken = "badge-token-alice";
        PushBadgeApi.requestPushBadgeCount();
        Phone.settle();
        assertTrue(Phone.logcat().contains("[apiRequestPushBadgeCount] update badge count : 7"));
    }

    @Test
    public void pushBadgeOfAnUnknownTokenLeavesTheBadge() {
        LogManager.setServiceMode(0);
        PushNotifier.pushToken = "badge-token-nobody";
        PushBadgeApi.requestPushBadgeCount();
        Phone.settle();
        // The server's 404 code shows in logcat, and no badge update follows it.
        assertTrue(Phone.logcat().contains("\"code\":\"404\""));
        assertFalse(Phone.logcat().contains("update badge count"));
    }

    @Test
    public void newerVersionOffersTheStoreAndOneCheckRunsAtATime() {
        AppManager.checkVersionInfo(CONFIG_URL + "version.json", "gapps", activity);
        // The second call is turned away by the flag the first call set, so only one dialog
        // appears.
        AppManager.checkVersionInfo(CONFIG_URL + "version.json", "gapps", activity);
        Phone.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the message, which starts with a newline.
        assertEquals("\nA new version is out.", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The positive button starts the store listing and clears isChecking so that later checks
        // can run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calsatra.gapps", store.getDataString());
        assertFalse(AppManager.isChecking);
    }

    @Test
    public void forcedUpdateHasOnlyTheStoreButton() throws Exception {
        // With force true the Later choice is hidden, and isChecking stays set while the dialog is
        // up.
        serve("forced.json", "{\"app\":\"gapps\",\"platform\":\"android\",\"version\":\"1.1.0\","
                + "\"link\":\"market://details?id=com.calsatra.gapps\",\"message\":\"Update now.\",\"force\":true}");
        AppManager.checkVersionInfo(CONFIG_URL + "forced.json", "gapps", activity);
        Phone.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        assertTrue(AppManager.isChecking);
    }

    @Test
    public void noNewerEntryForThisAppOnAndroidShowsNothingAndLetsTheNextCheckRun() throws Exception {
        // Of the three entries only the last is for this app on android, and its 1.0.0 is not
        // newer than the installed version, so no dialog shows.
        serve("none.json", "{\"app\":\"gapps\",\"platform\":\"ios\",\"version\":\"9.9.9\",\"force\":true},"
                + "{\"app\":\"other\",\"platform\":\"android\",\"version\":\"9.9.9\",\"force\":true},"
                + "{\"app\":\"gapps\",\"platform\":\"android\",\"version\":\"1.0.0\",\"force\":true}");
        AppManager.checkVersionInfo(CONFIG_URL + "none.json", "gapps", activity);
        Phone.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AppManager.isChecking);

        // With the flag cleared, the ordinary version.json still produces its dialog.
        AppManager.checkVersionInfo(CONFIG_URL + "version.json", "gapps", activity);
        Phone.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void versionsCompareByTheirPartsAndOneThatIsNotNumbersLetsTheNextCheckRun() throws Exception {
        // 2.0 against 1.0.0 is compared part by part: 2 beats 1 at the first part.
        serve("major.json", "{\"app\":\"gapps\",\"platform\":\"android\",\"version\":\"2.0\",\"force\":false}");
        AppManager.checkVersionInfo(CONFIG_URL + "major.json", "gapps", activity);
        Phone.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // 2.0 is newer than 1.0.0

        // The open dialog left isChecking set, so it is cleared by hand before the next check.
        AppManager.isChecking = false;
        serve("beta.json", "{\"app\":\"gapps\",\"platform\":\"android\",\"version\":\"1.0.1-beta\",\"force\":false}");
        AppManager.checkVersionInfo(CONFIG_URL + "beta.json", "gapps", activity);
        Phone.settle();
        // The count stays at 1 because getShownDialogs keeps the first dialog and 1.0.1-beta,
        // having a part that is not a number, adds none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(AppManager.isChecking);
    }

    @Test
    public void emptyVersionUrlOnlyLogs() {
        Logger.clear();
        AppManager.checkVersionInfo("", "gapps", activity);
        Phone.settle();
        // The first 22 characters of the log text are dropped before comparing, which leaves only
        // the message.
        assertEquals("checkVersionInfo : url is empty.", Logger.getLogText().substring(22).trim());
        assertFalse(AppManager.isChecking);
    }

    private static void serve(String name, String entries) throws Exception {
        Path file = Backend.FILES.resolve("config").resolve(name);
        // The array is quoted into a JSON string, so AppVersionInfo holds a string; for example,
        // entries {"version":"2.0"} become {"AppVersionInfo":"[{\"version\":\"2.0\"}]"}.
        String list = JSONObject.quote("[" + entries + "]");
        Files.writeString(file, "{\"AppVersionInfo\":" + list + "}");
        // The file stays in the server's folder for the rest of the JVM run and is removed at
        // exit, so later tests can still fetch it.
        file.toFile().deleteOnExit();
    }

    private CommonWebview webScreen() {
        Intent intent = new Intent(app, CommonWebview.class).putExtra("url", "https://live.appservice.example/index.aspx");
        // Only create() runs, so the screen is not resumed; the tests call checkAppPermission on
        // it directly.
        return Robolectric.buildActivity(CommonWebview.class, intent).create().get();
    }

    @Test
    public void refusedPermissionShowsItsMessageAndItsButtonSendsTheAppHome() {
        // The server is expected to refuse gapps, which brings up the refusal dialog.
        webScreen().checkAppPermission("gapps");
        Phone.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device is not allowed to use gapps.", ((TextView) shadowOf(dialog).getView()).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Besides going home, the app kills its own process, which the shadow records instead of
        // carrying out.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cancellingTheRefusalAlsoSendsTheAppHome() {
        webScreen().checkAppPermission("gapps");
        Phone.settle();
        ShadowDialog.getLatestDialog().cancel();
        Phone.settle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void failedPermissionRequestDoesNothing() throws Exception {
        // With the server stopped the request fails; the finally block starts it again so that the
        // tests after this one still reach it.
        Backend.stop();
        try {
            webScreen().checkAppPermission("gapps");
            Phone.settle();
            assertTrue(Logger.getLogText().contains("[checkAppPermission] error"));
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void usageLogsReachTheStandInOncePerRule() throws Exception {
        DeviceInfo.setContext(activity); // a new process: earlier tests' context and cache are gone
        LogManager.setContext(activity);
        LogManager.setServiceMode(1); // as MainView sets it
        // Lines already in the server's log from earlier tests or runs are counted first so that
        // they can be skipped.
        int before = Backend.usageLog().size();

        LogManager.logForLogin("gapps");
        Phone.settle();
        LogManager.logForActive("gapps");
        Phone.settle();
        LogManager.logForActive("gapps"); // within a minute of the last one sent
        Phone.settle();
        // activeAt is taken after the last active call and the 50 ms sleep follows it, so the
        // playtime sent must be at least 50.
        long activeAt = System.currentTimeMillis();
        Thread.sleep(50);
        LogManager.logForPlaytime("gapps");
        long playtimeAt = System.currentTimeMillis();
        Phone.settle();
        LogManager.logForPlaytime("gapps"); // no active since the last one
        Phone.settle();

        // Keeps only the lines this test added, in the order the server wrote them.
        List<String> sent = Backend.usageLog().subList(before, Backend.usageLog().size());
        assertEquals(3, sent.size());
        String[] types = {"login", "active", "playtime"};
        for (int i = 0; i < types.length; i++) {
            JSONObject line = new JSONObject(sent.get(i));
            assertEquals(types[i], line.getString("log_type"));
            assertEquals("gapps", line.getString("build_id"));
            assertEquals("android", line.getString("build_type"));
        }
        long playtime = Long.parseLong(new JSONObject(sent.get(2)).getString("log_value"));
        // log_value must be at least the 50 ms slept and at most the gap from activeAt to
        // playtimeAt plus 50 ms of slack.
        assertTrue(playtime >= 50 && playtime <= playtimeAt - activeAt + 50);
    }
}
