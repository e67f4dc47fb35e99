package com.aldabex.powerone.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.views.MoreOperatorsView;

public class MoreOperatorsController extends Activity {
	private static final String TAG = "MoreOperatorsController";

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Log.d(TAG, "Initializing more operators controller");

		// Get the input mode from preferences
		boolean rpnMode = PowerOnePreferences.getInputModePreference(this, CalculatorModel.INPUT_MODE_STANDARD) != CalculatorModel.INPUT_MODE_STANDARD;
		// The instance is not kept. The scroller looked up by id in onPause and onResume must be
		// in the layout this sets up.
		new MoreOperatorsView(this, rpnMode);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Store the scroll position, so when the user returns to this screen,
		// the keyboard looks the same.
		ScrollView sv = (ScrollView) findViewById(R.id.more_operators_scroller);
		int scroll = sv.getScrollY();
		// Saved on every pause and read back in onResume.
		PowerOnePreferences.setMoreOperatorsScrollPosition(this, scroll);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restore the scroll position
		final int scroll = PowerOnePreferences.getMoreOperatorsScrollPosition(this, 0);
		final ScrollView sv = (ScrollView) findViewById(R.id.more_operators_scroller);
		// Posted so the scroll runs after layout, once the scroller has content to move. scrollTo
		// sets the offset itself, so a scroller kept from the last visit ends at the same place.
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.scrollTo(0, scroll);
			}
		});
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
}
