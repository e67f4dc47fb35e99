/*
 * Connects the calculator screen layout to its controller. The constructor inflates the layout on
 * the controller, which is also the hosting Activity. It finds whichever keypads that layout
 * variant contains and wires their buttons, hardware keys and caret moves to the controller as
 * CalculatorMessage values. It also makes itself the model's sole change listener, so model events
 * come back as Handler messages in handleMessage and redraw the expression control. Keypad key
 * visibility follows the stored preferences, read at construction and again on
 * PREFERENCES_UPDATED. onResume/onPause and setListeners/removeListeners are paired calls the
 * controller makes around its lifecycle.
 */
package com.aldabex.powerone.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controls.BaseKeypadControl;
import com.aldabex.powerone.controls.ExpressionControl;
import com.aldabex.powerone.controls.HistoryKeypadControl;
import com.aldabex.powerone.controls.ICaretChangeListener;
import com.aldabex.powerone.controls.IHardwareKeyboardListener;
import com.aldabex.powerone.controls.MultipleKeypadControl;
import com.aldabex.powerone.controls.MultipleKeypadControlLarge;
import com.aldabex.powerone.controls.NumericKeypadControl;
import com.aldabex.powerone.controls.TemplateSelectionControl;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;

/**
 * As a Handler built with the no-argument constructor, it is tied to the Looper of the thread that
 * constructs it, and model events are delivered there through handleMessage.
 */
public class CalculatorView extends Handler {
	
	private static final String TAG = "CalculatorView";
	
	/**
	 * Also serves as the Activity: it is used to find views, as the context for preferences and
	 * the database, and as the owner of error dialogs.
	 */
	private CalculatorController _controller;
	private ExpressionControl _expression;
	/**
	 * Each keypad field stays null when the inflated layout has no view with that id, so most uses
	 * check for null first.
	 */
	private MultipleKeypadControl _keypads;
	private MultipleKeypadControlLarge _keypadsLarge;
	private NumericKeypadControl _arithmeticKeypad;
	private HistoryKeypadControl _historyKeypad;
	
	/**
	 * Besides templates, its presence is what adjustLayoutForLargeScreens treats as the landscape
	 * layout.
	 */
	private TemplateSelectionControl _templateSelectorControl;
	
