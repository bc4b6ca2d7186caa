/*
 * Wraps a map of parameter names to values; getParams returns that map itself.
 */
package com.calsatra.gapps.service;

import java.util.Map;

/**
 * This class represents request parameters.
 */
public class RequestParams {

    private static String TAG = "RequestParams";

    private Map<String, String> params;

    public Map<String, String> getParams() {
        return this.params;
    }
}
