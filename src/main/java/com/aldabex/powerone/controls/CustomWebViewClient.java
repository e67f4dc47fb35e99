/*
 * WebView client that logs navigation but lets the WebView load every URL itself, and swaps in
 * supplied HTML when a blank page finishes loading.
 */
package com.aldabex.powerone.controls;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";

    private String _blankContent = null;

    public CustomWebViewClient() {

    }

    public CustomWebViewClient(String blankContent) {
        _blankContent = blankContent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.d(TAG, "Moving to url: " + url);

        // Returning false means the WebView handles the URL normally and nothing is intercepted.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (url.equals("about:blank") && null != _blankContent) {
            // Using the asset root as base URL lets relative links in the HTML resolve to bundled
            // assets.
            view.loadDataWithBaseURL("file:///android_asset/", _blankContent, "text/html", "UTF-8", null);
        }

        if (url.equals("file:///android_asset/")) {
            view.clearHistory();
        }
    }
}
