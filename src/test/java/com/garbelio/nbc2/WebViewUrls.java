package com.garbelio.nbc2;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every URL that it is given, in order (robolectric.properties). */
@Implements(WebView.class)
public class WebViewUrls extends ShadowWebView {

    /**
     * Static, so it holds URLs of every WebView in this JVM and is never cleared.
     */
    static final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
