/*
 * Static helpers for an Android app that cache small values in SharedPreferences, report network,
 * time and version details, save screenshots and a log file, show dialogs and toasts, play a sound
 * and produce a device identifier. The static mContext, set through setContext, is shared state:
 * the cache getters and setters, clearAllCache, the one-argument showAlert and sendLogFileToEmail
 * return defaults or do nothing until it is set. setContext also starts a background advertising
 * id lookup whose result lands in ADVERTISING_ID, which getDeviceUUID returns on release O_MR1 and
 * later. The dialog helpers report the pressed button to a CommonCodeHandler as that button's
 * string resource id, and most steps are logged through GPLog.pushLog.
 */
package com.calsatra.gapps.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.gapps.R;
import com.calsatra.gapps.core.Define;
import com.calsatra.gapps.core.Network;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * Preferences file and key where getDeviceUUID keeps the id it derives on releases before O,
	 * so later calls return the same value.
	 */
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * Public and static, so any caller can replace it; every method that reads it returns early
	 * while it is null.
	 */
	public static Context mContext = null;

	/**
	 * The single preferences file behind every getCacheData and setCacheData method; clearAllCache
	 * empties it.
	 */
	private static String PREFERECE_NAME = "cache";
	/**
	 * Only clearAllCache touches this file and key, and only to reset the counter.
	 */
	private static String GAMEHELPER_SHARED_PREFS = "GAMEHELPER_SHARED_PREFS";
	private static String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";

	/**
	 * Network Status. 
	 */
	public static int NETWORK_WIFI = 1;
	public static int NETWORK_MOBILE  = 2;
	public static int NETWORK_NOT_CONNECTED = 0;

	/**
	 * Besides storing the context, this starts the background advertising id lookup, whose result
	 * fills ADVERTISING_ID for later calls.
	 */
	public static void setContext(Context paramContext) {

		mContext = paramContext;
	
		getAdvertisingId(paramContext);
	}

	/**
	 * Check Network Status.
	 */
	public static int checkNetworkStatus(Context paramContext)
	{
		ConnectivityManager connMgr = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active network, which leads straight to
		// NETWORK_NOT_CONNECTED.
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		if (activeNetwork != null) {
			// Only wifi and mobile are recognized; any other active type, such as ethernet, also
			// falls through to NETWORK_NOT_CONNECTED.
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return NETWORK_WIFI;

			else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				return NETWORK_MOBILE;
		}
		return NETWORK_NOT_CONNECTED;
	}	

	/**
	 * Clear All Cache Data.
	 */
	public static void clearAllCache() {		

		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);

		SharedPreferences.Editor settingEditor = settings.edit();
		// commit writes synchronously, so the file is empty by the time this method returns.
		settingEditor.clear().commit();

		SharedPreferences myPrefs = mContext.getSharedPreferences(GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = myPrefs.edit();
		// The counter is set to 0 rather than removed, so readers of that key see 0 afterwards.
		spe.putInt(KEY_SIGN_IN_CANCELLATIONS, 0);	
		spe.commit();

	}

	/**
	 * Get Cache Int Data.
	 */
	public static int getCacheDataInt(String paramCacheKey) {

		// -1 stands for both "no context" and "key not set", so a stored -1 can't be told apart
		// from a missing key.
		int ret = -1;

		if(mContext == null) return ret;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		// SharedPreferences throws ClassCastException if the key holds a value of another type,
		// such as one written by setCacheDataString.
		ret = settings.getInt(paramCacheKey, -1);

		GPLog.pushLog("[getCacheDataInt] key : " + paramCacheKey + " value : " + ret);

		return ret;
	}

	/**
	 * Get Cache Long Data.
	 */
	public static long getCacheDataLong(String paramCacheKey) {

		long ret = -1;

		if(mContext == null) return ret;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		ret = settings.getLong(paramCacheKey, -1);

		GPLog.pushLog("[getCacheDataLong] key : " + paramCacheKey + " value : " + ret);

		return ret;
	}

	/**
	 * Get Cache Float Data
	 */
	public static float getCacheDataFloat(String paramCacheKey) {

		// The same -1 sentinel as the int and long getters, here as a float.
		float ret = -1;

		if(mContext == null) return ret;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		ret = settings.getFloat(paramCacheKey, -1);

		GPLog.pushLog("[getCacheDataFloat] key : " + paramCacheKey + " value : " + ret);

		return ret;
	}

	/**
	 * Get Cache Boolean Data. 
	 */
	public static boolean getCacheDataBool(String paramCacheKey) {

		boolean ret = false;

		if(mContext == null) return ret;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		ret = settings.getBoolean(paramCacheKey, false);

		GPLog.pushLog("[getCacheDataBool] key : " + paramCacheKey + " value : " + ret);

		return ret;
	}

	/**
	 *  Get Cache String Data
	 */
	public static String getCacheDataString(String paramCacheKey) {

		// An empty string is returned both when the key is missing and when no context is set.
		String ret = "";

		if(mContext == null) return ret;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		ret = settings.getString(paramCacheKey, "");

		GPLog.pushLog("[getCacheDataString] key : " + paramCacheKey + " value : " + ret);

		return ret;
	}

	/**
	 * Set Cache Int Data.
	 */ 
	public static void setCacheDataInt(String paramCacheKey, int paramCacheData) {

		// Without a context the write is dropped with no error.
		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);					
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(paramCacheKey, paramCacheData); 
		// commit blocks the calling thread until the file is written; its success result is not
		// checked.
		editor.commit();

		GPLog.pushLog("[setCacheDataInt] key : " + paramCacheKey + " value : " + paramCacheData);
	}

	/**
	 * Set Cache Long Data.
	 */
	public static void setCacheDataLong(String paramCacheKey, long paramCacheData) {

		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);					
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(paramCacheKey, paramCacheData); 
		editor.commit();

		GPLog.pushLog("[setCacheDataLong] key : " + paramCacheKey + " value : " + paramCacheData);
	}

	/**
	 * Set Cache Float Data. 
	 */
	public void setCacheDataFloat(String paramCacheKey, float paramCacheData) {

		// This one is an instance method, unlike the other setters, so it is called on a Util
		// object; it still writes to the same shared cache file.
		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);					
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(paramCacheKey, paramCacheData); 
		editor.commit();

		GPLog.pushLog("[setCacheDataFloat] key : " + paramCacheKey + " value : " + paramCacheData);
	}

	/**
	 * Set Cache Boolean Data.
	 */
	public static void setCacheDataBool(String paramCacheKey, boolean paramCacheData) {

		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);			
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(paramCacheKey, paramCacheData); 
		editor.commit();

		GPLog.pushLog("[setCacheDataBool] key : " + paramCacheKey + " value : " + paramCacheData);
	}

	/**
	 * Set Cache String Data. 
	 */
	public static void setCacheDataString(String paramCacheKey, String paramCacheData) {

		if(mContext == null) return;

		SharedPreferences settings = mContext.getSharedPreferences(PREFERECE_NAME, 0);		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(paramCacheKey, paramCacheData);
		editor.commit();

		GPLog.pushLog("[setCacheDataString] key : " + paramCacheKey + " value : " + paramCacheData);
	}	

	/**
	 * Get Current Timestamp.
	 */
	public static Long getCurrentTimestamp()
	{
		// Integer division truncates to whole seconds: 12345999 ms gives 12345.
		Long tsLong = System.currentTimeMillis() / 1000;
		return tsLong;
	}

	/**
	 * get Current Date.
	 */
	public static String getCurrentDate() {

		// Uses the device's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String current = sdf.format(new Date(System.currentTimeMillis()));

		return current;
	}

	public static String getCurrentDateAndTimeGMT() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Fixing the zone to GMT makes the text independent of the device zone; 09:30 local time
		// in a UTC+9 zone prints as 00:30.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		String current = sdf.format(new Date(System.currentTimeMillis()));

		return current;
	}

	/**
	 * Get Current GMT Region. 
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getCurrnetGMTRegion() {

		int gmtRegion = -1;

		Calendar mCalendar = new GregorianCalendar();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		// The raw offset leaves out daylight saving, so the result is the same all year.
		int mGMTOffset = mTimeZone.getRawOffset();

		// The conversion truncates toward zero: an offset of +5:30 (19800000 ms) gives 5, and
		// -3:30 gives -3.
		gmtRegion = (int)TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);

		return gmtRegion;
	}

	/**
	 * Get version name.
	 */
	public static String getVersionName(Context paramContext) {

		if (paramContext == null) return "";

		String versionName = "";
		int versionCode = 0;		

		try {
			PackageInfo pInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the name stays empty and the code stays 0, and formatting still goes
			// ahead below.
			e.printStackTrace();
		}

		// Define.BUILD_TYPE is "LIVE", so the result has no suffix. For example, version "1.2.0"
		// with code 15 gives "1.2.0(15)". A failed package lookup gives "(0)".
		String t = "";
		// The comparison ignores case; any other build type is appended, so a type of QA gives
		// "1.2.0(15)-QA".
		if (Define.BUILD_TYPE.toLowerCase().equals("live") == true) {
			t = String.format("%s(%d)", versionName, versionCode);					
		}
		else {			
			t = String.format("%s(%d)-%s", versionName, versionCode, Define.BUILD_TYPE);		
		}

		return t;
	}

	/**
	 * Get local IP Address.
	 */
	public static String getLocalIpAddress() {

		try {
			// Interfaces and their addresses are walked in the order the system lists them, and
			// the first non-loopback IPv4 address wins; IPv6 addresses are skipped.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress() == false && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}

			}
		} catch (SocketException ex) {			
		}

		// Returned when no such address exists or the interface listing throws SocketException.
		return "0.0.0.0";
	}	

	/**
	 * Get External IP adress.
	 */
	public static void getExternalIpAddress() {

		GPLog.pushLog("[getExternalIpAddress] started...");

		String url = "http://checkip.amazonaws.com";

		// The request is asynchronous and has no body; the reply is only logged, so no address
		// ever reaches the caller.
		Network.sendAsyncRequest(url, "POST", null, new Network.NetworkListener() {

			@Override
			public void didFinished(HttpResponse httpResponse, String responseData) {

				GPLog.pushLog("[getExternalIpAddress] response data : " + responseData);
			}

			@Override
			public void didFailed(String errString) {

				GPLog.pushLog("[getExternalIpAddress] onFailed - error : " + errString);
			}

		});
	}

	/**
	 * Open web activity. 
	 */
	public static void openWebActivity(Context context, String url) {

		// Does nothing for a null context; the url string is parsed as given.
		if (context != null) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}
	}

	/**
	 * Check running package.
	 */
	public static boolean isRunningPackage(Context context) {

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getRunningTasks(Integer.MAX_VALUE);
		// Takes the package of the top activity in the first task the system reports.
		ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
		String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

		// Both package names must be non-empty, and they are compared ignoring case.
		if(context.getPackageName().length() > 0  && foregroundTaskPackageName.length() > 0 
				&&	context.getPackageName().equalsIgnoreCase(foregroundTaskPackageName)) 
			return true;

		return false;	
	}

	/**
	 * Get local date. 
	 */
	public static String getLocalDate() {

		Calendar c = Calendar.getInstance();
		// Dotted year.month.day in the device's zone, unlike the slash format of getCurrentDate.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		String strDate = sdf.format(c.getTime());

		return strDate;
	}

	/**
	 * Put string to json object. 
	 */
	public static void putStringToJSON(JSONObject json, String key, String value) {


		// key and value must be non-null because length() is called on them; an empty key or value
		// is skipped, so no empty string is put into the JSON.
		if(json != null && key.length() > 0 && value.length() > 0) {

			try {
				json.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Save screen shot. 
	 */
	public static String saveScreenshot(Activity activity) {

		if(activity == null) return "";

		String imagePath = "";

		View v = activity.getWindow().getDecorView().getRootView();
		// The drawing cache is switched on only long enough to build the bitmap of the whole
		// window.
		v.setDrawingCacheEnabled(true);	
		Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);	    

		try {

			String fileRoot = Environment.getExternalStorageDirectory().toString()  + "/Screenshots/";

			// The millisecond time in the name gives each call its own file.
			String fileName = "screenshot" + System.currentTimeMillis() + ".png";			

			imagePath = fileRoot + fileName;

			File root = new File(fileRoot, "");

			if (!root.exists()) {
				// If the folder can't be made, opening the file below throws FileNotFoundException
				// and the method returns "".
				root.mkdirs(); 
			}

			File file = new File(fileRoot, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			// The finally block closes the stream even when compress or flush throws.
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}

			return imagePath;

		} catch (FileNotFoundException e) {        
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			

		return "";
	}

	public static String saveScreenshotEx(Activity activity) {

		if(activity == null) return "";

		String imagePath = "";

		View v = activity.getWindow().getDecorView().getRootView();
		v.setDrawingCacheEnabled(true);	
		Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);	    

		try {

			String fileRoot = Environment.getExternalStorageDirectory().toString()  + "/BIS/";

			// The name is fixed, so every call overwrites the previous screenshot in that folder.
			String fileName = "screenshot.png";		

			imagePath = fileRoot + fileName;

			GPLog.pushLog("[saveScreenshotEx] fileRoot : " + fileRoot);

			File root = new File(fileRoot, "");

			if (!root.exists()) {
				root.mkdirs(); 
			}

			File file = new File(fileRoot, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}

			return imagePath;

		} catch (FileNotFoundException e) {        
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			

		return "";
	}

	/**
	 * Save Log File. 
	 */
	public static boolean saveLogFile(String strData) {

		boolean isSuccess = false;

		String filename = Define.LOG_FILENAME;

		try {
			// A fixed absolute path; createNewFile does nothing when the file exists, and the
			// stream below truncates it, so the file holds only strData.
			File f = new File("/sdcard/" + filename);
			f.createNewFile();

			FileOutputStream fOut = new FileOutputStream(f);

			// Written with the platform's default charset.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

			try {
				myOutWriter.append(strData);
			} finally {
				// The writer is closed first so its buffered text reaches fOut before fOut is
				// closed.
				myOutWriter.close();

				fOut.close();
			}

			// Reached only when the write and both closes succeed.
			isSuccess = true;
		} catch (IOException e) {

			e.printStackTrace();			
		}

		return isSuccess;
	}

	/**
	 * Send Log file to email.
	 */
	public static void sendLogFileToEmail(String strData) {

		if (mContext == null) return;

		try {

			Environment.getExternalStorageDirectory();

			// The result is not checked, so the email is still built when the write failed.
			saveLogFile(strData);

			String filename = Define.LOG_FILENAME;
			String filepath = "/sdcard/" + filename;            	

			GPLog.pushLog("[sendLogFileToEmail] File : " + filepath);

			Intent email = new Intent(android.content.Intent.ACTION_SENDTO);			
			String message = "Log file is attached. ";

			email.setType("text/plain");
			email.setData(Uri.parse("mailto:support@mail.example"));					
			email.putExtra(Intent.EXTRA_TEXT,  message);
			email.putExtra(Intent.EXTRA_SUBJECT, "[GAPPS] Log file");
			// The attachment points at the same fixed path saveLogFile writes.
			email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));

			// Needed because mContext need not be an Activity, and starting an activity from
			// another kind of context requires a new task.
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(email);

		} catch (Exception e) {

			// Any failure, such as no app that handles the mailto address, is only logged.
			GPLog.pushLog("[sendLogFileToEmail] Error : " + e);			
		}
	}

	/**
	 * Get lines count. 
	 */
	public static int getLines(String str) {

		// The pattern treats CRLF as one break, and split drops trailing empty pieces: "a\r\nb\n"
		// gives 2, and "\nHello" gives 2 because the leading empty piece is kept.
		String[] lines = str.split("\r\n|\r|\n");
		return lines.length;
	}

	/**
	 * Get app key hash.
	 */
	public static void getAppKeyHash(Context paramContext) {

		if (paramContext == null) return;		

		try {
			PackageInfo info = paramContext.getPackageManager().
					getPackageInfo(paramContext.getPackageName(), PackageManager.GET_SIGNATURES);

			// Each signing certificate is hashed and logged; nothing is returned and every
			// exception is swallowed.
			for (Signature signature : info.signatures) {				
				// "SHA" selects SHA-1, and Base64 flag 0 is the default mode, whose output ends
				// with a newline.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String something = new String(Base64.encode(md.digest(), 0));				

				GPLog.pushLog("[getAppKeyHash] Hash key : " + something);
			} 
		}
		catch (Exception e) {}		
	}	

	/**
	 * Get string from resource id.
	 */
	public static String toStringFromResourceID(Context paramContext, int paramId) {

		if(paramContext == null) return "";

		// An unknown id makes getResources throw Resources.NotFoundException.
		return paramContext.getResources().getString(paramId);
	}

	/**
	 * Show alert.
	 */
	public static void showAlert(String message) {

		// Uses the shared mContext, so nothing is shown before setContext.
		if (mContext == null) return;		

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		TextView tv = new TextView(mContext);   
		// No leading newline is added here, so one extra line is reserved beyond the counted ones.
		tv.setLines(getLines(message) + 1);  
		tv.setText(message);
		tv.setGravity(Gravity.CENTER);

		alert.setView(tv);		

		// The button only dismisses the dialog; the empty listener reports nothing.
		alert.setPositiveButton(R.string.string_confirm, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});		

		alert.show();
	}

	/**
	 *Interface for code handler. 
	 */
	public interface CommonCodeHandler {

		/**
		 * Receives the string resource id of the button that was pressed.
		 */
		void didReceivedCode(int params);	    
	}

	/**
	 * Show alert using OK. Not cancelable.
	 */
	public static void showAlert(String message, Context context, final CommonCodeHandler cb) {

		if (context == null) return;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		// The leading newline adds a blank first line, and getLines counts it: "Hello" becomes
		// "\nHello", which takes 2 lines.
		message = "\n" + message;

		TextView tv = new TextView(context);   
		tv.setLines(getLines(message));  
		tv.setText(message);
		tv.setGravity(Gravity.CENTER);	

		tv.setTop(10);
		tv.setLeft(10);

		alert.setView(tv);

		// The back key and touches outside don't close it; only a button does.
		alert.setCancelable(false);

		alert.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				if (cb != null) {				
					// Reports R.string.string_ok whatever the label shows.
					cb.didReceivedCode(R.string.string_ok);
				}				
			}
		});

		alert.show();		
	}

	/**
	 * Show alert using OK. Not cancelable.
	 */
	public static void showAlert(String message, int OK, Context context, final CommonCodeHandler cb) {

		if (context == null) return;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		message = "\n" + message;

		TextView tv = new TextView(context);   
		tv.setLines(getLines(message));  
		tv.setText(message);
		tv.setGravity(Gravity.CENTER);	

		tv.setTop(10);
		tv.setLeft(10);

		alert.setView(tv);	

		alert.setCancelable(false);

		// Copied into a final local because the anonymous listener can only capture final
		// variables.
		final int f = OK;
		alert.setPositiveButton(OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				if (cb != null) {				
					cb.didReceivedCode(f);
				}				
			}
		});	 

		alert.show();		
	}		

	/**
	 * Show alert. Not cancelable. A button id of -1 hides that button.
	 */
	public static void showAlert(String message, int OK, int Cancel, Context context, final CommonCodeHandler cb) {

		if (context == null) return;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		message = "\n" + message;

		TextView tv = new TextView(context);   
		tv.setLines(getLines(message));  
		tv.setText(message);
		tv.setGravity(Gravity.CENTER);	

		tv.setTop(10);
		tv.setLeft(10);

		alert.setView(tv);	

		alert.setCancelable(false);

		final int fOK = OK;
		// -1 leaves out that button; if both ids are -1 the dialog has no button and, being not
		// cancelable, can't be closed by the user.
		if (OK != -1) {

			alert.setPositiveButton(OK, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					if (cb != null) {				
						cb.didReceivedCode(fOK);
					}				
				}
			});
		}		

		final int fCancel = Cancel;
		if (Cancel != -1) {			

			alert.setNegativeButton(Cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					if (cb != null) {				
						cb.didReceivedCode(fCancel);
					}				
				}
			});
		}

		alert.show();		
	}	

	public static boolean isInstalledApp(Context paramContext, String strPackageName) {

		if (paramContext == null) return false;

		boolean state = false;

		PackageManager pm;
		pm = paramContext.getPackageManager();
		try{
			// Any installed package the manager finds gives true; NameNotFoundException leaves
			// false.
			if ( (pm.getPackageInfo(strPackageName, PackageManager.GET_SIGNATURES) != null))
				state = true;
		}catch(PackageManager.NameNotFoundException e){	
		}		

		return state;
	}

	/**
	 * Show Toast message.
	 */
	public static void showToast(Context context, int resId) {
		// Does nothing for a null context.
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void showToast(Context context, String message) {

		// message must be non-null; an empty message shows no toast.
		if (context != null && message.length() > 0) {

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void playSound(Context context, int fileId) {

		GPLog.pushLog("[playSound] context : " + context);
		
		if(context != null) {

			AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Follows the ringer mode: silent and vibrate play nothing, and every other mode plays
			// the sound.
			switch (audioMgr.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:            
				break;
			case AudioManager.RINGER_MODE_VIBRATE:            
				break;
			default:

				// A new player is created on each call, so calls that overlap play at the same
				// time.
				MediaPlayer mp = MediaPlayer.create(context, fileId);
				if (mp.isPlaying()) {
					mp.stop();
					mp.release();
				}
				mp.start();
				// The player is reset and released when playback ends, so each call frees its own
				// player.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
					}
				});

				break;
			}
		}
	}
	
	/**
	 * Written by the background task in getAdvertisingId; it stays "" until a lookup succeeds.
	 */
	private static String ADVERTISING_ID = ""; 
	
	/**
	 * Get advertising id. Returns the cached value; the lookup runs in the background.
	 */
	private static String getAdvertisingId(final Context context) {

		if(context == null) return ADVERTISING_ID;
		
		// Once a value is cached it is returned with no new lookup.
		if (ADVERTISING_ID != null && ADVERTISING_ID.length() > 0) return ADVERTISING_ID;
				
		// The lookup runs in the background, so the return below gives the value as it stands now,
		// which is "" on the first call.
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {				

				AdvertisingIdClient.Info idInfo = null;

				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					GPLog.pushLog("[getAdvertisingId] idInfo : " + idInfo);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();					
				} catch (Exception e) {
					e.printStackTrace();
				}

				String advertId = null;
				try {
					// If getAdvertisingIdInfo threw, idInfo is still null and this call throws,
					// which is caught below; ADVERTISING_ID then keeps its old value and the next
					// call tries again.
					advertId = idInfo.getId();
					
					ADVERTISING_ID = advertId;

					GPLog.pushLog("[getAdvertisingId] advertId : " + advertId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return advertId;
			}

			@Override
			protected void onPostExecute(String advertId) 
			{
			}
			
		}.execute();

		return ADVERTISING_ID;
	}
	
	/**
	 * get device UUID.
	 * 
	 */
	public static String getDeviceUUID(Context context) {	
		
		if(context == null) return "";
		
		String strUUID = "";
		
		boolean isUseAdrertisingId = false;
						
		UUID uuid = null;
		
		// On O the result is Build.SERIAL, and nothing is read from or written to the prefs file;
		// from O_MR1 on it is the advertising id.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

			// On this release the serial alone is the id, so nothing is read from or written to
			// the preferences file.
			String serial = Build.SERIAL;
			
			GPLog.pushLog("[getDeviceUUID] serial : " + serial);			
			
			strUUID = serial;			
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			
			// This may be "" when called before a background lookup has finished, and each such
			// call starts another lookup.
			strUUID = getAdvertisingId(context);
			
			GPLog.pushLog("[getDeviceUUID] advertId : " + strUUID);		
		}
		else {

			// Locks on the log module's Util class.
			synchronized (com.calsatra.log.core.Util.class) {

				if( isUseAdrertisingId == false) {

					if (uuid == null ) {

						// The stored id makes the result stable across calls and launches, even
						// when it was random.
						final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);

						final String id = prefs.getString(PREFS_DEVICE_ID, null );							

						if (id != null) {

							// UUID.fromString throws IllegalArgumentException if the stored text
							// isn't a valid UUID.
							uuid = UUID.fromString(id);

							GPLog.pushLog("[id != null] uuid : " + uuid);
						}
						else {

							// Read only when no id has been stored yet.
							final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);	

							try {

								// A missing ANDROID_ID or one equal to this constant is not used. The id then
								// comes from the telephony device id, or from a random UUID when
								// that is null.
								boolean b = androidId == null || "9774d56d682e549c".equals(androidId);
								if(!b) {

									// nameUUIDFromBytes is deterministic, so the same ANDROID_ID
									// always gives the same UUID.
									uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));

									GPLog.pushLog("[!9774d56d682e549c.equals(androidId)] uuid : " + uuid);
								}
								else {

									final TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

									// Reached only when ANDROID_ID is missing or equals the
									// constant above.
									final String deviceId = tm.getDeviceId();							

									if (deviceId != null) {		
										uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));									
									} 
									else {
										uuid = UUID.randomUUID();									
									}	

									GPLog.pushLog("[getDeviceUUID] uuid : " + uuid);
								}								
							} catch (UnsupportedEncodingException e) {

								// Turns the checked encoding exception into an unchecked one, so
								// it reaches the caller.
								throw new RuntimeException(e);
							} catch (SecurityException e) {
								// no device id without READ_PHONE_STATE: a random number
								uuid = UUID.randomUUID();
							}

							// Stored while the lock is still held, so the next caller finds it in
							// the file instead of deriving a new one.
							prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
						}						
					}	    	
				}				
			}				
			
		
		// Only the pre-O branch gets here; by now uuid was set from the stored id or by one of the
		// paths above.
		strUUID = uuid.toString();
		
		}				

		// The result is the serial on O, the cached advertising id from O_MR1 on, and the UUID
		// text on earlier releases.
		return strUUID;
	}
}
