package com.calsatra.gapps;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView under Robolectric records loadUrl but not postUrl: this shadow records that
 * too, as a page would receive it.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    private String lastPostedUrl;
    private byte[] lastPostedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        lastPostedData = postData;
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public String getLastPostedData() {
        return lastPostedData == null ? null : new String(lastPostedData);
    }
}
