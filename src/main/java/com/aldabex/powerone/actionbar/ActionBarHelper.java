package com.aldabex.powerone.actionbar;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base for platform-specific action bar behaviour. The menu hooks here pass values straight
 * through, and subclasses override them.
 */
public abstract class ActionBarHelper {
	private static final String TAG = "ActionBarHelper";

	protected Activity _activity;

	/**
	 * API level 11 and above gets the modern helper, and anything below gets the legacy one. The
	 * choice is made once, per activity instance.
	 */
	public static ActionBarHelper createInstance(Activity activity) {

		ActionBarHelper helper;
		// Select the correct action bar helper
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "Setting up legacy action bar");
			helper = new ActionBarHelperLegacy(activity);
		} else {
			Log.d(TAG, "Setting up modern action bar");
			helper = new ActionBarHelperModern(activity);
		}

		return helper;
	}

	protected ActionBarHelper(Activity activity) {
		_activity = activity;
	}

	public void onCreate(Bundle savedInstance) {
		// Do any processing that is common to both action bars
	}

	public void onPostCreate(Bundle savedInstance) {

	}

	/*
	 * All classes have access to these methods that are overridden by the
	 * subclasses. They are the methods that are different between the 2.x and
	 * 3.x versions.
	 */

	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing specific to common to the ActionBarHelper classes here
		return true;
	}

	/**
	 * Returns the given inflater unchanged, so callers always get a usable inflater.
	 */
	public MenuInflater getMenuInflater(MenuInflater inflater) {
		// Nothing specific to common to the ActionBarHelper classes here
		return inflater;
	}

}
