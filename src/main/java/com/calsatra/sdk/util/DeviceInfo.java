/*
 * Collects device and app facts and keeps small values across runs. A static context, set through
 * setContext, backs the long cache in the "cache" preferences. getDeviceUuid takes its own context
 * and picks an id by API level. On API 26 and up it returns Build.SERIAL, and when that is empty
 * or "unknown" it reads or creates uuid.txt in the public Downloads folder. Below API 26 it reads
 * or creates a device_id entry in the device_id.xml preferences. Both fallbacks derive a new id
 * from the Android ID, else the telephony device id, else a random UUID, and store it so later
 * calls return the same value.
 */
package com.calsatra.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Shared by getCacheLong and setCacheLong. Until setContext is called, getCacheLong returns -1
     * and setCacheLong drops the value.
     */
    public static Context context = null;

    private static String CACHE_PREFS_NAME = "cache";

    /**
     * Returns -1 when no context is set and 0 for a key that was never stored, so a caller cannot
     * tell a stored 0 from a missing key.
     */
    public static long getCacheLong(String name) {

        if (context == null) {
            return -1;
        }

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_NAME, 0);
        long value = prefs.getLong(name, 0);
        Logger.logMessage("[getCacheDataLong] key : " + name + " value : " + value);
        return value;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }


    public static void setCacheLong(String key, long val) {

        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(CACHE_PREFS_NAME, 0).edit();
            editor.putLong(key, val);
            // commit() writes synchronously, so the value is on disk before the log line runs.
            editor.commit();
            Logger.logMessage("[setCacheDataLong] key : " + key + " value : " + val);
        }

    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

	/**
	 * Returns versionName and versionCode as "name(code)", for example "1.2.0(15)". A failed
	 * package lookup keeps the defaults and gives "(0)". A null context gives "".
	 */
	public static String getAppVersion(Context context) {
		if (context == null)
			return "";
		String appVersionName = "";
		int appVersionCode = 0;

		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersionCode = pinfo.versionCode;
			appVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        return String.format("%s(%d)", appVersionName, appVersionCode);
    }

	/**
	 * Writes the id to Downloads/uuid.txt with the platform default charset, replacing any earlier
	 * content, and returns false on any IOException.
	 */
	public static boolean saveUuidToFile(String uuid) {
		boolean result = false;

		try {
			File file = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString()
							+ "/uuid.txt");
			// Returns false without failing when the file already exists, and the FileOutputStream
			// below truncates it either way.
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(uuid);
			myOutWriter.close();
			fOut.close();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	// read uuid from file
	public static String readUuidFromFile() {
		// Same path that saveUuidToFile writes to.
		File file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).toString()
						+ "/uuid.txt");
		// A missing file gives "", so getDeviceUuid goes on to create a new id.
		if (!file.exists()) {
			Logger.logMessage(String.format("[getUUID] %s is not found.", file));
			return "";
		}

		String receiveString = "";

		FileReader fileReader = null;
		try {
			fileReader = new FileReader(file);

			BufferedReader bufferedReader = new BufferedReader(fileReader);

			// Only the first line is read, and saveUuidToFile writes no line break, so this is the
			// whole id. readLine returns null for an empty file, and that null is returned as is.
			receiveString = bufferedReader.readLine();
			Logger.logMessage("[getUUID] uuid : " + receiveString);

			bufferedReader.close();
			fileReader.close();

		} catch (Exception e) {
			e.printStackTrace();
			// getDeviceUuid checks for this marker and turns it into an empty id instead of making
			// a new one.
			receiveString = "error";
		}

		return receiveString;
	}

	/**
	 * Returns "" for a null context.
	 */
	public static String getDeviceUuid(Context context) {
		if (context == null)
			return "";

		// on API 26+ use the hardware serial, falling back to a uuid stored in a file
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String serial = Build.SERIAL;
			Logger.logMessage("serial : " + serial);
			// Any other serial, whatever its form, is returned unchanged.
			if (serial == null || serial.length() <= 0 || serial.equals("unknown")) {

                UUID uuid = null;

                // Locking on the class serialises the read-or-create of uuid.txt across threads.
                synchronized (DeviceInfo.class) {
                    if (uuid == null) {

                        String uuidFromFile = readUuidFromFile();
                        // Null from an empty file and "" from a missing file both fall through to
                        // creating a new id.
                        if (uuidFromFile != null && uuidFromFile.length() > 0) {
                            if (uuidFromFile.equals("error")) {
                                return "";
                            }
                            Logger.logMessage("[id != null] uuid : " + uuidFromFile);
                            return uuidFromFile;
                        }

                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case
                        // fallback on deviceId,
                        // unless it's not available, then fallback on a random
                        // number which we store
                        // to a file
                        try {
                            // A missing Android ID or one equal to this constant is not used. The telephony
                            // device id is used instead, or a random uuid if that is null.
                            // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same
                            // input always yields the same id.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                Logger.logMessage("[!9774d56d682e549c.equals(androidId)] uuid : " + uuid);
                            } else {
                                // getDeviceId needs the READ_PHONE_STATE permission; without it
                                // the id is a random one.
                                final String deviceId = ((TelephonyManager)
                                        context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                                Logger.logMessage("[getDeviceUUID] uuid : " + uuid);
                            }
                        } catch (UnsupportedEncodingException e) {
                            // The "utf8" charset name is always supported by the JVM, so this
                            // wraps a checked exception that should not occur.
                            throw new RuntimeException(e);
                        } catch (SecurityException e) {
                            // The random id is still saved below, so later calls read it back
                            // rather than drawing another.
                            uuid = UUID.randomUUID();
                        }

                        // The boolean result is ignored. If the write fails, the next call finds
                        // no file and derives or draws the id again.
                        saveUuidToFile(uuid.toString());
                    }
                }

                // The fallback id replaces serial so that a single return serves both cases.
                serial = uuid.toString();
			}

			return serial;
		} else {
            UUID uuid = null;
            synchronized (DeviceInfo.class) {
                if (uuid == null) {
                    // This is a separate preferences file from the "cache" one used by the long
                    // cache.
                    final SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);
                    // A stored id always wins, so even a random id stays the same across calls.
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                        Logger.logMessage("[id != null] uuid : " + uuid);
                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case
                        // fallback on deviceId,
                        // unless it's not available, then fallback on a random
                        // number which we store
                        // to a prefs file
                        try {
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                Logger.logMessage("[!9774d56d682e549c.equals(androidId)] uuid : " + uuid);
                            } else {
                                final String deviceId = ((TelephonyManager)
                                        context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                                Logger.logMessage("uuid : " + uuid);
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        } catch (SecurityException e) {
                            // no device id without READ_PHONE_STATE: a random number
                            uuid = UUID.randomUUID();
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString("device_id", uuid.toString()).commit();
                    }
                }
            }

            return uuid.toString();
		}

	}

    public static String getOsVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
    	return android.os.Build.MODEL;
   	}

    private static String SHARED_PREFS_NAME = "GAMEHELPER_SHARED_PREFS";
    private static String SIGN_IN_CANCELLATIONS_KEY = "KEY_SIGN_IN_CANCELLATIONS";

    public static int BUTTON_POSITIVE = 1;
    public static int BUTTON_NEGATIVE = 2;
    public static int BUTTON_NONE = 0;
}
