package com.aldabex.powerone.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.aldabex.powerone.MainActivity;
import com.aldabex.powerone.R;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.math.MathFunction;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.views.CalculatorView;

/**
 * Controller for the calculator template. It owns the CalculatorModel, creates the CalculatorView
 * lazily on resume, and routes view messages to the model.
 */
public class CalculatorController extends BaseTemplateController {
	private static final int MORE_ACTIVITY_ID = 2;
	/**
	 * Menu.FIRST is 1, so DELETE_ID is 3.
	 */
	private static final int DELETE_ID = Menu.FIRST + 2;

	public enum CalculatorModelEvent {
		EXPRESSION_UPDATE, MEMORY_UPDATE, HISTORY_UPDATE, COMPILE_ERROR, MOVE_CARET, CHANGE_KEYPAD, PREFERENCES_UPDATED, RPN_UPDATED
	};

	public enum CalculatorMessage {
		// Message sent when user presses a keyboard button - object is a key
		// event
		KEYBOARD_KEY,
		// Message sent when user press function button - object is a math
		// function
		MATH_FUNCTION,
		// Message sent when user changes the expression input - object is the
		// caret index position
		CARET_POSITION,
		// Message sent to clear the expression in standard input mode
		CLEAR_EXPRESSION,
		// Message sent when the user hits the equals button - object is the
		// expression
		COMPUTE_EXPRESSION,
		// Message to send to memory, copy number currently in input field to
		// memory
		STORE_TO_MEMORY,
		// Message to send to retrieve a value from memory - object is the
		// content to put into expression field
		RETRIEVE_FROM_MEMORY,
		// Set to use the last value from history
		USE_LAST_HISTORY_VALUE,
		// Use a specified history value
		USE_HISTORY_VALUE,
		// Message to clear all history
		CLEAR_HISTORY,
		// Clear memory message
		CLEAR_MEMORY,
		// Message to display a list of more operators and functions not
		// included on the standard calculator keys
		MORE_FUNCTIONS,
		// Message to support RPN
		RPN_ENTER, RPN_SWAP, RPN_DROP
	};

	private static final String MODEL_NAME = "calculatorModel";
	private static final String TAG = "CalculatorController";
	private CalculatorView _view;
	private CalculatorModel _model;

	private boolean _skipPreferencesOnResume = false;
	private Template _templateToDelete = null;

	// Calculator permalink
	public final static String CALCULATOR_PERMALINK = "5334e07b8a";

	@Override
	protected String getPermalink() {
		return CALCULATOR_PERMALINK;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Log.d(TAG, "Initializing calculator controller");

		// If bundle is saved, retrieve the previous state
		if (savedInstance != null) {
			// A bundle without this key yields null, which falls through to a fresh model below.
			_model = savedInstance.getParcelable(MODEL_NAME);
		}

		// If we don't have a model yet, create one
		if (_model == null) {
			_model = new CalculatorModel();
		}
	}

	/*
	 * Return the menu resource for functions in the template
	 */
	@Override
	protected int getMenu() {
		return R.menu.calculator_menu;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		Log.d(TAG, "Creating context menu");
		// Clears whatever super added, so at most the delete option is shown.
		menu.clear();

		// Long touch on the template list
		if (view.getId() == android.R.id.list) {
			// The cast holds only for AdapterView-backed views, which is why this branch is
			// limited to android.R.id.list.
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Store template in case user chooses to delete it
			_templateToDelete = _view.getTemplateAtPosition(mInfo.position);

			// Don't even show the delete option if the user can't
			// delete this item
			if (_templateToDelete != null && canDelete(_templateToDelete)
					&& !_templateToDelete.getPermalink().equals(CALCULATOR_PERMALINK) &&
					!_templateToDelete.getPermalink().equals("9eb4c9b2e3")) {
				// Offered only when deletion is permitted and the template is neither the
				// calculator nor the other permalink listed above.
				menu.add(0, DELETE_ID, 3, R.string.delete);
			}
		}
	}

