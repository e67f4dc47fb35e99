/*
 * Shows help content, with the help_type extra choosing among four HelpView setups: the template
 * list, one template's description and examples, the tutorial, or a template-editor page at a URL.
 * While the screen is resumed, a receiver listens for the templates-updated broadcast and, when
 * the sender sets notifyUser, shows a dialog with permalink counts. It is registered in onResume
 * and unregistered in onPause, so those calls must stay paired. Back presses go to the view first,
 * then either return to the template list or use the default behaviour.
 */
package com.aldabex.powerone.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.SyncLibrary;
import com.aldabex.powerone.views.HelpView;

public class HelpController extends Activity {
	private static final String TAG = "HelpController";

	public static final int HELP_TYPE_TEMPLATE_EDITOR = 1;
	public static final int HELP_TYPE_TEMPLATE = 2;
	public static final int HELP_TYPE_TEMPLATE_LIST = 3;
	public static final int HELP_TYPE_TUTORIAL = 4;

	public static final String EXTRA_HELP_TYPE = "help_type";
	public static final String EXTRA_HELP_URL = "url";
	public static final String EXTRA_HELP_TEMPLATE = "template";
	public static final String EXTRA_FROM_TEMPLATE_LIST = "from-template-list";

	private HelpView _view;
	private boolean _fromTemplateList = false;

	private BroadcastReceiver _broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Types 1 to 4 map to the cases below; any other value matches none and leaves _view
		// unset.
		int type = extras.getInt(EXTRA_HELP_TYPE);

		switch (type) {
		case HELP_TYPE_TEMPLATE_LIST:
			// Only the list and tutorial types read this flag; the others keep false, so back
			// falls through to the default.
			_fromTemplateList = intent.getExtras().getBoolean(
					EXTRA_FROM_TEMPLATE_LIST);
			_view = new HelpView(this, false);
			break;
		case HELP_TYPE_TEMPLATE:
			Template template = intent.getExtras().getParcelable(
					EXTRA_HELP_TEMPLATE);
			// The flag tells HelpView whether this template is the calculator, by matching its
			// permalink to CalculatorController's constant.
			boolean isCalculator = template.getPermalink().equals(
					CalculatorController.CALCULATOR_PERMALINK);
			_view = new HelpView(this, template.getDescription(),
					template.getExamples(), isCalculator);
			break;
		case HELP_TYPE_TUTORIAL:
			_fromTemplateList = intent.getExtras().getBoolean(
					EXTRA_FROM_TEMPLATE_LIST);
			_view = new HelpView(this, true);
			break;
		case HELP_TYPE_TEMPLATE_EDITOR:
			String url = intent.getExtras().getString(EXTRA_HELP_URL);
			_view = new HelpView(this, url);
			break;
		}

		// Create a template updated broadcast receiver
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.aldabex.powerone.TEMPLATES_UPDATED")) {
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
						// An update reports only the existing permalink count; a fresh download
						// reports both the new and the existing counts.
						if (isUpdate) {
							DialogUtils.showTemplatesUpdatedMessage(
									HelpController.this,
									existingPermalinks.length);
						} else {
							// Both arrays are used without a null check, so whenever notifyUser is
							// true the broadcast must carry both permalink extras.
							DialogUtils.showTemplatesDownloadedMessage(
									HelpController.this,
									newPermalinks.length,
									existingPermalinks.length);
						}
					}
				}
			}
		};
	}

	@Override
	public void onStart() {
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

	@Override
	public void onResume() {
		super.onResume();
		// Register the template updated broadcast receiver
		IntentFilter intentFilter = new IntentFilter(
				"com.aldabex.powerone.TEMPLATES_UPDATED");
		registerReceiver(_broadcastReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(_broadcastReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		// Save and restore both go through _view, so they rely on onCreate having built it for the
		// given help type.
		_view.saveInstanceState(savedInstance);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		_view.restoreInstanceState(savedInstance);
	}

	/*
	 * If the user pushes the back button, the behavior should depend whether
	 * the help was opened from the template list. If it was, it's nice to
	 * return to the list.
	 */
	@Override
	public void onBackPressed() {
		// When opened from the template list, back starts that list and leaves this screen,
		// instead of the default back behaviour.
		if (_fromTemplateList) {
			Intent templateListIntent = new Intent(this,
					TemplateListController.class);
			startActivity(templateListIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the view handles back itself, super.onKeyDown is skipped; otherwise the activity's
		// default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && _view != null
				&& _view.handleBackButton()) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void updateTemplates() {
		Log.d(TAG, "Updating templates...");
		SyncLibrary sync = new SyncLibrary();
		// The sync gets this activity, the stored app UUID and two fixed flags; finish follows
		// execute directly, closing the help screen.
		sync.execute(this, PowerOnePreferences.getAppUUID(this), true, false);
		// Finish this activity
		finish();
	}
}
