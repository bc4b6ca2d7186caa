/*
 * Replaces Robolectric's WebView shadow in tests that name it in @Config. It adds a record of the
 * last postUrl call and gives back View's real setFrame. Tests reach it with Shadow.extract on a
 * WebView and read the URL and body back, while loads are still recorded by the inherited
 * ShadowWebView.
 */
package com.calsatra.gapps;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's WebView under Robolectric records loadUrl but not postUrl: this shadow records that
 * too, as a page would receive it. It also keeps the size that layout gives the view, which the
 * host's WebView hands to its missing engine and so loses.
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

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View's own setFrame past the shadow, so the view's frame keeps the
        // laid-out size.
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    private interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public String getLastPostedData() {
        // Null until something is posted; after that, the body bytes decoded with the platform's
        // default charset.
        return lastPostedData == null ? null : new String(lastPostedData);
    }
}
