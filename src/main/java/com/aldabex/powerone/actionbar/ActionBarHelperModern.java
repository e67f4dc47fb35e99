/*
 * Helper chosen by createInstance on Honeycomb or later; it adds a lookup of the action bar's
 * themed context.
 */
package com.aldabex.powerone.actionbar;

import android.app.Activity;
import android.content.Context;

public class ActionBarHelperModern extends ActionBarHelper {

	protected ActionBarHelperModern(Activity activity) {
		super(activity);
	}

	protected Context getActionBarThemedContext() {
		return _activity.getActionBar().getThemedContext();
	}
}
