/*
 * Provides static helpers for an Android app: cached string settings, dialogs and toasts,
 * screenshots, log files, the app version label and a device identifier. init must run first,
 * because it stores the context that the settings and log-mail helpers rely on, and it starts the
 * background fetch that fills the cached advertising id. getDeviceUUID picks its id source by SDK
 * level: the serial, then uuid.txt in Downloads (shared with getUuidFromFile and writeUuidFile), a
 * private prefs file, or the cached advertising id. Dialog clicks are reported through
 * ButtonCallback.
 */
package com.calsatra.gapps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.gapps.core.Define;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
	/**
	 * Set only by init; until then the cache getter returns "", and the cache setter and
	 * sendLogFileToEmail do nothing.
	 */
	public static Context appContext = null;
	/**
	 * Name of the SharedPreferences file shared by getCacheDataString and setCacheDataString.
	 */
	private static String prefsName = "cache";
	private static String gameHelperPrefsName = "GAMEHELPER_SHARED_PREFS";
	
	private static String signInCancellationsKey = "KEY_SIGN_IN_CANCELLATIONS";
	
	/**
	 * The dialog helpers do not pass these values to ButtonCallback; they pass the string resource
	 * id of the button that was pressed.
	 */
	public static int BUTTON_POSITIVE = 1;
	public static int BUTTON_NEGATIVE = 2;
	public static int BUTTON_NONE = 0;

	// Cached advertising id
	private static String advertisingId = "";
	
	/**
	 * Reads the first line of uuid.txt in the public Downloads folder and returns "" when the file
	 * is absent. An empty file yields null because readLine returns null at end of stream.
	 */
	public static String getUuidFromFile(){
		String uuid = "";
		String root_sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		File uuidFile = new File(root_sd + "/uuid.txt");
		if(uuidFile.exists() == false){
			Logger.logMessage(String.format("[getUUID] %s is not found.", uuidFile));
			return uuid;
		}
		
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(uuidFile);
			bufferedReader = new BufferedReader(fileReader);
			
			uuid = bufferedReader.readLine();
			Logger.logMessage("[getUUID] uuid : " + uuid);

			bufferedReader.close();
			fileReader.close();

		} catch (Exception e) {
			e.printStackTrace();
			// The "error" marker lets getDeviceUUID tell a failed read apart from a missing file;
			// it turns this marker into "".
			uuid = "error";
		}
		
		return uuid;
	}
	
	/**
	 * Copies the window's root view into a bitmap and writes it as a PNG under Screenshots on
	 * external storage. Returns the full path, or "" for a null activity or any I/O failure.
	 */
	public static String saveScreenshot(Activity activity){
		if(null == activity)
			return "";
		
		String fileName = "";
		
		View view = activity.getWindow().getDecorView();

		View rootView = view.getRootView();
		// The drawing cache is switched on only long enough to build the bitmap from it, then
		// switched off again.
		rootView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);

		try {
			String fileRoot = Environment.getExternalStorageDirectory().toString()
					+ "/Screenshots/";
			
			// The current time in milliseconds makes the name unique for each call, so earlier
			// screenshots are kept; saveBisScreenshot always reuses one name.
			String imageName = "screenshot" + System.currentTimeMillis() + ".png";
			
			fileName = fileRoot + imageName;

			File directory = new File(fileRoot, "");
			// If mkdirs fails, opening the stream below throws FileNotFoundException and the
			// method returns "".
			if (!directory.exists()) {
				directory.mkdirs();
			}

			File file = new File(fileRoot, imageName);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
			return fileName;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}


	/** Returns the string with specified resource key. */
	public static String getStringResource(Context context, int resourceID){
		if(null == context)
			return "";
		
		return context.getResources().getString(resourceID);
	}

	/**
	 * Returns "" both for a missing key and when init has not run, so callers cannot tell these
	 * cases apart.
	 */
	public static String getCacheDataString(String key){
		if(null == appContext)
			return "";
		
		SharedPreferences pref = appContext.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		String value = pref.getString(key, "");
		Logger.logMessage("[getCacheDataString] key : "+key+" value : " + value);
		return value;
	}
	
	/** AppHelper 클래스의 초기화, 시작. */
	public static void init(Context context){
		// Starts the advertising id fetch early so that getDeviceUUID on 8.1 and later can find
		// the value already cached.
		appContext = context;

		getAdvertisingId(context);
	}
	
	/** 다이얼로그를 표시한다. */
	public static void showDialogWithTwoButtons(String msg, int positiveId,
			int negativeId, Context context, AppHelper.ButtonCallback callback) {
		// With a null context no dialog appears and the callback is never called.
		if (null != context) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The leading newline adds a blank line that countLines includes: "Hi" becomes "\nHi",
			// which splits into "" and "Hi", so the view gets 2 lines.
			String newMsg = "\n" + msg;
			TextView tv = new TextView(context);
			tv.setLines(countLines(newMsg));
			tv.setText(newMsg);
			tv.setGravity(Gravity.CENTER);
			tv.setTop(10);
			tv.setLeft(10);
			builder.setView(tv);
			// Not cancelable, so the back key cannot dismiss the dialog; only a button closes it.
			builder.setCancelable(false);

			// Passing -1 as either id leaves that button out.
			if (positiveId != -1) {
				builder.setPositiveButton(positiveId,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int button) {
								if (null != callback)
									callback.onButtonClicked(positiveId);
							}
						});
			}

			if (negativeId != -1) {
				builder.setNegativeButton(negativeId,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int button) {
								if (null != callback)
									callback.onButtonClicked(negativeId);
							}
						});
			}

			builder.show();
		}
	}
	
	/** 다이얼로그를 표시한다. */
	public static void showDialogWithPositiveButton(String msg, final int positiveId, Context context,
			AppHelper.ButtonCallback callback) {
		// Same centred-text layout as the two-button version, but it always adds a single positive
		// button.
		if (null != context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String newMsg = "\n" + msg;
			TextView tv = new TextView(context);
			tv.setLines(countLines(newMsg));
			tv.setText(newMsg);
			tv.setGravity(Gravity.CENTER);
			tv.setTop(10);
			tv.setLeft(10);
			builder.setView(tv);
			builder.setCancelable(false);

			builder.setPositiveButton(positiveId,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int button) {
							if (null != callback)
								callback.onButtonClicked(positiveId);
						}
					});

			builder.show();
		}
	}
	
	/**
	 * Receives the string resource id of the clicked button, as passed to the dialog helper.
	 */
	public interface ButtonCallback {
		public void onButtonClicked(int buttonId);
	}
	
	public static void setCacheDataString(String key, String value){
		if(null == appContext)
			return;
		
		SharedPreferences pref = appContext.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so getCacheDataString sees the new value as soon as this
		// returns.
		editor.commit();
		Logger.logMessage("[setCacheDataString] key : "+key+" value : " + value);
	}
	
	/**
	 * Empty keys and values are skipped, so "" is never stored; key and value must be non-null,
	 * because length() is called on both before the JSON put.
	 */
	public static void putJsonString(JSONObject json, String key, String value){
		if(json != null){
			if(key.length() > 0 && value.length() > 0){
				try {
					json.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Same capture as saveScreenshot, but the file is always BIS/screenshot.png, so each call
	 * overwrites the previous image.
	 */
	public static String saveBisScreenshot(Activity activity){
		if(null == activity)
			return "";
		
		String fileName = "";
		
		View view = activity.getWindow().getDecorView();

		View rootView = view.getRootView();
		rootView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);

		try {
			String fileRoot = Environment.getExternalStorageDirectory().toString()
					+ "/BIS/";
			
			String imageName = "screenshot" + ".png";
			
			fileName = fileRoot + imageName;
			
			Logger.logMessage("[saveScreenshotEx] fileRoot : " + fileRoot);

			File directory = new File(fileRoot, "");
			if (!directory.exists()) {
				directory.mkdirs();
			}

			File file = new File(fileRoot, "screenshot" + ".png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
			return fileName;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getAppVersion(Context context){
        if(null == context)
            return "";
        
        String version = "";
        int code = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            version = pInfo.versionName;
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The build type is compared case-insensitively. For example, versionName "1.2.0" with
        // code 15 gives "1.2.0(15)" for "live" or "LIVE", and "1.2.0(15)-dev" for "dev". A missing
        // package leaves the name "" and the code 0.
        if(Define.BUILD_TYPE.toLowerCase().equals("live") == true){
            version = String.format("%s(%d)", version, code);
        }else{
            version = String.format("%s(%d)-%s", version, code, Define.BUILD_TYPE);
        }
        
        return version;
    }
	
	public static void showToast(Context context, int resourceId) {
		if(null != context) {
			Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes the log to LOG_FILENAME at the sdcard root. createNewFile does nothing if the file
	 * already exists, and a plain FileOutputStream truncates it, so every call replaces the old
	 * content. Returns false on IOException.
	 */
	static public boolean writeLogFile(String log) {
		boolean result = true;
		try {
			File logFile = new File("/sdcard/" + Define.LOG_FILENAME);
			logFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(logFile);
			OutputStreamWriter writer = new OutputStreamWriter(fos);

			try {
				writer.append(log);
			} finally {
				// Closing the writer flushes its buffered characters to fos before fos itself is
				// closed.
				writer.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	public static String getDeviceUUID(Context ctx){
		if(null == ctx){
			return "";
		}
		
		String id = null;
		UUID uuid = null;
		
		// Only Android 8.0 exactly takes this branch; 8.1 and later use the advertising id, and
		// older versions use the prefs file.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O ) {//안드로이드 8.0 기기
			String serial = android.os.Build.SERIAL;
			Logger.logMessage("[getDeviceUUID] serial : " + serial);
			// The fallback order is uuid.txt, then the Android ID, then the telephony device id,
			// then a random UUID.
			if(serial == null || serial.length() <= 0 || serial.equals("unknown") == true){
				if (id == null) {
                    synchronized (com.calsatra.sdk.util.DeviceInfo.class) {
                    	if (id == null) {
							String str = getUuidFromFile();
							if(str != null && str.length() > 0){
								// On a read failure the method returns "" instead of creating a
								// new id, so a file that exists is never overwritten here.
								if(str.equals("error") == true)
									return "";
								id = str;
								Logger.logMessage("[id != null] uuid : " + id);
								return id;
							}
                    		final String androidId = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );

                            // Use the Android ID unless it's broken, in which case fallback on deviceId,
                            // unless it's not available, then fallback on a random number which we store
                            // to a file
                            try {
                                // nameUUIDFromBytes builds an MD5-based (version 3) UUID, so the
                                // same Android ID always maps to the same UUID.
                                if ( androidId != null && !"9774d56d682e549c".equals(androidId) ) {
                                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                    Logger.logMessage("[!9774d56d682e549c.equals(androidId)] uuid : " + uuid);
                                } else {
                                    // getDeviceId needs READ_PHONE_STATE; without it a
                                    // SecurityException is thrown and a random UUID is used
                                    // instead.
                                    final String deviceId = ((TelephonyManager)ctx.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                                    uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                                    Logger.logMessage("[getDeviceUUID] uuid : " + uuid);
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Every Java runtime supports UTF-8, so this only rethrows the
                                // checked exception as an unchecked one.
                                throw new RuntimeException(e);
                            } catch (SecurityException e) {
                                // no device id without READ_PHONE_STATE: a random number
                                uuid = UUID.randomUUID();
                            }

                            // Saving the UUID lets later calls return it through the
                            // getUuidFromFile branch above. The boolean result of the write is
                            // ignored.
                            writeUuidFile(uuid.toString());
                    	}
                    }
				}
				
				id = uuid.toString();
			}
			else
				id = serial;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {//안드로이드 8.1 이상 기기
			// getAdvertisingId returns only what is cached, so this is empty until the background
			// fetch has finished; until then each call also starts another fetch.
			String str = getAdvertisingId(ctx);
			Logger.logMessage("[getDeviceUUID] advertId : " + str);
			id = str;
		}else{
			if (id == null) {
            	synchronized (com.calsatra.sdk.util.DeviceInfo.class) {
                	if (id == null) {
                		// The id lives in a private prefs file named "device_id.xml" under the key
                		// "device_id".
                		final SharedPreferences   prefs = 
                				ctx.getSharedPreferences( "device_id.xml", Context.MODE_PRIVATE);
                		final String storedId = prefs.getString("device_id", null );

                		if (storedId != null) {
                			// Use the ids previously computed and stored in the prefs file
                			uuid = UUID.fromString(storedId);
                			Logger.logMessage("[id != null] uuid : " + uuid);

                		} else {

                			final String androidId = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );

                			// Use the Android ID unless it's broken, in which case fallback on deviceId,
                			// unless it's not available, then fallback on a random number which we store
                			// to a prefs file
                			try {
                				if ( androidId != null && !"9774d56d682e549c".equals(androidId) ) {
                					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                					Logger.logMessage("[!9774d56d682e549c.equals(androidId)] uuid : " + uuid);
                				} else {
                					final String deviceId = ((TelephonyManager)ctx.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                					uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                					Logger.logMessage("[getDeviceUUID] uuid : " + uuid);
                				}
                			} catch (UnsupportedEncodingException e) {
                				throw new RuntimeException(e);
                			} catch (SecurityException e) {
                				// no device id without READ_PHONE_STATE: a random number
                				uuid = UUID.randomUUID();
                			}
                			
                			// After this commit, later calls take the storedId branch instead of
                			// computing the id again.
                			prefs.edit().putString( "device_id", uuid.toString() ).commit();
                		}
                	} 
            	}
			}
			
			id = uuid.toString();
		}
		
		return id;
	}
	
	public static void sendLogFileToEmail(String log) {
		if(null != appContext) {
			try {
				Environment.getExternalStorageDirectory();
				String filename = Define.LOG_FILENAME;
				// The log file is overwritten before the mail intent refers to it, so the
				// attachment always holds the latest log.
				writeLogFile(log);
				String path = "/sdcard/" + filename;
				Logger.logMessage("[sendLogFileToEmail] File : " + path);
				
				Intent i = new Intent(Intent.ACTION_SENDTO);
				i.setType("text/plain");
				i.setData(Uri.parse("mailto:developer@mail.example"));				
				i.putExtra(Intent.EXTRA_TEXT,  "Log file is attached. ");
				i.putExtra(Intent.EXTRA_SUBJECT,  "[GAPPS] Log file");
				i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
	   			// NEW_TASK is required because appContext may not be an Activity.
	   			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   			appContext.startActivity(i);
			} catch(Exception sendingException) {
				Logger.logMessage("[sendLogFileToEmail] Error : "+ sendingException);
			}
		}
	}
		
	/**
	 * Splits on CRLF, CR or LF, with CRLF tried first so it counts as one break. String.split
	 * drops trailing empty strings: "a\n\n" counts 1, and "" counts 1.
	 */
	public static int countLines(String str){
	   String[] lines = str.split("\r\n|\r|\n");
	   return  lines.length;
	}
	
    //Get Advertising Id From Google Play Service on Background Thread
    private static String getAdvertisingId(final Context context){
        // Returns the cached id at once if there is one. Otherwise it starts an AsyncTask and
        // returns the current value, still "" or null, so the result reaches callers only through
        // advertisingId on later calls.
        if(null == context)
            return advertisingId;

        if(advertisingId != null && advertisingId.length() > 0)
            return advertisingId;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo blocks on Google Play services and must not run on the
                    // main thread, which is why it is called inside doInBackground.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    Logger.logMessage("[getAdvertisingId] idInfo : " + adInfo);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String aId = null;
                try {
                    // If the lookup failed, adInfo is null and the NullPointerException is caught
                    // here; advertisingId stays unchanged, so a later call retries the fetch.
                    aId = adInfo.getId();

                    // Written on the background thread and read by callers on other threads
                    // without synchronization.
                    advertisingId = aId;

                    Logger.logMessage("[getAdvertisingId] advertId : " + aId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return aId;
            }

            // The result is delivered only through the static field, so nothing is done on the
            // main thread afterwards.
            @Override
            protected void onPostExecute(String s) {

            }
        }.execute();

        return advertisingId;
    }
    
    /**
     * Overwrites uuid.txt in Downloads with the given text, which getUuidFromFile later reads
     * back. Returns false on IOException.
     */
    public static boolean writeUuidFile(String text) {
        boolean result = true;
        try {
            String root_sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File uuidFile = new File(root_sd + "/uuid.txt");
            
            uuidFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(uuidFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);

            writer.append(text);

            writer.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
}
