/*
 * Keeps exchange rates and other global variables in the database through DatabaseHelper,
 * refreshing them from a remote text feed at most once every 23 hours. updateExchangeRates checks
 * the stored gv_CurrExRatesDate and, if it is missing, unreadable or stale, starts
 * DownloadRatesTask. The task reads "name value" lines, clears all global variables and stores
 * each pair under a gv_ name. The optional callback fires on every path. One lazily created
 * instance is shared, and its constructor sets the Eastern time zone on the two static date
 * formats used to read and show the stored date.
 */
package com.aldabex.powerone.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldabex.powerone.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class GlobalVariableUtils {

	private static final TimeZone EASTERN_TIME_ZONE = TimeZone.getTimeZone("America/New_York");
	private static final SimpleDateFormat EXCHANGE_RATE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat PARAMETER_EXCHANGE_RATE_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");
	/**
	 * 23 * 60 * 60 * 1000 = 82,800,000 milliseconds.
	 */
	private static final long MIN_EXCHANGE_RATE_TIME = 23 * 60 * 60 * 1000;
	private static final String EXCHANGE_RATE_URL = "http://www.vendor.example/exchange_rates/index";
	/**
	 * Written by saveRatesToDatabase when the feed line's name is "Date".
	 */
	private static final String EXCHANGE_RATE_LAST_UPDATE = "gv_CurrExRatesDate";
	
	private static final String TAG = "GlobalVariableUtils";
	private static GlobalVariableUtils _instance = null;
	
	private DatabaseHelper _dbHelper;
	
	private GlobalVariableUtils(DatabaseHelper dbHelper) {
		_dbHelper = dbHelper;
		
		// set the timezone for exchange rates to Eastern Time, in which the stored date is also shown
		EXCHANGE_RATE_DATE_FORMAT.setTimeZone(EASTERN_TIME_ZONE);
		PARAMETER_EXCHANGE_RATE_DATE_FORMAT.setTimeZone(EASTERN_TIME_ZONE);
		// Also set by getInstance, so both assignments refer to the same object.
		_instance = this;
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance.
	 */
	public static GlobalVariableUtils getInstance(Context context) {
		if (_instance == null)
			_instance = new GlobalVariableUtils(DatabaseHelper.getInstance(context));
		return _instance;
	}
	
	/*
	 * Downloads a set of global variables from a server and stores them in the database.
	 */
	
	public void updateExchangeRates(IExchangeRatesLoaded callback) {
		// When data is fresh or the URL is malformed the callback runs at once on the calling
		// thread; otherwise it runs later from the background task.
		if (exchangeRatesNeedUpdating()) {
			DownloadRatesTask task = new DownloadRatesTask(callback);
			
			try {
				URL url = new URL(EXCHANGE_RATE_URL);
				task.execute(url);
			} catch (MalformedURLException muex) {
				Log.e(TAG, "Couldn't fetch exchange rate data", muex);
				if (callback != null)
					callback.exchangeRatesLoaded();
			}			
		} else if (callback != null) {
			callback.exchangeRatesLoaded();
		}
	}
	
	/*
	 * Fetches the global variables from the database and turns them into a parameter string.
	 */
	
	public String getGlobalVariablesAsParameterString() {
		// Produces "::name=value" per variable in the map's key order, so {a=1, b=2} can give
		// "::a=1::b=2". Values are not escaped, and an empty table gives "".
		StringBuilder sb = new StringBuilder(1024);
		
		Map<String, String> vars = _dbHelper.getGlobalVariables();
		Iterator<String> keys = vars.keySet().iterator();
		while (keys.hasNext()) {
			String name = keys.next();
			String value = vars.get(name);
			
			sb.append("::").append(name).append("=").append(value);
		}
		
		return sb.toString();
	}
	
	/*
	 * Fetches the last time exchange rates were updated, as a String
	 */
	
	public String getLastUpdateDate() {
		// Returns null when no date is stored and the raw string when it cannot be parsed;
		// otherwise the yyyy-MM-dd value is reformatted as MM-dd-yyyy.
		String result = _dbHelper.getGlobalVariable(EXCHANGE_RATE_LAST_UPDATE);
		if (result != null) {
			Date date = this.convertDateToEasternTime(result);
			if (date != null) {
				result = PARAMETER_EXCHANGE_RATE_DATE_FORMAT.format(date);
			}
		}
		return result;
	}
		
	// check to see if exchange rates need updating
	private boolean exchangeRatesNeedUpdating() {
		// Defaults to true, so a missing or unparseable date forces a download.
		boolean needsUpdate = true;
		
		String strDate = _dbHelper.getGlobalVariable("gv_CurrExRatesDate");
		if (strDate == null) {
			Log.d(TAG, "No exchange rate from database - returning true");
			needsUpdate = true;
		} else {
			// check to see if the date is past the expiration time (23 hours)
			Date lastUpdate = this.convertDateToEasternTime(strDate);
			if (lastUpdate == null) {
				Log.d(TAG, "Couldn't convert date to eastern time - returning true");
				needsUpdate = true;
			} else {
				Log.d(TAG, "Exchange rate database date: " + lastUpdate);
				Date now = this.getNowEasternTime();
				Log.d(TAG, "Exchange rate now: " + now);
				
				// The stored day parses as midnight Eastern, so rates count as fresh until
				// 82,800,000 ms after that midnight. A date in the future gives a negative diff
				// and also counts as fresh.
				long diff = now.getTime() - lastUpdate.getTime();
				if (diff <= MIN_EXCHANGE_RATE_TIME)
					needsUpdate = false;
			}			
		}
		
		return needsUpdate;
	}
	
	/**
	 * Calendar.getTime returns an instant that does not depend on the zone, so the difference
	 * above is unaffected by it.
	 */
	private Date getNowEasternTime() {
		Calendar calendar = Calendar.getInstance(EASTERN_TIME_ZONE);
		return calendar.getTime();
	}
	
	/**
	 * Returns null when parsing fails, after logging.
	 */
	private Date convertDateToEasternTime(String strDate) {
		Date date = null;
		try {
			date = EXCHANGE_RATE_DATE_FORMAT.parse(strDate);
		} catch (ParseException pex) {
			Log.e(TAG, "Error parsing exchange rate date: " + strDate, pex);
		}
		return date;
	}
	
	private class DownloadRatesTask extends AsyncTask<URL, Void, Void> {

		private IExchangeRatesLoaded _callback = null;
		
		public DownloadRatesTask(IExchangeRatesLoaded callback) {
			_callback = callback;
		}
		
		@Override
		protected Void doInBackground(URL... urls) {

			// The callback sits in finally, so it fires on success and on failure, on the task's
			// background thread.
			try {
				Map<String, String> rateMap = new HashMap<String, String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(urls[0].openStream()));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Only lines with exactly two space-separated fields are kept, and a
						// repeated name overwrites the earlier value.
						String[] vals = line.split(" ");
						if (vals.length == 2) {
							rateMap.put(vals[0], vals[1]);
						}
					}
				} finally {
					reader.close();
				}
				
				// Reached only after the whole stream is read, so an IOException leaves the stored
				// variables untouched.
				saveRatesToDatabase(rateMap);
								
			} catch (IOException ioex) {
				// failed to download
				Log.e(TAG, "Couldn't retrieve exchange rate data", ioex);
				
			} finally {
				// fire the callback if there is one
				if (_callback != null) 
					_callback.exchangeRatesLoaded();
			}
		 	
			return null;
		}
		
		// save rates to database
		
		private void saveRatesToDatabase(Map<String, String> rates) {
			DatabaseHelper dbHelper = GlobalVariableUtils.this._dbHelper;
			// Everything is cleared first, so afterwards only the feed's variables remain for
			// getGlobalVariablesAsParameterString.
			dbHelper.clearGlobalVariables();
			Iterator<String> keys = rates.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String val = rates.get(key);
				// "Date" maps to the last-update key and any other name X becomes gv_XpD, so a
				// line "ABC 1.5" is stored as gv_ABCpD = "1.5".
				if (key.equals("Date"))
					key = "gv_CurrExRatesDate";
				else
					key = String.format("gv_%spD", key);
				Log.d(TAG, "Saving data: " + key + " = "+ val);
				dbHelper.setGlobalVariable(key, val);
			}
		}
	}

}
