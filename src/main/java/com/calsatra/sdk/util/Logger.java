/*
 * Keeps an in-memory list of timestamped log lines and mirrors each message to logcat. Nothing is
 * logged when LogManager reports service mode 1. logMessage routes every message through
 * logWithTag under the default tag.
 */
package com.calsatra.sdk.util;

import android.util.Log;

import com.calsatra.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Logger {

	private static Logger instance = null;

	private static ArrayList<String> logEntries = new ArrayList<String>();

	private static String TAG = "GPLog";

	private static void removeOldest() {
		logEntries.remove(0);
	}

	public static void logMessage(String msg) {
		if (msg == null || msg.length() <= 0)
			return;

		logWithTag(TAG, msg);
	}

	// Requests log from their background threads too, so one entry is added at a time.
	@SuppressWarnings("deprecation")
	public static synchronized void logWithTag(String tag, String msg) {
		int mode = LogManager.getServiceMode();

		// nothing is logged in service mode 1
		if (mode == 1) {
			return;
		}
		if (msg.length() <= 0) {
			return;
		}
		// One oldest entry is dropped per call once the size passes 10000, so the list holds at
		// most 10001 entries.
		if (logEntries.size() > 10000) {
			removeOldest();
		}
		if (logEntries == null) {
			logEntries = new ArrayList<String>();
		}

		Calendar cal = Calendar.getInstance();
		// The stored entry carries this timestamp. Logcat gets the bare message because it stamps
		// lines itself.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = fmt.format(cal.getTime());

		String entry = String.format("[%s] ", formattedDate) + msg;
		logEntries.add(entry);
		onLogEntry(entry);

		Log.d(tag, msg);
	}

	private static void onLogEntry(String entry) {
		// no-op
	}

}
