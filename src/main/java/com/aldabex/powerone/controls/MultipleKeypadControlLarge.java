package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;

/**
 * Holds two child keypads and shows one at a time. Each has a radio button that selects it.
 */
public class MultipleKeypadControlLarge extends BaseKeypadControl {

	private BaseKeypadControl _algebraicKeypad = null;
	private BaseKeypadControl _keypadStack = null;
	private RadioButton _algebraicButton = null;
	private RadioButton _keypadStackButton = null;

	public MultipleKeypadControlLarge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Called when all the contained widgets have been inflated from the XML layout.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Child views can only be found once inflation has finished. Any of them is null if the
		// layout lacks that id.
		_algebraicKeypad = (BaseKeypadControl) findViewById(R.id.algebraic_keypad);
		_keypadStack = (BaseKeypadControl) findViewById(R.id.multi_keypad_stack);
		_algebraicButton = (RadioButton) findViewById(R.id.algebraic_button);
		_keypadStackButton = (RadioButton) findViewById(R.id.multi_keypad_stack_button);
		// Clicking a button shows the keypad paired with it.
		setUpKeypadSwitcher(_algebraicButton, _algebraicKeypad);
		setUpKeypadSwitcher(_keypadStackButton, _keypadStack);
	}

	/**
	 * Updates the keys displayed on the keypads depending on the selected keyboard and calculator mode.
	 * @param keyboard The selected keyboard.
	 * @param rpnMode True if the calculator is in RPN mode.
	 * @param americanSeparators Not used by this control.
	 */
	public void updateKeypadKeys(int keyboard, boolean rpnMode, boolean americanSeparators) {
		updateAlgebraicKeypadKeys(keyboard);
		updateNumbersKeypadKeys(rpnMode);
		// Redraws once, after both keypads have had their keys updated.
		invalidate();
	}

	private void updateAlgebraicKeypadKeys(int keyboard) {
		if(_algebraicKeypad != null) {
			// Show the relevant keys depending on the selected keyboard
			switch(keyboard) {
			// Only keyboard 500 swaps the power keys for the unit conversion keys. Every other
			// value, including unknown ones, gets the power keys.
			case 500:
				// Hide the advanced power keys
				_algebraicKeypad.findViewById(R.id.exponent).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.semi_colon).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.power).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.root).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.logarithm).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.antilogarithm).setVisibility(View.GONE);
				
				// Show the unit conversion keys
				_algebraicKeypad.findViewById(R.id.feet).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.inches).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.square_inches).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.cubic_inches).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.square_feet).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.cubic_feet).setVisibility(View.VISIBLE);
				break;
			default:
				// Show the advanced power keys
				_algebraicKeypad.findViewById(R.id.exponent).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.semi_colon).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.power).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.root).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.logarithm).setVisibility(View.VISIBLE);
				_algebraicKeypad.findViewById(R.id.antilogarithm).setVisibility(View.VISIBLE);
				
				// Hide the unit conversion keys
				_algebraicKeypad.findViewById(R.id.feet).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.inches).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.square_inches).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.cubic_inches).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.square_feet).setVisibility(View.GONE);
				_algebraicKeypad.findViewById(R.id.cubic_feet).setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Unlike the algebraic keypad, the stack keypad is not null-checked here, so it must already
	 * have been found in onFinishInflate.
	 */
	private void updateNumbersKeypadKeys(boolean rpnMode) {
		if(rpnMode) {
			// Hide DMS/degrees buttons
			_keypadStack.findViewById(R.id.degs).setVisibility(View.GONE);
			_keypadStack.findViewById(R.id.dms).setVisibility(View.GONE);
			
			// Show the parentheses buttons
			_keypadStack.findViewById(R.id.left_paren).setVisibility(View.VISIBLE);
			_keypadStack.findViewById(R.id.right_paren).setVisibility(View.VISIBLE);
		} else {			
			// Show DMS/degrees buttons
			_keypadStack.findViewById(R.id.degs).setVisibility(View.VISIBLE);
			_keypadStack.findViewById(R.id.dms).setVisibility(View.VISIBLE);
			
			// Hide the parentheses buttons
			_keypadStack.findViewById(R.id.left_paren).setVisibility(View.GONE);
			_keypadStack.findViewById(R.id.right_paren).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the id of the layout file for the K-pad.
	 * @return The id of the layout file for the K-pad.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.multiple_keypads;
	}

	/**
	 * Sets the main CalculatorController that allows user interaction with the calculator.
	 * @param controller The CalculatorController.
	 */
	@Override
	public void setController(CalculatorController controller) {
		// The default switch below records the selection through _calculatorController, so it has
		// to come after the controller is set.
		super.setController(controller);
		
		// Both child keypads get the same controller as this container.
		if(_algebraicKeypad != null) {
			_algebraicKeypad.setController(controller);
		}
		if(_keypadStack != null) {
			_keypadStack.setController(controller);
		}
		
		// Default to displaying the algebraic keypad
		if(!_algebraicButton.isChecked() && !_keypadStackButton.isChecked()) {
			switchToKeypad(_algebraicKeypad);
		}
	}
	
	/**
	 * A null button gets no listener. The keypad is final so the click listener can capture it.
	 */
	private void setUpKeypadSwitcher(RadioButton button, final BaseKeypadControl keypad) {
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToKeypad(keypad);
				}
			});
		}
	}
	
	/**
	 * Switches the currently visible keypad to the given one.
	 * @param id The id of the keypad to show. Use one of <code>R.id.algebraic_keypad</code> or
	 *                                                    <code>R.id.multi_keypad_stack</code>
	 */
	public void switchToKeypad(int id) {
		// An id that is not found among the children is ignored.
		BaseKeypadControl ctrl = (BaseKeypadControl) findViewById(id);
		if(ctrl != null) {
			switchToKeypad(ctrl);
		}
	}

	/**
	 * The order matters. Both keypads are hidden, then one is shown, its id is stored in the
	 * model, its button is checked, and the colors are set last because they are read from
	 * visibility.
	 */
	private void switchToKeypad(BaseKeypadControl keypad) {
		hideKeypads();
		
		keypad.setVisibility(View.VISIBLE);
        _calculatorController.getModel().setSelectedMathAdvancedKeypad(keypad.getId());
        updateSelectedButton(keypad.getId());
        setButtonColors();
	}
	
	/**
	 * Ids other than the two keypads leave both buttons unchanged.
	 */
	private void updateSelectedButton(int id) {
		switch (id) {
		case R.id.algebraic_keypad:
			_algebraicButton.setChecked(true);
			break;
		case R.id.multi_keypad_stack:
			_keypadStackButton.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Text color follows each keypad's visibility, not the checked state of its button.
	 */
	private void setButtonColors() {
		int enabledColor = getColor(R.color.button_text_enabled);
        int disabledColor = getColor(R.color.button_text_disabled);
        
        _algebraicButton.setTextColor(_algebraicKeypad.getVisibility() == View.VISIBLE ? enabledColor : disabledColor);
        _keypadStackButton.setTextColor(_keypadStack.getVisibility() == View.VISIBLE ? enabledColor : disabledColor);
	}
	
	private int getColor(int id) {
		return getContext().getResources().getColor(id);
	}
	
	/**
	 * INVISIBLE keeps the hidden keypads in the layout, so the container's size does not change
	 * when switching.
	 */
	private void hideKeypads() {
		if(_algebraicKeypad != null) {
			_algebraicKeypad.setVisibility(View.INVISIBLE);
		}
		if(_keypadStack != null) {
			_keypadStack.setVisibility(View.INVISIBLE);
		}
	}
}
