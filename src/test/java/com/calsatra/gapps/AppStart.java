/*
 * Drives the app under Robolectric from its launcher intent for a set stretch of simulated time,
 * and prints every screen, dialog, outgoing intent and new log line to standard output. start()
 * boots the phone through Phone and then runs rounds of 250 ms: it advances the main looper, runs
 * queued background work, builds each activity the app asked for, and prints dialogs not seen
 * before. show and showDialog walk a window's view tree through showView. All of them print
 * pending log lines first, so the log appears before the screen it produced. Between rounds only
 * two things are kept: the dialogs already printed and how many log lines were printed.
 */
package com.calsatra.gapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.gapps.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as the phone would (README: "Start the app"): the launcher activity from the
 * manifest, the clock running, and each activity the app starts built from its intent. It prints
 * each screen, dialog and intent, and the app's log. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class AppStart {
    /**
     * Simulated run length in ms, read from the run.ms system property; with the default of 20000
     * the loop below makes 80 rounds of 250 ms.
     */
    private static final long RUN_MS = Long.getLong("run.ms", 20000);

    /**
     * ShadowDialog.getShownDialogs returns every dialog shown so far, so this set stops each one
     * from being printed again in later rounds.
     */
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    /**
     * Index of the next Logger line to print; printLog moves it forward so that each line is
     * printed once.
     */
    private int logShown = 0;

    @Test
    public void start() {
        Application app = Phone.boot();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch);
        show(Phone.start(launch));
        // Each round moves the clock 250 ms, so delayed posts such as a splash timer fire in the
        // round they fall due; settle then runs background requests and their main-thread results
        // before the loop looks at what the app started.
        for (long ms = 0; ms < RUN_MS; ms += 250) {
            Phone.advance(250);
            Phone.settle();
            // Phone.started drains the started intents, oldest first, so each one is handled
            // exactly once; an activity built here may start others, and the next round picks
            // those up.
            for (Intent intent : Phone.started()) {
                Activity next = Phone.start(intent);
                // start returns null for an intent with no component or one outside the app's
                // package, such as a market ACTION_VIEW, and such intents are printed with their
                // data instead of built.
                if (next == null) {
                    System.out.println("intent to the system: " + intent + " data: " + intent.getDataString());
                } else {
                    show(next);
                }
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialogsSeen.add(dialog)) {
                    showDialog(dialog);
                }
            }
            // Prints log lines written during the round that no screen or dialog print has already
            // flushed.
            printLog();
        }
    }

    private void show(Activity activity) {
        printLog();
        System.out.println("== screen " + activity.getClass().getSimpleName());
        showView(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints one line for a visible view and then recurses into its children; a view that is not
     * VISIBLE is skipped together with its whole subtree.
     */
    private void showView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids whose top byte is 0x7f are looked up by entry name; any other id,
        // including View.NO_ID, gives an empty name, and the view then prints only if it is a
        // WebView or a TextView with text.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // WebView is tested first so that its recorded post and load print instead of the generic
        // line; the shadow is the PostRecordingWebView installed by @Config.
        if (view instanceof WebView) {
            PostRecordingWebView web = Shadow.extract(view);
            System.out.println(indent + "web " + name + ": posted to " + web.getLastPostedUrl()
                    + " data " + web.getLastPostedData() + "; loaded " + web.getLastLoadedUrl());
        } else if (view instanceof TextView && (!name.isEmpty() || ((TextView) view).getText().length() > 0)) {
            // Buttons and other TextView subclasses also print here under their own class name,
            // for example Button: "Later" when unnamed.
            System.out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " " + name) + ": \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && !name.isEmpty()) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // The resource id comes from the drawable's shadow. A value of 0 means there is no
            // drawable or it was not made from a resource, and then the drawable's toString (or
            // "null") is printed; the splash image, for example, prints as image image_main:
            // com.calsatra.gapps:drawable/splash1.
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            System.out.println(indent + "image " + name + ": "
                    + (res > 0 ? view.getResources().getResourceName(res) : String.valueOf(drawable)));
        } else if (!name.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented one more level only under a named view, so unnamed wrapper
                // layouts add no depth.
                showView(group.getChildAt(i), name.isEmpty() ? indent : indent + "  ");
            }
        }
    }

    /**
     * Called once per dialog, because start() checks dialogsSeen first.
     */
    private void showDialog(Dialog dialog) {
        printLog();
        System.out.println("== dialog");
        showView(dialog.getWindow().getDecorView(), "  ");
    }

    private void printLog() {
        // Logger keeps its whole text, so the text is split again on each call and only lines at
        // or past logShown are printed; blank lines are skipped but still counted.
        String[] lines = Logger.getLogText().split("\n");
        for (; logShown < lines.length; logShown++) {
            if (!lines[logShown].isEmpty()) {
                System.out.println("log " + lines[logShown]);
            }
        }
    }
}
