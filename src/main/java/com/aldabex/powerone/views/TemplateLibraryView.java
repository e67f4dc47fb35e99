/*
 * Shows the online template library in a WebView with JavaScript enabled. The page address is
 * built from string resources, the app UUID and a feature level, and the back button steps back
 * through the pages visited.
 */
package com.aldabex.powerone.views;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.TemplateLibraryController;
import com.aldabex.powerone.controls.CustomWebViewClient;
import com.aldabex.powerone.preferences.PowerOnePreferences;

@SuppressLint("SetJavaScriptEnabled")
public class TemplateLibraryView
  {
  private static final String TAG = "TemplateLibraryView";
  
  private TemplateLibraryController _controller;
  private WebView _webView;

  public TemplateLibraryView(TemplateLibraryController controller)
    {
    _controller = controller;
    
    _controller.setContentView(R.layout.template_library_view);

    _webView = (WebView) _controller.findViewById(R.id.template_library_webview);
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.setWebViewClient(new CustomWebViewClient());
    String library = _controller.getResources().getString(R.string.library_access);
    // Makes sure the path has a query part. The udid parameter then goes directly after "?" or
    // after "&" when parameters already follow: "/list" gives "/list?udid=…", while "/list?a=1"
    // gives "/list?a=1&udid=…".
    if (library.indexOf("?") < 0)
      {
      library += "?";
      }
    String udidParam = library.endsWith("?") ? "udid=" : "&udid=";
    String tfl = _controller.getResources().getString(R.string.template_feature_level);
    // An empty or missing feature level falls back to "1".
    if (tfl == null || tfl.length() < 1)
      {
      tfl = "1";
      }
    String url = "https://www.library.example" + library + udidParam + PowerOnePreferences.getAppUUID(_controller) + "&tfl=" + tfl;
    Log.d(TAG, "Library URL: " + url);
    _webView.loadUrl(url);
    
    Button doneButton = (Button) _controller.findViewById(R.id.library_done);
    doneButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _controller.finishActivity();
         }});

    }

  /**
   * Returns true when the WebView went back a page. False means it had no history to go back to,
   * and the caller must handle the back press itself.
   */
  public boolean handleBackButton()
    {
    boolean handled = false;
    if (_webView.canGoBack())
      {
      _webView.goBack();
      handled = true;
      }
    return handled;
    }

  }
