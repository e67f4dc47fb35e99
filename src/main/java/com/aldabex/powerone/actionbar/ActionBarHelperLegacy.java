/*
 * Supplies the action bar helper for platforms without an action bar; it only passes the activity
 * on to ActionBarHelper.
 */
package com.aldabex.powerone.actionbar;

import android.app.Activity;

/**
 * Action bar helper for API levels below 11, where the platform has no action bar. The options
 * menu there is the plain one, so the base class behaviour is all it needs.
 */
public class ActionBarHelperLegacy extends ActionBarHelper {

	protected ActionBarHelperLegacy(Activity activity) {
		super(activity);
	}
}
