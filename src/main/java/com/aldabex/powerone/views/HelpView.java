/*
 * Builds the help screen's WebView in one of three modes, each picked by a constructor: a remote
 * site browser with link bar, update button and nav bar; an overview/example toggle showing local
 * template help; or a single remote URL with only the nav bar. Each constructor calls setupUI
 * first, because it inflates the layout and assigns _webView, which every later step uses. In the
 * template mode, convertToHTML turns marked-up plain text into HTML: it strips device-specific
 * blocks, escapes "<", converts line breaks, and expands "!!" sections and "[[...]]" links or
 * images.
 */
package com.aldabex.powerone.views;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.HelpController;
import com.aldabex.powerone.controls.CustomWebViewClient;

public class HelpView {

	private static final String HOME_URL = "http://blog.vendor.example";
	private static final String ENTER_DATA_URL = "http://www.vendor.example/help/data_types?dm=m";
	private static final String GET_STARTED_URL = "http://www.vendor.example/help/android_start?dm=m";
	private static final String CONTACT_URL = "http://www.vendor.example/contact?dm=m";
	private static final String HELP_URL = "http://www.vendor.example/help?dm=m";

	private WebView _webView;
	private ImageButton _backButton;
	private ImageButton _forwardButton;
	private ImageButton _refreshButton;
	private ImageButton _cancelButton;
	private String _overviewText;
	private String _exampleText;
	
	private RadioButton _overviewToggle;
	private RadioButton _exampleToggle;

	/**
	 * Markers around text meant for only one screen size, removed by stripContent.
	 */
	private static final String LARGE_DEVICE_BEGIN = "{ipad_begin}";
	private static final String LARGE_DEVICE_END = "{ipad_end}";
	private static final String SMALL_DEVICE_BEGIN = "{iphone_begin}";
	private static final String SMALL_DEVICE_END = "{iphone_end}";


	/**
	 * The buttons that setupNavigation looks up must exist before updateNavigationButtons reads
	 * them, so that call order matters.
	 */
	public HelpView(HelpController controller, boolean gotoTutorial) {

		setupUI(controller, true, true, true, false);

		TextView title = (TextView)controller.findViewById(R.id.help_title);
		title.setText(controller.getResources().getString(R.string.infinity_software_dot_com));

		setupNavigation(controller);
		updateNavigationButtons(false);
		setupLinks(controller);

		// With gotoTutorial true the getting-started page opens instead of the home page.
		updateRemoteContent(gotoTutorial ? GET_STARTED_URL : HOME_URL);

		setupUpdateButton(controller);

		_webView.getSettings().setUseWideViewPort(true);
		// Wide viewport plus a 50% initial scale lets full-width remote pages fit the screen.
		_webView.setInitialScale(50);
	}

