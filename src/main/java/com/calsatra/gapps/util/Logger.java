/*
 * Keeps an in-memory, time-stamped history of log lines and mirrors each line to Logcat. Callers
 * use logMessage, which drops null or empty text and passes the rest to write with the fixed tag.
 * getLogText returns the history, and clear empties it; these synchronized methods share one list
 * under the class lock.
 */
package com.calsatra.gapps.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class Logger {
    private static Logger instance = null;

    private static String logTag = "GPLog";
    private static ArrayList<String> logEntries = new ArrayList<String>();

    public static synchronized void clear() {
        if (logEntries.size() > 0) {
            logEntries.clear();
        }
    }

    public static void logMessage(String content) {
        if (content != null && content.length() > 0) {
            write(logTag, content);
        }
    }

    // Requests log from their background threads too, so the entries change one call at a time.
    public static synchronized void write(String tagValue, String content) {
        if (content.length() > 0) {
            // One oldest entry is removed before each add once the size exceeds 10000. At 10001
            // entries it trims to 10000 and then adds one, so the list stays at 10001.
            if (logEntries.size() > 10000) {
                trimEntries();
            }

            if (logEntries == null) {
                logEntries = new ArrayList<String>();
            }

            Calendar c = Calendar.getInstance();
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String entry = String.format("[%s] ", dt.format(c.getTime())) + content;

            logEntries.add(entry);
            appendToFile(entry);

            // Logcat gets the bare content under the given tag; only the stored entry carries the
            // timestamp.
            Log.d(tagValue, content);
        }

    }

    /**
     * Each entry is followed by a newline, and an empty history gives an empty string.
     */
    public static synchronized String getLogText() {
        Iterator<String> iterator = logEntries.iterator();
        String buffer = "";

        while (iterator.hasNext()) {
            buffer += iterator.next();
            buffer += "\n";
        }

        return buffer;
    }

    private static void appendToFile(String message) {

    }

    private static void trimEntries() {
        logEntries.remove(0);
    }
}