	public CalculatorView(CalculatorController controller) {

		_controller = controller;
		
		// Clearing all listeners before adding this one means a view built earlier for the same
		// model stops receiving events, and only this view updates the screen.
		controller.getModel().removeAllChangeListeners();
		controller.getModel().addChangeListener(this);
		
		Activity act = _controller;
		// Must run before any findViewById call below, since those lookups search the layout set
		// here.
		act.setContentView( R.layout.calculator_view );
		
		// Every layout is expected to have this control; it is used without a null check
		// throughout.
		_expression = (ExpressionControl) act.findViewById(R.id.expression);
		_expression.setClearButtonClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				_controller.handleMessage(CalculatorController.CalculatorMessage.CLEAR_EXPRESSION, null);
			}
		});
		
		_expression.setHardwareKeyboardListener(new IHardwareKeyboardListener() {
			public void inputEvent(KeyEvent event) {
				_controller.handleMessage(CalculatorController.CalculatorMessage.KEYBOARD_KEY, event);
			}
		});
		
		_keypads = (MultipleKeypadControl) act.findViewById(R.id.multiple_keypad);
		if (_keypads != null) {
			_keypads.addButtonListeners();
			_keypads.setController(controller);
		}

		_keypadsLarge = (MultipleKeypadControlLarge) act.findViewById(R.id.multiple_keypad_large);
		if (_keypadsLarge != null) {
			_keypadsLarge.addButtonListeners();
			_keypadsLarge.setController(controller);
		}

		// Need to account for landscape keypad.
		_arithmeticKeypad = (NumericKeypadControl) act.findViewById(R.id.arithmetic_keypad);
		// Portrait and landscape layouts give the arithmetic keypad different ids, so the
		// landscape id is tried when the portrait one is absent.
		if (_arithmeticKeypad == null) {
			_arithmeticKeypad = (NumericKeypadControl) act.findViewById(R.id.arithmetic_keypad_landscape);
		}
		if (_arithmeticKeypad != null) {
			_arithmeticKeypad.addButtonListeners();
			_arithmeticKeypad.setController(controller);
		}
		
		
		_historyKeypad = (HistoryKeypadControl) act.findViewById(R.id.history_keypad_large);
		if (_historyKeypad != null) {
			_historyKeypad.setController(controller);
		}
		
		
		_templateSelectorControl = (TemplateSelectionControl) _controller.findViewById(R.id.template_keypad);

		// The steps below depend on the lookups above. Layout sizing needs the history and
		// template controls, and button setup needs the keypads.
		adjustLayoutForLargeScreens();
		
		updateKeypadKeys();
		
		updateExpressionControl();
		
		setupSpecialButtons();
	}
	
	/**
	 * Returns null when the current layout has no template selector.
	 */
	public Template getTemplateAtPosition(int position) {
		return (_templateSelectorControl != null ? 
				_templateSelectorControl.getTemplateAtPosition(position) : null);
	}
	
	public void onResume() {
		if (_templateSelectorControl != null) {
			// Paired with onPause, which tears the selector down; the control is set up again on
			// each resume with the shared database helper.
			_templateSelectorControl.setupControl(DatabaseHelper.getInstance(_controller));
		}
	}
	
	public void onPause() {
		if (_templateSelectorControl != null) {
			_templateSelectorControl.teardownControl();
		}
	}
	
	/**
	 * Kept out of the constructor so the controller can attach and detach caret reporting, with
	 * removeListeners clearing it by passing null.
	 */
	public void setListeners() {
		_expression.setCaretChangeListener( new ICaretChangeListener() {
			public void caretPositionChanged(int pos) {
				_controller.handleMessage(CalculatorController.CalculatorMessage.CARET_POSITION, pos);
			}
		});
	}
	
	public void removeListeners() {
		_expression.setCaretChangeListener( null );
	}
	
	/**
	 * Applies only when the layout has the large history keypad. For example, a landscape layout
	 * 800 pixels high gets expression sizes 140 and 50.0f, a template selector 440 wide and a
	 * history keypad 360 wide. A portrait layout 720 pixels wide gets 220 and 60.0f and a history
	 * keypad 300 wide. Smaller screens keep the layout's own sizes.
	 */
	private void adjustLayoutForLargeScreens() {
	
		// Get display dimensions to evaluate layout adjustments.
		if (_historyKeypad != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			_controller.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;
			boolean isLandscape = (_templateSelectorControl != null);

			// Check if this should be custom layout.
			if (isLandscape && height > 600) {
				
				// Adjust fixed sizes.
				_expression.setStandardInputControlSizes(140, 50.0f, true);
				_templateSelectorControl.getLayoutParams().width = 440;
				_historyKeypad.getLayoutParams().width = 360;
				
			} else if (!isLandscape && width > 600) {
				
				// Adjust fixed sizes.
				_expression.setStandardInputControlSizes(220, 60.0f, true);
				_historyKeypad.getLayoutParams().width = 300;
			}
		}
	}
	
	public void setSelectedMultiKeypad(int id) {
		if (_keypads != null) {
			_keypads.switchToKeypad(id);
		}
	}
	
	public void setSelectedMultiKeypadLarge(int id) {
		if (_keypadsLarge != null) {
			_keypadsLarge.switchToKeypad(id);
		}
	}
	
	public void setSelectedHistoryMemoryKeypad(int id) {
		if (_historyKeypad != null) {
			_historyKeypad.switchToKeypad(id);
		}		
	}

	public void selectHistoryTab() {
		if (_keypads != null) {
			_keypads.selectHistoryTab();
		}
	}
	
	public void selectMemoryTab() {
		if (_keypads != null) {
			_keypads.selectMemoryTab();
		}
	}
	
	private void updateKeypadKeys() {
		// The keyboard preference defaults to 100. RPN is on for any input mode other than
		// standard, and the US decimal key is shown only when the separator mode is exactly US.
		int keyboard = PowerOnePreferences.getKeyboardPreference(_controller, 100);
		boolean isRPN = PowerOnePreferences.getInputModePreference(_controller, CalculatorModel.INPUT_MODE_STANDARD) != CalculatorModel.INPUT_MODE_STANDARD;
		boolean americanFormat = PowerOnePreferences.getSeparatorModePreference(_controller, CalculatorModel.SEPARATOR_MODE_US) == CalculatorModel.SEPARATOR_MODE_US;
		
		if (_arithmeticKeypad != null) {
			
			//
			// Common Options.
			//
			
			// Handle RPN/Comma/Arithmetic keys
			if (isRPN) {
				// The enter and equals keys are set directly. Swap, drop and parentheses go
				// through setViewVisibility, which skips any that the current keypad layout lacks.
				_arithmeticKeypad.findViewById(R.id.rpn_enter).setVisibility(View.VISIBLE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.rpn_swap), View.VISIBLE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.rpn_drop), View.VISIBLE);
				_arithmeticKeypad.findViewById(R.id.equals).setVisibility(View.GONE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.left_paren), View.GONE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.right_paren), View.GONE);
			} else {
				_arithmeticKeypad.findViewById(R.id.rpn_enter).setVisibility(View.GONE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.rpn_swap), View.GONE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.rpn_drop), View.GONE);
				_arithmeticKeypad.findViewById(R.id.equals).setVisibility(View.VISIBLE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.left_paren), View.VISIBLE);
				setViewVisibility(_arithmeticKeypad.findViewById(R.id.right_paren), View.VISIBLE);
			}
			
			if (americanFormat) {
				_arithmeticKeypad.findViewById(R.id.decimal).setVisibility(View.VISIBLE);
				_arithmeticKeypad.findViewById(R.id.eurodecimal).setVisibility(View.GONE);
			} else {
				_arithmeticKeypad.findViewById(R.id.decimal).setVisibility(View.GONE);
				_arithmeticKeypad.findViewById(R.id.eurodecimal).setVisibility(View.VISIBLE);
			}
		}
		
		//
		// Multiple Keypad Options
		//
		
		if (_keypads != null) {
			// The multiple keypads take the same three settings and apply them to their own keys.
			_keypads.updateKeypadKeys(keyboard, isRPN, americanFormat);
		}
		
		if (_keypadsLarge != null) {
			_keypadsLarge.updateKeypadKeys(keyboard, isRPN, americanFormat);
		}
	}
	
	/**
	 * Null-tolerant wrapper for views that only some layouts contain.
	 */
	private void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
	
	private void updateExpressionControl() {
		_expression.setMode( _controller.getInputMode() );
	}
	
	/**
	 * Standard-mode refresh: replaces the text, puts the caret at position and returns focus to
	 * the expression so typing continues there.
	 */
	public void updateView(String s, int position) {
		_expression.setText(s);
		_expression.setSelection(position);
		_expression.requestFocus();
	}
	
	/**
	 * RPN-mode refresh: the stack is drawn and the selection moves to the selected cell, matching
	 * the RPN_UPDATED branch in handleMessage.
	 */
	public void updateView(String[] stack, int selectedCell) {
		_expression.setRPN(stack, selectedCell);
		_expression.setSelection( selectedCell );
	}
	
	public void handleMessage(Message msg) {
		// Events are matched by comparing msg.what with the ordinal of each CalculatorModelEvent,
		// so the sender must put that ordinal in what. Unmatched messages are ignored.
		if (msg.what == CalculatorController.CalculatorModelEvent.EXPRESSION_UPDATE.ordinal()) {
			// A null expression is shown as empty text, and arg1 carries the caret position.
			String value = (msg.obj != null ? (String) msg.obj : "");
			_expression.setText(value);
			_expression.setSelection(msg.arg1);
		} else if (msg.what == CalculatorController.CalculatorModelEvent.COMPILE_ERROR.ordinal()) {
			showErrorMessage( (String) msg.obj );
		} else if (msg.what == CalculatorController.CalculatorModelEvent.MOVE_CARET.ordinal()) {
			// The caret lands one past the reported position; arg1 of 4 gives selection 5.
			_expression.setSelection(msg.arg1 + 1);
		} else if (msg.what == CalculatorController.CalculatorModelEvent.PREFERENCES_UPDATED.ordinal()) {
			// Both the visible keys and the expression control's mode depend on preferences, so
			// both are refreshed.
			updateKeypadKeys();
			updateExpressionControl();
		} else if (msg.what == CalculatorController.CalculatorModelEvent.RPN_UPDATED.ordinal()) {
			String[] stack = (String[]) msg.obj;
			int selectedCell = msg.arg1;
			_expression.setRPN(stack, selectedCell);
			_expression.setSelection(selectedCell);
		}
	}

	private void showErrorMessage(String message) {
		DialogUtils.showError( _controller, message);	
	}
	
	private void setupSpecialButtons() {
		setupEqualsButton();
		setupRPNEnterButton();
		setupRPNSwapButton();
		setupRPNDropButton();
		setupMoreKeys();
	}
	
	/**
	 * Uses the arithmetic keypad's equals button when the layout has one, and otherwise the
	 * multiple keypad's.
	 */
	private void setupEqualsButton() {
		View view = null;
		
		if (_arithmeticKeypad == null) {
			view = _keypads.getEqualsButton();
		} else {
			view = _arithmeticKeypad.getEqualsButton();
		}

		view.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				_controller.handleMessage(CalculatorController.CalculatorMessage.COMPUTE_EXPRESSION, null);
			}
		});		
	}
	
	/**
	 * Picks the enter button the same way as setupEqualsButton picks equals.
	 */
	private void setupRPNEnterButton() {
		View view = null;
	
		if (_arithmeticKeypad == null) {
			view = _keypads.getRPNEnterButton();
		} else {
			view = _arithmeticKeypad.getRPNEnterButton();
		}
		
		view.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				_controller.handleMessage(CalculatorController.CalculatorMessage.RPN_ENTER, null);
			}
		});		
	}
	
	/**
	 * Every swap button on the arithmetic keypad and on the multiple keypad sends the same
	 * RPN_SWAP message; the large multiple keypad is not wired here.
	 */
	private void setupRPNSwapButton() {
		if (_arithmeticKeypad != null) {
			View[] swapButtons = _arithmeticKeypad.getRPNSwapButtons();
			for (View view : swapButtons) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						_controller.handleMessage(CalculatorController.CalculatorMessage.RPN_SWAP, null);
					}
				});
			}
		}
		
		if (_keypads != null) {
			View[] swapButtons = _keypads.getRPNSwapButtons();
			for (View view : swapButtons) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						_controller.handleMessage(CalculatorController.CalculatorMessage.RPN_SWAP, null);
					}
				});
			}
		}
	}
	
	/**
	 * Mirrors setupRPNSwapButton for the drop buttons, sending RPN_DROP.
	 */
	private void setupRPNDropButton() {
		if (_arithmeticKeypad != null) {
			View[] dropButtons = _arithmeticKeypad.getRPNDropButtons();
			for (View view : dropButtons ) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						_controller.handleMessage(CalculatorController.CalculatorMessage.RPN_DROP, null);
					}
				});
			}
		}
		
		
		if (_keypads != null) {
			View[] dropButtons = _keypads.getRPNDropButtons();
			for (View view : dropButtons ) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						_controller.handleMessage(CalculatorController.CalculatorMessage.RPN_DROP, null);
					}
				});
			}
		}
	}
	
	private void setupMoreKeys() {
		if (_keypads != null) {
			setupMoreKeys(_keypads);
		}
		
		if (_keypadsLarge != null) {
			setupMoreKeys(_keypadsLarge);
		}
	}
		
	/**
	 * Walks the view tree depth-first. A child that is both a BaseKeypadControl and a ViewGroup is
	 * set up and then searched further, so keypads nested inside other keypads are also reached.
	 */
	private void setupMoreKeys(ViewGroup group) {
		// Iterate through the views looking for BaseKeypadControls, dig deeper if a group.
		for (int index = 0; index < group.getChildCount(); ++index) {
			View child = group.getChildAt(index);
			
			if (child instanceof BaseKeypadControl) {
				setupMoreKey( (BaseKeypadControl) child);
			}
			
			if (child instanceof ViewGroup) {
				setupMoreKeys( (ViewGroup) child);
			}
		}
	}
	
	/**
	 * Only keypads that return a more button are wired; each one sends MORE_FUNCTIONS to the
	 * controller.
	 */
	private void setupMoreKey(BaseKeypadControl keypad) {
		View moreView = keypad.getMoreButton();
		if (moreView != null) {
			Log.d("CalculatorView", "Found more button");
			moreView.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					_controller.handleMessage(CalculatorController.CalculatorMessage.MORE_FUNCTIONS, null);
				}
			});
		}
	}
}
