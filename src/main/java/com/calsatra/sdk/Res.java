package com.calsatra.sdk;

/**
 * Each field is an int resource id from com.calsatra.sdk.R, not the text itself; resolve it
 * through a Context to get the localized string.
 */
public final class Res {
	
	public static final class Ids {

		// sdk version
		public static final int sdk_version = com.calsatra.sdk.R.string.version;
		
		// app name
		public static final int app_name = com.calsatra.sdk.R.string.app_name;
		
		// strings
		public static final int string_agree = com.calsatra.sdk.R.string.agree;
		public static final int string_ok = com.calsatra.sdk.R.string.ok;
		public static final int string_close = com.calsatra.sdk.R.string.close;
		public static final int string_yes = com.calsatra.sdk.R.string.yes;
		public static final int string_no = com.calsatra.sdk.R.string.no;
		public static final int string_confirm = com.calsatra.sdk.R.string.confirm;
		public static final int string_cancel = com.calsatra.sdk.R.string.cancel;
	}

}
