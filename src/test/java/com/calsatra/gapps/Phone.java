/*
 * Gives the app what a device would and drives its threads in a repeatable order under
 * Robolectric. boot must run first in each test: it swaps AsyncTask's executor for a paused one,
 * fixes ANDROID_ID, mounts an emptied external storage folder and starts Firebase afresh. After
 * that, advance moves the main looper's clock, settle runs main and background work until neither
 * has any left, and started and start turn the intents the app fired into built activities. The
 * paused executor is the state that boot and settle share.
 */
package com.calsatra.gapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** What the phone does for the app under Robolectric, and no part of the app's own jobs. */
public final class Phone {
    /**
     * Fixed device id, so every boot hands the app the same ANDROID_ID.
     */
    public static final String ANDROID_ID = "5c0ffee0d15ea5e1";
    /**
     * Resolved to an absolute path once, when the class loads.
     */
    private static final Path EXTERNAL_STORAGE = Paths.get("target", "phone-storage").toAbsolutePath();
    /**
     * Replaced at every boot and drained by settle; it is null until the first boot.
     */
    private static PausedExecutorService backgroundThreads;

    private Phone() {
    }

    /**
     * Deletes the folder's tree with the deepest paths first, since reverse order puts each file
     * before its folder, and then creates the folder again. Failed deletes are ignored, and an
     * IOException from walking or creating becomes unchecked.
     */
    private static Path emptied(Path folder) {
        try {
            if (Files.exists(folder)) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A phone always has an ANDROID_ID and, here, its external storage mounted; its
     * FirebaseInitProvider starts Firebase. The app's background tasks wait for {@link #settle()},
     * so that a run gives the same result each time.
     */
    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        backgroundThreads = new PausedExecutorService();
        // AsyncTask work now queues here instead of running on real threads, and runs only when
        // settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(backgroundThreads);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One storage folder for the whole run, emptied at each boot, as libraries that keep its
        // path (FileProvider) expect of a phone.
        ShadowEnvironment.setExternalStorageDirectory(emptied(EXTERNAL_STORAGE));
        // Clearing the Firebase instances first lets each boot initialize a fresh default app
        // without an already-exists error.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        return app;
    }

    public static void advance(long millis) {
        // Runs the main looper tasks that fall due within the given time and moves its clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the app's background tasks (its requests among them) to their end, and their results on the main thread. */
    public static void settle() {
        // Loops because a result posted to the main thread may queue more background work; it
        // stops once runAll finds nothing to run. boot must have run first, or the executor is
        // null.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (backgroundThreads.runAll() > 0);
    }

    /** What the app wrote to logcat under its tag: where the sdk's log shows (it keeps no text of its own). */
    public static String logcat() {
        StringBuilder text = new StringBuilder();
        // Joins only entries under the GPLog tag, one message per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPLog")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** The activities the app asked the system to start since the last call, oldest first. */
    public static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Each intent goes to the front, which reverses the order getNextStartedActivity hands
        // them out in; the queue is empty afterwards, so a second call returns nothing new.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        return intents;
    }

    /** The one started activity whose class is named, or null. */
    public static Intent started(Class<?> type) {
        // Drains all pending intents, so intents for other classes are lost; the first match wins.
        for (Intent intent : started()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Builds the activity an intent names, as the system would start it, or null if it names none of the app's. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        // Intents with no component, such as an implicit ACTION_VIEW, or aimed at another package
        // are left to the system.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible.
            // The named class must be an Activity because the cast is unchecked, and a missing
            // class becomes IllegalStateException.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
