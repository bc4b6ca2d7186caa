/*
 * Holds a string map that HttpTask.request reads and copies into name-value pairs.
 */
package com.calsatra.sdk.util;

import java.util.Map;

public class RequestParams {

	private static String TAG = "RequestParams";
	
	private Map<String, String> params;
	
	public Map<String, String> getParams() {
		return params;
	}
	
}
