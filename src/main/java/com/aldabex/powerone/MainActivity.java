/*
 * A launcher splash screen that prepares the app, then hands off to the calculator or the
 * last-used template. onCreate prepares the database, picks the startup template and queues a
 * delayed message to SplashHandler. It also starts an optional exchange-rate refresh and a
 * template library sync when the last sync is old. When the message arrives, the handler asks
 * about starting over if the crash flag is set, then launches the chosen screen. At the same time,
 * a separate thread reads a blog feed and posts a notification if a matching item is newer than
 * the last check. onStart and onStop open and close a tracker session.
 */
package com.aldabex.powerone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.GlobalVariableUtils;
import com.aldabex.powerone.utils.SyncLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainActivity extends Activity {
	
	private static final String LOG_TAG = "MainActivity";
	
	/**
	 * With this false, isTimedOut always returns false, so onCreate always builds the splash and
	 * onResume never shows the expiry dialog.
	 */
	private static final boolean ENABLE_TIMEOUT_CODE = false;
	private static final Calendar TIMEOUT_DATE = new GregorianCalendar(2013, Calendar.AUGUST, 13);
	
	/**
	 * The splash delay, in milliseconds.
	 */
	private static final int SPLASH_TIME = 2000;
	/**
	 * A fixed notification id, so a later blog notification replaces an earlier one instead of
	 * stacking.
	 */
	private static final int BLOG_UPDATE_NOTIFICATION = 1;

	private DatabaseHelper _helper = null;
	/**
	 * Null means "open the calculator". SplashHandler reads this field through the activity
	 * carried in msg.obj.
	 */
	private Template _startupTemplate = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean firstRun = false;
		super.onCreate(savedInstanceState);
		
		if (!isTimedOut()) {
			setContentView(R.layout.splash);
			
			// Open the database if necessary
			try {
				_helper = DatabaseHelper.getInstance(this);
				// A false return from prepareDatabase marks a first run.
				firstRun = !_helper.prepareDatabase();
				Log.v(LOG_TAG, "First run: " + firstRun);
				
				// On first run, use the feet/inch keypad if it is the configured default
				if (firstRun) {
					String defaultKeypad = getResources().getString(R.string.calc_default_keypad);
					if (defaultKeypad.equals("FeetInch")) {
						Log.v(LOG_TAG, "Setting default keypad to feet/inch");
						PowerOnePreferences.setKeyboardPreference(this, 500);
					}
				}
				
				// This must follow prepareDatabase because it reads through _helper.
				_startupTemplate = getStartupTemplate();
				
				// Start a timer for the splash time
				Handler splashHandler = new SplashHandler();
				// The activity travels in msg.obj because SplashHandler is a static class and
				// holds no reference to it.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = this;
				splashHandler.sendMessageDelayed(msg, SPLASH_TIME);
				
				if (useDataService()) {
					Log.v(LOG_TAG, "Updating global variables");
					final GlobalVariableUtils utils = GlobalVariableUtils.getInstance(this);
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							utils.updateExchangeRates(null);
							return null;
						}
					}.execute();
				} 
				
				updateTemplatesIfNecessary();
			}
			catch (IOException ex) {
				// On an IOException, nothing after the failing call runs: no splash timer, rate
				// refresh or sync. The splash layout then stays on screen.
				Log.d(LOG_TAG, "Error initializing database", ex);
			}
		}
	}
	
	private boolean useDataService() {
		String val = getResources().getString(R.string.data_service);
		return Boolean.parseBoolean(val);
	}
	
	private boolean isTimedOut() {
		boolean appTimedOut = false;
		if (ENABLE_TIMEOUT_CODE) {
			Calendar appExpiration = new GregorianCalendar();
			// Builds the expiry moment at hour and minute zero on TIMEOUT_DATE's year, month and
			// day. The app counts as expired once the current time is after it.
			appExpiration.set(TIMEOUT_DATE.get(Calendar.YEAR), TIMEOUT_DATE.get(Calendar.MONTH), TIMEOUT_DATE.get(Calendar.DAY_OF_MONTH), 0, 0);
			Calendar now = new GregorianCalendar();
			appTimedOut = appExpiration.before(now);
		}
		return appTimedOut;
	}
	
	private void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is set because the home screen runs in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private Template getStartupTemplate() {
		Template startupTemplate = null;
		// The default is also the calculator's permalink, so a missing preference or a stored
		// calculator permalink both leave the result null, meaning the calculator.
		String permaLink = PowerOnePreferences.getLastTemplatePermalink(this, "5334e07b8a");
		if (!permaLink.equals("5334e07b8a")) {
			startupTemplate = _helper.getTemplate(permaLink);
		}
		return startupTemplate;
	}
	
	private void updateTemplatesIfNecessary() {
		if (shouldUpdateTemplates()) {
			SyncLibrary libManager = new SyncLibrary();
			libManager.execute(this, PowerOnePreferences.getAppUUID(this), false, false);
		}
	}
	
	private boolean shouldUpdateTemplates() {
		boolean shouldUpdate = true;
		// The default of -1 means no update was ever recorded, and in that case an update always
		// runs.
		long lastUpdate = PowerOnePreferences.getLastTemplateUpdateTime(this, -1);
		if (lastUpdate >= 0) {
			long now = new Date().getTime();
			// Integer division drops partial days. For example, 14.9 days gives 14, so no update,
			// while 15.0 days gives 15, so the sync runs. In effect a sync needs at least 15 whole
			// days.
			long diffDays = (now - lastUpdate) / (24 * 60 * 60 * 1000);
			Log.d(LOG_TAG, "Last template update " + diffDays + " days ago");
			shouldUpdate = (diffDays > 14);
		}
		return shouldUpdate;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This check runs on every resume, but it can only pass when ENABLE_TIMEOUT_CODE is true.
		if (isTimedOut()) {
			AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this, true);
			builder.setTitle(R.string.expired_title).setMessage(R.string.app_timed_out);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					goHome();
				}
			});
			// Dismissing the dialog with back also leaves for the home screen, just like OK.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					goHome();
				}
			});
			builder.show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each session opened here is closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.tracker_id));
	}
	
	@Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	/**
	 * Carries out the delayed launch and then the blog check. Its fields hold the feed parser's
	 * state, shared between checkBlog and the anonymous SAX handler. A new instance is made on
	 * each onCreate.
	 */
	private static class SplashHandler extends Handler {
		
		/**
		 * Locale.US lets English day and month names parse whatever the device language is.
		 */
		private static final SimpleDateFormat BLOG_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss ZZZZZ", Locale.US);
		/**
		 * Once this is true, every SAX callback ignores later events, so the first matching item
		 * ends the scan.
		 */
		private boolean _foundNewBlogItem = false;
		private boolean _inItem = false;
		private boolean _inPubDate = false;
		private boolean _inCategory = false;
		private Calendar _itemTime = null;
		private boolean _categoryMatches = false;
		/**
		 * Gathers the text of the current pubDate or category element, because characters() may
		 * deliver it in several pieces. endElement empties it.
		 */
		private StringBuilder _currentValue = new StringBuilder();
		
		@Override
		public void handleMessage(Message msg) {
	 		final MainActivity activity = (MainActivity) msg.obj;
			
			// If the app crashed last time, ask if the user
			// wants to start over
			if (PowerOnePreferences.getCrashFlag(activity, false)) {
				// startActivity clears the crash flag on each of the three exits, so this prompt
				// appears only once after a crash. "Yes" starts over in the calculator, while "No"
				// or cancelling resumes the startup template.
				AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(activity, true);
				builder.setTitle(R.string.crashed_title).setMessage(R.string.crashed_message);
		    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(activity, null);
					}
				});
		    	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(activity, activity._startupTemplate);
					}
				});
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						startActivity(activity, activity._startupTemplate);
					}
				});
		    	builder.show();
			} else {
				startActivity(activity, activity._startupTemplate);
			}
		}
		
		private void startActivity(final Activity activity, Template template) {
			PowerOnePreferences.setCrashFlag(activity, false);
			// If the activity is already finishing, for example because the user left during the
			// splash, neither the launch nor the blog check happens.
			if (!activity.isFinishing()) {
				Intent intent = null;
				if (template == null) {
					intent = new Intent(activity, CalculatorController.class);
					intent.putExtra("permalink", "5334e07b8a");
				} else {
					intent = new Intent(activity, TemplateController.class);
					intent.putExtra("permalink", template.getPermalink());
					intent.putExtra("template", template);
				}
				Runnable r = new Runnable() {
					public void run() {
						checkBlog(activity);
					}
				};
				// The feed is fetched on its own thread, because the network read can block. The
				// next screen is launched right away without waiting for it.
				new Thread(r).start();
				activity.startActivity(intent);
			}
		}
		
		private void checkBlog(Activity activity) {
			String blogCategory = activity.getResources().getString(R.string.blog_category);
			Log.v(LOG_TAG, "Blog category: " + blogCategory);
			// An empty or missing blog category turns the feed check off entirely.
			if (blogCategory != null && blogCategory.length() != 0) {
				// First check if there is any new blog content
				try {
					// The last-check time is saved only after the feed has been parsed. After an
					// exception, the next run scans the same time window again.
					Calendar lastCheck = getLastBlogCheck(activity);
					
					// Connect to the blog and check for new content
					checkForNewBlogContent(activity, blogCategory, lastCheck);
				
					// Set a notification if we found new content
					if (_foundNewBlogItem) {
						Log.v(LOG_TAG, "Blog has new content");
						setNotification(activity);
					}
					
					// Update the last blog check time
					PowerOnePreferences.setLastBlogCheck(activity, new Date().getTime());
				} catch (Exception ex) {
					// Catch an exception so we don't vomit on the user
					Log.e(LOG_TAG, "Failed to check blog content", ex);
				}
			}
		}
		
		private Calendar getLastBlogCheck(Activity activity) {
			// Build a calendar object with whenever this was last checked
			// If this has never been checked, default to 1/1/1970
			long lastCheck = PowerOnePreferences.getLastBlogCheck(activity, 0);
			// With the default of 0 the calendar is set to the epoch, so every dated item counts
			// as newer.
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(lastCheck);
			Log.v(LOG_TAG, "Last blog check: " + c.toString());
			return c;
		}
		
		private void checkForNewBlogContent(final Activity activity, final String blogCategory, final Calendar lastCheck) 
			throws MalformedURLException, IOException, 
				SAXException, ParserConfigurationException {
			
			// Set up the feed parser without resolving external entities
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler reads localName, which only a namespace-aware parser fills in.
			spf.setNamespaceAware(true);
			// These two features stop the parser from fetching external general and parameter
			// entities named in the feed.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
							
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (!_foundNewBlogItem) {
						// pubDate and category are tracked only while inside an item, so
						// channel-level elements with the same names are ignored.
						if (localName.equals("item")) {
							_inItem = true;
						} else if (localName.equals("pubDate") && _inItem) {
							_inPubDate = true;
						} else if (localName.equals("category") && _inItem) {
							_inCategory = true;
						}
					}
				}
			
				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if (!_foundNewBlogItem) {
						// Resetting the item's date and match flag at its end keeps one item's
						// date from pairing with another item's category.
						if (localName.equals("item") && _inItem) {
							_inItem = false;
							_itemTime = null;
							_categoryMatches = false;
						} else if (localName.equals("pubDate") && _inItem) {
							// An item is new when its date is after lastCheck and its category
							// matches, in either order. For example, if the category closes first,
							// _categoryMatches is already true when the newer pubDate arrives. If
							// the pubDate closes first, _itemTime is set and the category branch
							// completes the match.
							Calendar c = getDate(_currentValue.toString());
							if (c != null && c.after(lastCheck)) {
								_itemTime = c;
								if (_categoryMatches) {
									_foundNewBlogItem = true;
									setNotification(activity);
								}
							}
							Log.v(LOG_TAG, "PUB DATE: " + c);
							_inPubDate = false;
						} else if (localName.equals("category") && _inItem) {
							// The category text must equal the configured category exactly, letter
							// case included.
							if (_currentValue.toString().equals(blogCategory)) {
								_categoryMatches = true;
								if (_itemTime != null) {
									_foundNewBlogItem = true;
									setNotification(activity);
								}
							}
							Log.v(LOG_TAG, "CATEGORY: " + _currentValue.toString());
							_inCategory = false;
						}
						
						// Clear whatever is in the string buffer
						_currentValue.setLength(0);
					}
				}
				
				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					if (!_foundNewBlogItem) {
						// Text outside pubDate and category is dropped, so _currentValue holds
						// only the element that is about to close.
						if (_inPubDate || _inCategory) {
							addToString(_currentValue, ch, start, length);
						}
					}
				}
				
				private void addToString(StringBuilder sb, char[] ch, int start, int length) {
					for (int i = 0; i < length; i++) {
						sb.append(ch[start + i]);
					}
				}
			
				// Returns null when the text does not fit BLOG_DATE_FORMAT, and the pubDate branch
				// treats that as "not new".
				private Calendar getDate(String s) {
					Calendar c = null;
					try {
						Date d = BLOG_DATE_FORMAT.parse(s);
						c = new GregorianCalendar();
						c.setTime(d);
					} catch (Exception ex) {
						Log.e(LOG_TAG, "Failed to parse blog date: " + s, ex);
						c = null;
					}
					return c;
				}
			};
						
			URL url = new URL("http://blog.example/feed");
			
			// This call may block for several seconds; perform it on a background thread
			InputStream in = url.openStream();
			
			Log.v(LOG_TAG, "About to parse blog");
			try {
				// Parsing runs on the calling thread, which is the background thread started in
				// startActivity.
				parser.parse(in, handler);
			} finally {
				// The stream is closed even when parsing throws. The exception still reaches
				// checkBlog's catch.
				in.close();
			}
		}
		
		/**
		 * Builds a notification that clears itself when tapped and opens the blog page in a
		 * viewer.
		 */
		private void setNotification(Activity activity) {
			Notification blogNotification = new Notification();
			blogNotification.icon = R.drawable.ic_launcher;
			blogNotification.tickerText = activity.getText(R.string.notification_title);
			blogNotification.when = System.currentTimeMillis();
			blogNotification.flags = Notification.FLAG_AUTO_CANCEL;
			
            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW,  
            		Uri.parse("http://blog.example/"));
            // Request code 0 and flags 0 are passed as they are.
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
           
            String contentTitle = activity.getText(R.string.notification_title).toString();
            String contentText = activity.getText(R.string.notification_content).toString();
            blogNotification.setLatestEventInfo(activity, contentTitle, contentText, contentIntent);
            
            ((NotificationManager)activity.getSystemService(NOTIFICATION_SERVICE)).notify(BLOG_UPDATE_NOTIFICATION, blogNotification);
		}
	}
}
