package com.aldabex.powerone.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.actionbar.ActionBarHelper;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;

/**
 * Base activity for template screens. It holds the shared menu items, the settings round trip, the
 * analytics session and the template-update receiver.
 */
public abstract class BaseTemplateController extends Activity {
	private static final int PREFERENCE_REQUEST_CODE = 1;
	public static final String INTENT_EXTRA_TEMPLATE = "template";
	public static final String INTENT_EXTRA_KEYPAD = "current_keypad";
	public static final String INTENT_EXTRA_PERMALINK = "permalink";

	private static final String TAG = "BaseTemplateController";
	private BroadcastReceiver _broadcastReceiver;

	/**
	 * A field initializer runs during construction, before onCreate, so the helper holds the
	 * activity before any lifecycle callback reaches it.
	 */
	protected final ActionBarHelper _actionBarHelper = ActionBarHelper
			.createInstance(this);

	/**
	 * Return the permalink for this activity -- set in subclasses
	 * 
	 * @return The permalink for this template.
	 */
	protected abstract String getPermalink();

	/**
	 * Return the menu resource for functions in the template. Called from
	 * onCreateOptionsMenu
	 * 
	 * @return The template resource.
	 */
	protected abstract int getMenu();

	// Subclasses don't need to implement this
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflating must come first, because the item removed below only exists once the menu is
		// inflated.
		inflater.inflate(getMenu(), menu);

		removeTemplateMenuItemForLargeLandscapeScreen(menu);

		boolean retValue = false;

		// The non-short-circuit |= runs both calls every time. The menu is shown if either of them
		// returns true.
		retValue |= _actionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);

		return retValue;
	}

	private void removeTemplateMenuItemForLargeLandscapeScreen(Menu menu) {
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// The Configuration.SCREENLAYOUT_SIZE_XXXXX bit constants are only
		// available in Android 2.3 or greater. We'll use the "magic numbers"
		// below to be compatible with older devices.
		int layout = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isLargeScreen = (layout == 3 /*
											 * Configuration
											 * .SCREENLAYOUT_SIZE_LARGE
											 */ || layout == 4
		/*
		 * Configuration.SCREENLAYOUT_SIZE_XLARGE
		 */);

		if (isLandscape && isLargeScreen) {
			Log.d(TAG, "Removing the template selector action bar");
			// On large landscape screens the template selector is dropped from the menu. If the
			// menu has no such item, nothing happens.
			menu.removeItem(R.id.choose_template);
		}
	}

	/*
	 * Called when an options item is selected. Many menu items are common
	 * between the two templates, so handle these here. Calculator-specific
	 * items like multiple keypads are handled in the subclass.
	 * 
	 * Options not handled here are passed on to the super class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so every case listed below reports the selection as consumed. Only the
		// default case asks super.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.choose_template:
			chooseTemplate();
			break;

		case R.id.edit_settings:
			editSettings();
			break;

		case R.id.show_help:
			showHelp();
			break;

		case R.id.clear_template:
			clearTemplate();
			break;

		// Allow the super class to handle the rest
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		_actionBarHelper.onCreate(savedInstance);

		// Create a template updated broadcast receiver
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When notifyUser is set, the broadcast must carry "existing-permalinks", and
				// "new-permalinks" too unless is_update is set. Otherwise the .length reads below
				// throw.
				if (intent.getAction().equals("com.aldabex.powerone.TEMPLATES_UPDATED")) {
					String[] newPermalinks = intent.getExtras().getStringArray(
							"new-permalinks");
					String[] existingPermalinks = intent.getExtras()
							.getStringArray("existing-permalinks");
					boolean notifyUser = intent.getExtras().getBoolean(
							"notifyUser");
					boolean isUpdate = intent.getExtras().getBoolean(
							"is_update");

					// Only display a user update if notifyUser set true
					if (notifyUser) {
						if (isUpdate) {
							DialogUtils.showTemplatesUpdatedMessage(
									BaseTemplateController.this,
									existingPermalinks.length);
						} else {
							DialogUtils.showTemplatesDownloadedMessage(
									BaseTemplateController.this,
									newPermalinks.length,
									existingPermalinks.length);
						}
					}
				}
			}
		};
	}

	@Override
	protected void onPostCreate(Bundle savedInstance) {
		super.onPostCreate(savedInstance);
		_actionBarHelper.onPostCreate(savedInstance);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return _actionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with registerReceiver in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(_broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the template updated broadcast receiver
		IntentFilter intentFilter = new IntentFilter(
				"com.aldabex.powerone.TEMPLATES_UPDATED");
		registerReceiver(_broadcastReceiver, intentFilter);
		DatabaseHelper database = DatabaseHelper.getInstance(this);

		// Set the template to use, when the application resumes. In other
		// words, remember the last template
		if (database.isDatabasePrepared()) {
			// Same key as INTENT_EXTRA_PERMALINK. A missing extra reads as null and is passed on
			// unchanged.
			String permalink = getIntent().getStringExtra("permalink");
			PowerOnePreferences.setLastTemplatePermalink(this, permalink);
		}
	}

	@Override
	public void onStart() {
		// The analytics session opened here is closed in onStop, so each start has exactly one
		// matching end.
		super.onStart();
		// Start the tracker
		FlurryAgent.onStartSession(this, getResources().getString(
				R.string.tracker_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the tracker
		FlurryAgent.onEndSession(this);
	}

	private void chooseTemplate() {
		// Show the template list activity so the user can choose some new
		// functions.
		Intent templateListIntent = new Intent(this,
				TemplateListController.class);
		startActivity(templateListIntent);
	}

	/*
	 * All templates can provide a clear function, so that math functions can be
	 * removed quickly.
	 */
	protected void clearTemplate() {

	}

	/*
	 * Edit settings should be handled the same way for all templates.
	 */
	private void editSettings() {
		Intent settingsIntent = new Intent(this,
				PowerOnePreferencesController.class);
		// onActivityResult matches this request code to call preferencesUpdated.
		startActivityForResult(settingsIntent, PREFERENCE_REQUEST_CODE);
	}

	/*
	 * The template controllers (general, math function, or custom) should all
	 * provide a consistent help function. This function will pass the right
	 * parameters to the help controller.
	 */
	private void showHelp() {
		// Get the template
		DatabaseHelper database = DatabaseHelper.getInstance(this);
		// The template is looked up by the subclass permalink. HelpController reads it back under
		// "template", the same key value as EXTRA_HELP_TEMPLATE.
		Template t = database.getTemplate(getPermalink());

		// Call the help activity with the template.
		Intent helpIntent = new Intent(this, HelpController.class);
		helpIntent.putExtra(HelpController.EXTRA_HELP_TYPE,
				HelpController.HELP_TYPE_TEMPLATE);
		helpIntent.putExtra(INTENT_EXTRA_TEMPLATE, t);
		startActivity(helpIntent);
	}

	/*
	 * This method will be called when the child activity returns. It calls a
	 * method preferencesUpdated() which subclasses can implement.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Activity result: " + requestCode + " " + resultCode);

		// If this is a valid result code, the preference settings have changed,
		// and the display needs to be updated.
		if (requestCode == PREFERENCE_REQUEST_CODE && resultCode == RESULT_OK) {
			preferencesUpdated();
		}
	}

	/*
	 * Preferences were added or changed. Subclasses can override this method
	 * and take appropriate action.
	 */
	protected void preferencesUpdated() {
		Log.d(TAG, "Preferences Updated");
	}

}
