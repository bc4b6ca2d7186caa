/*
 * Plain holder for one server reply: body text, an integer code and a time value. The code starts
 * at -1, the same value as EResponseCodeFail, until it is set.
 */
package com.calsatra.gapps.core;

public class Response {
    private static String TAG = "Response";

    private String resBody  = "";
    private int resCode     = -1;
    private long resTime    = 0;

    public String getResBody() {
        return resBody;
    }

    public void setResBody(String resBody) {
        this.resBody = resBody;
    }

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public long getResTime() {
        return resTime;
    }

    public void setResTime(long resTime) {
        this.resTime = resTime;
    }
}