	/**
	 * If the can_delete resource parses as true (case-insensitive), every template may be deleted.
	 * Otherwise only permalinks starting with "u" may be.
	 */
	private boolean canDelete(Template template) {
		String canDelete = getResources().getString(R.string.can_delete);

		return Boolean.parseBoolean(canDelete)
				|| template.getPermalink().startsWith("u");
	}

	/*
	 * This method is called when the user selects an option from the context
	 * menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "Context selected: " + item.getItemId());
		boolean handled;
		if (item.getItemId() == DELETE_ID && _templateToDelete != null) {
			DatabaseHelper.getInstance(this)
					.deleteTemplate(this, _templateToDelete);
			handled = true;
		} else {
			// The super class handles any other actions
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	// Save the model
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		// Read back under the same key in onCreate after the activity is recreated.
		savedInstance.putParcelable(MODEL_NAME, _model);
	}

	// On resume
	@Override
	public void onResume() {
		super.onResume();
		// If the database isn't prepared, show the main activity so it can
		// be properly initialized.
		DatabaseHelper database = DatabaseHelper.getInstance(this);
		// With an unprepared database, MainActivity is started and all view setup is skipped, so
		// _view can still be null. onPause null-checks for this.
		if (!database.isDatabasePrepared()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {

			_model.setContext(this);
			// Refresh the preferences if needed
			if (_skipPreferencesOnResume) {
				_skipPreferencesOnResume = false;
			} else {
				_model.updatePreferences(this, false);
				_model.restoreStateFromPreferences();
			}
			// If the view is not set up, create one now
			if (_view == null) {
				// The view is created once and reused. setListeners here pairs with
				// removeListeners in onPause.
				_view = new CalculatorView(this);
			}

			// Listeners are removed on the pause event. Register again.
			_view.setListeners();

			// Set the selected keypad from model
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// The multi keypad is chosen per orientation, so the portrait and landscape selections
			// can differ.
			_view.setSelectedMultiKeypad(_model
					.getSelectedMultiKeypad(isPortrait));
			_view.setSelectedMultiKeypadLarge(_model
					.getSelectedMathAdvancedKeypad());
			_view.setSelectedHistoryMemoryKeypad(_model
					.getSelectedHistoryMemoryKeypad());

			// If the user was displaying a memory view, restore it
			if (getModel().isMemoryViewShowing()) {
				_view.selectMemoryTab();
			}

			// Apply any preferences needed, and update the view element
			updateView();

			_view.onResume();

			// First launch?
			boolean firstLaunch = PowerOnePreferences.isFirstLaunch(this);
			if (firstLaunch) {
				// The flag is cleared before the dialog shows, so the offer appears only once even
				// if the activity is left while the dialog is open.
				PowerOnePreferences.setFirstLaunchFalse(this);
				showTutorialOffer();
			}
		}
	}

	// On pause
	@Override
	public void onPause() {
		super.onPause();
		DatabaseHelper database = DatabaseHelper.getInstance(this);
		// State is saved only when the database is prepared, matching the onResume branch that
		// loaded it. The view's own onPause still runs whenever the view exists.
		if (database.isDatabasePrepared()) {
			if (_view != null) {
				_view.removeListeners();
			}
			if (_model != null) {
				_model.saveStateToPreferences();
			}
		}
		if (_view != null) {
			_view.onPause();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the keypad selections for the new orientation to the existing view, and the
		// model keeps its state.
		super.onConfigurationChanged(newConfig);
		if (_view == null) {
			return;
		}
		// Replace the view with the new view, and restore the state from the
		// model
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		_view.setSelectedMultiKeypad(_model.getSelectedMultiKeypad(isPortrait));
		_view.setSelectedMultiKeypadLarge(_model.getSelectedMathAdvancedKeypad());
		_view.setSelectedHistoryMemoryKeypad(_model
				.getSelectedHistoryMemoryKeypad());

		// Apply any preferences needed, and update the view element
		updateView();
	}

	/*
	 * This is the welcome message the user sees on first launch (and on fresh
	 * install)
	 */
	private void showTutorialOffer() {
		AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(
				this, /* isDialog */true);
		// Not cancelable, so the user must answer yes or no.
		builder.setCancelable(false);
		builder.setTitle(R.string.welcome).setMessage(R.string.tutorial_offer);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Launch the help page
						Intent helpIntent = new Intent(CalculatorController.this,
								HelpController.class);
						helpIntent.putExtra(HelpController.EXTRA_HELP_TYPE,
								HelpController.HELP_TYPE_TUTORIAL);
						startActivity(helpIntent);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	private void updateView() {
		if (_model.getInputMode() == CalculatorModel.ExpressionMode.STANDARD) {
			// Call the view to update the display
			_view.updateView(_model.getExpression(),
					_model.getCaretPosition());
		} else {
			// Call the view to update the RPN display
			_view.updateView(_model.getRPNStack(), _model.getCaretPosition());
		}
	}

	@Override
	public void preferencesUpdated() {
		_model.updatePreferences(this, true);
		// Consumed by the next onResume, which then leaves the just-applied preferences in place.
		_skipPreferencesOnResume = true;

	}

	public CalculatorModel getModel() {
		return _model;
	}

	public CalculatorModel.ExpressionMode getInputMode() {
		return _model.getInputMode();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancel event -- do nothing, regardless of request code.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		// If there was a request code that indicates the extra operators
		// window, pass the returned value as a function to the view
		if (requestCode == MORE_ACTIVITY_ID) {
			// As after the settings, the next onResume leaves the pick applied below in place.
			_skipPreferencesOnResume = true;
			// Returning from MoreOperatorsController with a non-cancel result, data must be
			// present.
			MathFunction func = data.getParcelableExtra("function");
			// If a function was successfully selected, pass it to the model
			if (func != null) {
				handleMessage(CalculatorMessage.MATH_FUNCTION, func);
			} else {
				// The user may have only cycled between keypads
				int keypadId = data.getIntExtra("keypad", -1);
				// The default of -1 means no keypad was returned. 0 is ignored as well.
				if (keypadId > 0) {
					_model.changeVariableKeypad(keypadId);
				}
			}
		}
	}

	// Handle any messages to the main controller
	public boolean handleMessage(CalculatorMessage msgid, Object data) {
		// Each case casts data to its own type. A wrong type throws ClassCastException, and a null
		// Integer throws NullPointerException on unboxing. This always returns false.
		switch (msgid) {
		case KEYBOARD_KEY:
			_model.updateExpression((KeyEvent) data);
			break;
		case MATH_FUNCTION:
			_model.updateExpression((MathFunction) data);
			break;
		case CARET_POSITION:
			_model.updateCaret((Integer) data);
			break;
		case CLEAR_EXPRESSION:
			_model.clearExpression();
			break;
		case COMPUTE_EXPRESSION:
			_model.computeExpression();
			break;
		case STORE_TO_MEMORY:
			int rowNum = (Integer) data;
			_model.saveToMemory(rowNum);
			break;
		case RETRIEVE_FROM_MEMORY:
			_model.updateExpression((String) data);
			break;
		case USE_LAST_HISTORY_VALUE:
			_model.updateExpression("last");
			break;
		case USE_HISTORY_VALUE:
			_model.updateExpression((String) data);
			break;
		case CLEAR_HISTORY:
			_model.clearHistory();
			break;
		case CLEAR_MEMORY:
			_model.clearMemory();
			break;
		case MORE_FUNCTIONS:
			Intent intent = new Intent(CalculatorController.this,
					MoreOperatorsController.class);
			// The current alternative keypad is sent along. The result comes back through
			// onActivityResult under MORE_ACTIVITY_ID.
			intent.putExtra(INTENT_EXTRA_KEYPAD, getModel()
					.getCurrentAlternativeKeypadId());
			startActivityForResult(intent, MORE_ACTIVITY_ID);
			break;
		case RPN_ENTER:
			_model.rpnEnter();
			break;
		case RPN_SWAP:
			_model.rpnSwap();
			break;
		case RPN_DROP:
			_model.rpnDrop();
			break;
		}
		return false;
	}
}