	public HelpView(HelpController controller, String overview, String example, boolean isCalculator) {

		setupUI(controller, false, false, false, true);

		TextView title = (TextView)controller.findViewById(R.id.help_title);
		title.setText(controller.getResources().getString(R.string.help));

		// Both texts are converted once, up front; the toggles only reload these cached strings.
		_overviewText = convertToHTML(isLarge(controller), overview);
		_exampleText = generateExampleText(controller, example, isCalculator);

		_overviewToggle = (RadioButton)controller.findViewById(R.id.help_overview_toggle); 
		_exampleToggle = (RadioButton)controller.findViewById(R.id.help_example_toggle); 

		_overviewToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) updateTemplateHelpContent(true);
			}
		});
		_exampleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) updateTemplateHelpContent(false);
			}
		});

		// Shows the overview first. The radio listeners act only on the button that becomes
		// checked, so each switch loads exactly one page.
		updateTemplateHelpContent(true);
		_webView.setWebViewClient(new CustomWebViewClient(_exampleText));
	}
	
	public void saveInstanceState(Bundle outdata) {
        _webView.saveState(outdata);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
        _webView.restoreState(savedInstanceState);
	}
	
	/**
	 * Template files get a header of get-started and enter-data links; calculators do not. Null or
	 * whitespace-only example text falls back to the no_examples string, preceded by a blank
	 * spacer div.
	 */
	public String generateExampleText(HelpController controller, String exampleText, boolean isCalculator) {
	
		StringBuilder sb = new StringBuilder();

		if (!isCalculator) sb.append(getExampleLinks(controller));

		if (exampleText != null && exampleText.trim().length() > 0) 
			sb.append(convertToHTML(isLarge(controller), exampleText));
		else {
			sb.append("<div>&nbsp;</div>");
			sb.append(convertToHTML(isLarge(controller), controller.getResources().getString(R.string.no_examples)));
		}
		
		return sb.toString();

	}

	private String getExampleLinks(HelpController controller) {
	
		String getStartedText = controller.getResources().getString(R.string.help_get_started);
		String enterDataText = controller.getResources().getString(R.string.help_enter_data);
	
		return String.format("<div align='center'><a href='%s'>%s</a> | <a href='%s'>%s</a></div>", 
				GET_STARTED_URL, getStartedText, ENTER_DATA_URL, enterDataText);
	}
	
	

	public HelpView(HelpController controller, String url) {

		setupUI(controller, false, false, true, false);

		TextView title = (TextView)controller.findViewById(R.id.help_title);
		title.setText(controller.getResources().getString(R.string.infinity_software_dot_com));

		setupNavigation(controller);
		updateNavigationButtons(false);

		updateRemoteContent(url);
	}

	/**
	 * A large screen is detected by the help_view_large view, which exists only in the
	 * large-screen layout variant.
	 */
	private boolean isLarge(HelpController controller) {
		return controller.findViewById(R.id.help_view_large) != null;
	}

	/**
	 * Returns true when the press was used to step back in the WebView; false lets the caller
	 * handle it.
	 */
	public boolean handleBackButton() {

		if (_webView.canGoBack()) {
			_webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupUI(HelpController controller, boolean showUpdateButton, boolean showLinkNavBar, 
			boolean showNavBar, boolean showToggleBar) {

		// Must run before any findViewById, since it inflates help_view and replaces the previous
		// content.
		controller.setContentView(R.layout.help_view);

		_webView = (WebView)controller.findViewById(R.id.help_web_view);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setSupportZoom(true);
		_webView.getSettings().setBuiltInZoomControls(true);

		// showNavBar wins over showToggleBar. If both are false, neither bar's visibility is
		// changed and the layout's defaults apply.
		if (showNavBar) {
			controller.findViewById(R.id.help_nav_bar).setVisibility(View.VISIBLE); // force this
			controller.findViewById(R.id.help_overview_example_toggle).setVisibility(View.GONE);	// hide this
		} else if (showToggleBar) {
			controller.findViewById(R.id.help_nav_bar).setVisibility(View.GONE); // hide this
			controller.findViewById(R.id.help_overview_example_toggle).setVisibility(View.VISIBLE);	// force this
		}

		controller.findViewById(R.id.help_links).setVisibility(showLinkNavBar ? View.VISIBLE : View.GONE);

		controller.findViewById(R.id.help_update_button).setVisibility(
				showUpdateButton ? View.VISIBLE : View.GONE);
	}

	private void setupNavigation(HelpController controller) {

		_backButton = (ImageButton)controller.findViewById(R.id.help_back_button);
		_forwardButton = (ImageButton)controller.findViewById(R.id.help_forward_button);
		_refreshButton = (ImageButton)controller.findViewById(R.id.help_recycle_button);
		_cancelButton = (ImageButton)controller.findViewById(R.id.help_cancel_button);

		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateNavigationButtons(false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateNavigationButtons(true);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A PDF not already served through docs.google.com is reloaded inside its embedded
				// viewer. The host check stops the viewer's own request for the PDF from being
				// wrapped again.
				if (url.endsWith(".pdf") && url.indexOf("docs.google.com") < 0) {
					view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
				} else {
					super.onLoadResource(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every clicked link inside this WebView rather than handing
				// it to another app.
				return false;
			}
		});

		_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.goBack();
			}

		});
		_forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.goForward();
			}

		});
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.reload();
			}

		});
		_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.stopLoading();
			}

		});
	}

	private void setupLinks(HelpController controller) {

		View homeLink = controller.findViewById(R.id.help_home);
		View getStartedLink = controller.findViewById(R.id.help_get_started);
		View contactLink = controller.findViewById(R.id.help_contact);
		View helpLink = controller.findViewById(R.id.help_help);

		homeLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRemoteContent(HOME_URL);
			}
		});

		getStartedLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRemoteContent(GET_STARTED_URL);
			}	
		});

		contactLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRemoteContent(CONTACT_URL);
			}
		});

		helpLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRemoteContent(HELP_URL);
			}

		});
	}

	/**
	 * Delegates to the controller, which owns the template refresh.
	 */
	private void setupUpdateButton(final HelpController controller) {
		View updateButton = controller.findViewById(R.id.help_update_button);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.updateTemplates();
			}
		});
	}


	/**
	 * While a page loads (true), refresh is disabled and cancel is enabled; once it finishes, the
	 * reverse. Back and forward follow the WebView's history.
	 */
	private void updateNavigationButtons(boolean disableRefresh) {

		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
		_refreshButton.setEnabled(!disableRefresh);
		_cancelButton.setEnabled(disableRefresh);
	}

	private void updateRemoteContent(String url) {
		_webView.loadUrl(url);
	}

	private void updateTemplateHelpContent(boolean showOverview)	{

		if (showOverview) {
			// The asset base URL lets the stylesheet link that convertToHTML prepends,
			// primary.css, resolve to the bundled asset. Clearing history stops the back key from
			// stepping between overview and example.
			_webView.loadDataWithBaseURL("file:///android_asset/", _overviewText, "text/html", "UTF-8", null);
			_webView.clearHistory();
		} else {
			_webView.loadDataWithBaseURL("file:///android_asset/", _exampleText, "text/html", "UTF-8", null);
			_webView.clearHistory();
		}
	}


	private String convertToHTML(boolean forLargeScreen, String text) {

		text = stripContent(text, forLargeScreen);
		// Escaping "<" first means markup in the source text shows literally, while the tags added
		// below stay live.
		text = text.replace("<", "&#60;");	// replace "<" with escape sequence
		// Literal backslash escape sequences are matched before real CR/LF characters. Double
		// breaks are matched before single ones, so a blank line becomes a paragraph rather than
		// two breaks.
		text = text.replace("\\r\\n\\r\\n","<p/>");
		text = text.replace("\\r\\r", "<p/>");
		text = text.replace("\\n\\n", "<p/>");
		text = text.replace("\\r", "<br/>");
		text = text.replace("\\n", "<br/>");
		text = text.replace("\r", "<br/>");
		text = text.replace("\n", "<br/>");
		text = text.replace("\\\"", "\"");
		text = text.replace(".js", "");
		// Breaks touching a "!!" marker are absorbed so a section does not start or end with extra
		// space.
		text = text.replace("<p/>!!", "!!");
		text = text.replace("<br/>!!", "!!");
		text = text.replace("!!<p/>", "!!");
		text = text.replace("!!<br/>", "!!");

		StringBuilder sb = new StringBuilder(text);

		// Pairs markers in order, for example "a!!b!!c" becomes "a<section>b</section>c". A lone
		// unmatched "!!" ends the loop and is left as text.
		int startSection = sb.indexOf("!!");
		while (startSection >= 0) {
			int endSection = sb.indexOf("!!", startSection + 2);
			if (endSection >= 0) {
				// The end marker is replaced first, so startSection still points at the start
				// marker when it is replaced.
				sb.replace(endSection, endSection + 2, "</section>");
				sb.replace(startSection, startSection + 2, "<section>");
				// since we may have changed the number of characters in the string, recompute start index
				startSection = sb.indexOf("!!");
			} else {
				startSection = -1;
			}
		}

		startSection = sb.indexOf("[[");
		while (startSection >= 0) {

			// A "|" inside the brackets makes a link and its absence makes an image:
			// "[[Docs|example.com/x]]" becomes a link, "[[pic.png 200]]" an image.
			int endSection = sb.indexOf("]]", startSection + 1);
			if (endSection >= 0) {

				String html;

				int textSeparator = sb.indexOf("|", startSection + 1);
				if (textSeparator >= 0 && textSeparator <= endSection) {

					html = getLinkHTML(sb.substring(startSection + 2, endSection));

				} else {

					html = getImageHTML(sb.substring(startSection + 2, endSection));

				}

				// The replaced span includes both bracket pairs. Searching again from the start is
				// correct because the inserted HTML contains no "[[".
				sb.replace(startSection, endSection + 2, html);

				startSection = sb.indexOf("[[");

			} else {
				startSection = -1;
			}
		}


		sb.insert(0, "<link rel='stylesheet' type='text/css' href='primary.css' />");

		return sb.toString();
	}

	private String getImageHTML(String imgSpec) {

		String html;

		// The first space splits the URL from the width, for example "pic.png 200" gives src
		// 'pic.png' and width '200px'.
		int spaceIdx = imgSpec.indexOf(" ");
		if (spaceIdx >= 0) {
			String imgUrl = imgSpec.substring(0, spaceIdx);
			String width = imgSpec.substring(spaceIdx + 1);
			html = String.format("<img src='%s' width='%spx'/>", escapeAttribute(imgUrl), escapeAttribute(width));
		} else {
			html = String.format("<img src='%s'/>", escapeAttribute(imgSpec));
		}

		return html;
	}

	private String getLinkHTML(String linkSpec) {

		int separatorIdx = linkSpec.indexOf("|");
		String url;

		int httpIdx = linkSpec.indexOf("http://");
		if (httpIdx >= 0 || linkSpec.indexOf("https://") >= 0) {
			url = linkSpec.substring(separatorIdx + 1);
		} else {
			url = "http://" + linkSpec.substring(separatorIdx + 1);
		}

		String textString = linkSpec.substring(0, separatorIdx);
		if (textString.length() == 0)
			textString = url;

		return String.format("<a href='%s'>%s</a>", escapeAttribute(url), textString);
	}

	/**
	 * Values are wrapped in single quotes by the callers, so both quote kinds are escaped.
	 */
	private static String escapeAttribute(String value) {
		return value.replace("'", "&#39;").replace("\"", "&quot;");
	}

	private String stripContent(String text, boolean forLargeScreen) {

		StringBuilder sb = new StringBuilder(text);

		// First deletes the first block written for the other screen size, markers and contents
		// included. Then only the markers of this size's block are removed, keeping its text.
		String start = forLargeScreen ? SMALL_DEVICE_BEGIN : LARGE_DEVICE_BEGIN;
		String end = forLargeScreen ? SMALL_DEVICE_END : LARGE_DEVICE_END;

		stripContent(sb, start, end);


		start = forLargeScreen ? LARGE_DEVICE_BEGIN : SMALL_DEVICE_BEGIN;
		end = forLargeScreen ? LARGE_DEVICE_END : SMALL_DEVICE_END;

		int startIdx = sb.indexOf(start);
		int endIdx = sb.indexOf(end);

		// The end marker is removed before the start marker, since cutting the earlier start
		// marker first would shift endIdx.
		if (endIdx >= 0) {
			sb.replace(endIdx, endIdx + end.length(), "");
		}

		if (startIdx >= 0)
			sb.replace(startIdx, startIdx + start.length(), "");

		return sb.toString();
	}

	private void stripContent(StringBuilder sb, String startTag, String endTag) {

		int startIdx = sb.indexOf(startTag);
		int endIdx = sb.indexOf(endTag);

		// Nothing is removed unless both tags exist with the end after the start; a missing or
		// misordered pair leaves the text unchanged.
		if (startIdx >= 0 && endIdx > startIdx) {
			sb.replace(startIdx, endIdx + endTag.length(), "");
		}
	}
}
