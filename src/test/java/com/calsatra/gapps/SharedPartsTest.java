/*
 * Tests the shared helpers under Robolectric: the in-memory log buffer and its cap, swipe
 * detection, image fetching, both HTTP request classes, logging from several threads, and
 * AppHelper's cache, dialogs and version text. Every test starts from Phone.boot() and an emptied
 * Logger, so log assertions see only what that test wrote. The request tests depend on
 * Backend.start() serving the hosts they call. Phone.settle() and Phone.advance() run queued
 * background work and move the clock, so callbacks are checked only after one of those calls.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calsatra.common.GestureTouchListener;
import com.calsatra.common.ImageLoadTask;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.calsatra.sdk.util.HttpRequest;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The parts the jobs rest on: the log buffer, flings, image loading, requests, and AppHelper. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
    /**
     * Gives each test a fresh directory for the PNG files it writes, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // The booted application is the context for views and AppHelper; clearing the static log
        // buffer makes the line counts below start from zero.
        app = Phone.boot();
        Logger.clear();
    }

    @Test
    public void logBufferStampsEachMessageDropsEmptyOnesAndKeepsTheNewest10001() {
        Logger.logMessage("hello");
        // The empty string and null add no line, so the buffer holds exactly one stamped line: a
        // bracketed year-month-day hour:minute:second stamp, the message, then a newline.
        Logger.logMessage("");
        Logger.logMessage(null);
        assertTrue(Logger.getLogText().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] hello\n"));

        Logger.clear();
        // 10005 messages against a cap of 10001 lines: the four oldest, m0 to m3, are dropped, so
        // the first kept line is m4 and index 10000 holds m10004.
        for (int i = 0; i < 10005; i++) {
            Logger.logMessage("m" + i);
        }
        // split drops the empty string after the final newline, so the array length equals the
        // number of kept messages.
        String[] lines = Logger.getLogText().split("\n");
        assertEquals(10001, lines.length);
        assertTrue(lines[0].endsWith("] m4"));
        assertTrue(lines[10000].endsWith("] m10004"));
    }

    /** Plays a finger moving in a straight line from (0, 0) by (dx, dy) in the given time. */
    private static List<String> fling(float dx, float dy, long millis) {
        // Collects the direction names the listener reports, in order; an empty list means no
        // swipe was recognised.
        List<String> swipes = new ArrayList<>();
        GestureTouchListener listener = new GestureTouchListener(getApplication()) {
            @Override public void onSwipeRight() { swipes.add("right"); }
            @Override public void onSwipeLeft() { swipes.add("left"); }
            @Override public void onSwipeUp() { swipes.add("up"); }
            @Override public void onSwipeDown() { swipes.add("down"); }
        };
        View view = new View(getApplication());
        long down = SystemClock.uptimeMillis();
        float x = 400, y = 400;
        // Event times are built from uptimeMillis, which is the clock MotionEvent times use, so
        // the listener sees the intended spacing.
        listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal steps: event i is at down + millis*i/10 and at the start plus delta*i/10, and
        // only the tenth is ACTION_UP. For example, fling(150, 20, 100) ends at (550, 420) 100 ms
        // after the down event.
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            int action = i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            listener.onTouch(view, MotionEvent.obtain(down, down + millis * i / steps, action, x + dx * i / steps, y + dy * i / steps, 0));
        }
        return swipes;
    }

    @Test
    public void flingsGoByTheLongerAxisPastDistanceAndSpeed() {
        // 150 px in 100 ms is 1500 px/s, and x travel beats y travel, so the sign of dx alone
        // picks right or left.
        assertEquals(List.of("right"), fling(150, 20, 100));
        assertEquals(List.of("left"), fling(-150, 20, 100));
        assertEquals(List.of("down"), fling(20, 150, 100));
        assertEquals(List.of("up"), fling(20, -150, 100));
        assertEquals(List.of("down"), fling(150, 150, 100)); // equal travel counts as vertical
        // Even at 1800 px/s, 90 px is rejected, so the distance needed lies above 90 px and at
        // most 150 px.
        assertEquals(List.of(), fling(90, 0, 50)); // not far enough
        assertEquals(List.of(), fling(150, 0, 2000)); // too slow: 75 px/s
    }

    private File image() throws Exception {
        // The file is 12 px wide and 8 px high, the numbers the two image tests check. PNG ignores
        // the quality value of 100.
        File file = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imageLoadTaskLoadsTheTaggedUrlIntoItsView() throws Exception {
        ImageView view = new ImageView(app);
        // The image's file: URI goes in the view's tag, which is where ImageLoadTask reads the
        // address from.
        view.setTag(image().toURI().toString());
        new ImageLoadTask().execute(view);
        // Lets the task load in the background and post the bitmap to the main thread before the
        // drawable is read.
        Phone.settle();
        assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void fetchBitmapReadsAnImageAndGivesNullForNone() throws Exception {
        assertEquals(8, ImageLoadTask.fetchBitmap(image().toURI().toString()).getHeight());
        // A file that does not exist gives null rather than an exception.
        assertNull(ImageLoadTask.fetchBitmap(new File(folder.getRoot(), "missing.png").toURI().toString()));
    }

    /** Records what a request's callback is told. */
    private static final class Outcome implements HttpRequest.ResponseCallback, com.calsatra.gapps.service.HttpRequest.HttpCallback {
        /**
         * One line per callback, so the assertions check both which callback fired and that it
         * fired only once.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(HttpResponse response, String content) {
            // For a 204 reply with no body this gives "success 204 " with a trailing space.
            calls.add("success " + response.getStatusLine().getStatusCode() + " " + content);
        }

        @Override
        public void onFailure(String message) {
            calls.add("failure " + message);
        }
    }

    @Test
    public void requestsGetAndPostThroughBothHttpClasses() throws Exception {
        Backend.start();
        Outcome get = new Outcome();
        // The service class takes only a URL and a callback and issues a GET.
        com.calsatra.gapps.service.HttpRequest.sendAsyncRequest("http://config.app-portal.example/config/version.json", get);
        Outcome post = new Outcome();
        // new String makes a method value that is not the interned literal, so this succeeds only
        // if the method is matched by content.
        HttpRequest.send("https://api.logapi.example/api/log.aspx", new String("POST"), "{\"log_type\":\"probe\"}", post);
        // An empty file in the directory Backend serves is what the 204 replies below come from.
        File empty = Backend.FILES.resolve("empty.json").toFile();
        empty.createNewFile();
        empty.deleteOnExit();
        Outcome noContent = new Outcome();
        com.calsatra.gapps.service.HttpRequest.sendAsyncRequest("http://config.app-portal.example/empty.json", noContent);
        HttpRequest.send("http://config.app-portal.example/empty.json", "GET", "", noContent);
        // One settle completes all four requests before any assertion.
        Phone.settle();

        assertEquals(1, get.calls.size());
        assertTrue(get.calls.get(0).startsWith("success 200 {\"AppVersionInfo\":"));
        assertEquals(List.of("success 200 {\"code\":\"0\"}"), post.calls); // a method made at run time too
        assertEquals(List.of("success 204 ", "success 204 "), noContent.calls);
        // Backend records posted bodies, and the newest is the probe body sent above.
        List<String> log = Backend.usageLog();
        assertEquals("{\"log_type\":\"probe\"}", log.get(log.size() - 1));

        Phone.advance(10000); // the timeout of a request that has ended tells nothing more
        assertEquals(1, get.calls.size());
    }

    @Test
    public void failedRequestReachesOnFailure() {
        Outcome sdk = new Outcome();
        // An unknown host reaches onFailure in both classes with an empty message.
        HttpRequest.send("http://unknown.example/", "GET", "", sdk);
        Outcome app = new Outcome();
        com.calsatra.gapps.service.HttpRequest.sendAsyncRequest("http://unknown.example/", app);
        Phone.settle();
        assertEquals(List.of("failure "), sdk.calls);
        assertEquals(List.of("failure "), app.calls);
    }

    @Test
    public void requestStillRunningAfterTenSecondsFailsWithAnEmptyMessage() {
        Outcome sdk = new Outcome();
        HttpRequest.send("https://api.logapi.example/api/log.aspx", "POST", "{}", sdk);
        Outcome app = new Outcome();
        com.calsatra.gapps.service.HttpRequest.sendAsyncRequest("http://config.app-portal.example/config/version.json", app);
        // At 9900 ms neither request has answered; the extra 200 ms passes 10000 ms, and both fail
        // with an empty message.
        Phone.advance(9900);
        assertTrue(sdk.calls.isEmpty() && app.calls.isEmpty());
        Phone.advance(200);
        assertEquals(List.of("failure "), sdk.calls);
        assertEquals(List.of("failure "), app.calls);
        Phone.settle(); // the cancelled requests tell nothing more
        assertEquals(1, sdk.calls.size());
        assertEquals(1, app.calls.size());
    }

    /** Two threads log 4000 messages each at once, as requests do from their background threads. */
    private static void logFromTwoThreads(java.util.function.IntConsumer log) throws Exception {
        // Both threads block on this latch, so they start appending at the same moment and their
        // writes interleave.
        java.util.concurrent.CountDownLatch start = new java.util.concurrent.CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    // An interrupted thread returns without logging, which would show up as a
                    // short count.
                    return;
                }
                for (int i = 0; i < 4000; i++) {
                    log.accept(i);
                }
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        for (Thread thread : threads) {
            // Joining both threads makes every append visible before the caller counts.
            thread.join();
        }
    }

    @Test
    public void bothLogsKeepEveryEntryLoggedFromTwoThreadsAtOnce() throws Exception {
        logFromTwoThreads(i -> Logger.logMessage("m" + i));
        // 2 threads × 4000 = 8000 lines, below the 10001 cap, so any fewer lines means lost
        // appends.
        assertEquals(8000, Logger.getLogText().split("\n").length);

        com.calsatra.log.LogManager.setServiceMode(0); // the sdk log is silent in the LIVE mode
        // The sdk Logger's private static list is read and emptied by reflection, so the count
        // covers only this run's writes.
        List<String> sdkEntries = ReflectionHelpers.getStaticField(com.calsatra.sdk.util.Logger.class, "logEntries");
        sdkEntries.clear();
        logFromTwoThreads(i -> com.calsatra.sdk.util.Logger.logMessage("m" + i));
        assertEquals(8000, sdkEntries.size());
    }

    @Test
    public void cacheNeedsTheAppContextAndKeepsStrings() {
        AppHelper.appContext = null;
        // With no context the write is dropped and the read gives "".
        AppHelper.setCacheDataString("key", "lost");
        assertEquals("", AppHelper.getCacheDataString("key"));
        AppHelper.init(app);
        // Still empty after init, which shows the earlier write was not kept.
        assertEquals("", AppHelper.getCacheDataString("key"));
        AppHelper.setCacheDataString("key", "kept");
        assertEquals("kept", AppHelper.getCacheDataString("key"));
    }

    @Test
    public void dialogsHandTheirButtonsToTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicked = new ArrayList<>();
        // The callback receives the string resource id of the button that was pressed.
        AppHelper.showDialogWithTwoButtons("Update?", R.string.string_go_appstore, R.string.string_no_appstore, activity, clicked::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog cannot be cancelled, so it closes only through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertEquals(List.of(R.string.string_no_appstore), clicked);

        AppHelper.showDialogWithPositiveButton("Done", R.string.string_confirm, activity, clicked::add);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The one-button dialog shows no negative button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(List.of(R.string.string_no_appstore, R.string.string_confirm), clicked);
    }

    @Test
    public void appVersionTextOfTheLiveBuild() {
        assertEquals("1.0.0(1)", AppHelper.getAppVersion(app));
        // A null context gives "" rather than an exception.
        assertEquals("", AppHelper.getAppVersion(null));
    }

}
