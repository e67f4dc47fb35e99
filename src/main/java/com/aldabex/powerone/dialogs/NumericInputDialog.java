/*
 * Edits a numeric expression for a row variable with an on-screen keypad or a hardware keyboard,
 * and evaluates it. initialize formats the starting value through Engine.ReprintValue and puts it
 * in _currentValue, the text being edited; clicks, math-popup picks and key events insert, delete
 * or negate characters there, and each change ends in updateFormula, which regroups digits and
 * shows the text. computeValue sends the text to Engine.Compute, stores a good result in
 * _fullValue, which getUserInput returns, and rebuilds the display. _modified decides whether the
 * next input replaces the shown value or extends it.
 */
package com.aldabex.powerone.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controls.BaseKeypadControl;
import com.aldabex.powerone.controls.MiniKeypadControl;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.math.MathFunction;
import com.aldabex.powerone.math.MathFunctions;
import com.aldabex.powerone.utils.DialogUtils;

import java.util.Locale;

public class NumericInputDialog extends BaseNumericInputDialog implements View.OnClickListener
{
///////////////////////////////////////////////////////////////////////////////
// NumericInputDialog

/**
 * A default dialog implementation for displaying a number formula. Supports both
 * a mini keypad and a full keypad.
 */
	
///////////////////////////////////////////////////////////////////////////////
// Constructor

	public NumericInputDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

///////////////////////////////////////////////////////////////////////////////
// Constants

	private static final String TAG = "NumericInputDialog";
	private static final String EXPONENT = "E";
	private static final String MINUS_SIGN = "-";

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; each saved field is
	 * read back under the same key.
	 */
	private static final String STATE_ROW_VARIABLE = "row-variable";
	private static final String STATE_CURRENT_VALUE = "current-value";
	private static final String STATE_PRECISION_VALUE = "precision-value";
	private static final String STATE_FULL_VALUE = "full-value";
	private static final String STATE_MODIFIED = "modified";
	private static final String STATE_NEGATED = "negated";
	private static final String STATE_SHOW_DEFAULT_PRECISION = "show-default-precision";
	private static final String STATE_DEFAULT_PRECISION = "default-precision";
	private static final String STATE_MATH_DIALOG = "math-dialog";
	private static final String STATE_US_NUMBERS = "us-numbers";
	private static final String STATE_KEYBOARD_TYPE = "keyboart-type";

///////////////////////////////////////////////////////////////////////////////
// Fields

	private String _rowVariable;
	/**
	 * The text being edited and shown; updateFormula rewrites it in place with group separators,
	 * so it carries them after every update.
	 */
	private StringBuilder _currentValue;
	/**
	 * False while the shown text is a computed or initial value; the next digit, decimal or
	 * exponent then replaces the text instead of extending it.
	 */
	private boolean _modified = false;
	/**
	 * True while the text starts with a minus that negateCurrentValue put there or that came with
	 * the value.
	 */
	private boolean _isNegated = false;
	private int _defaultPrecision = 4;
	private boolean _showWithDefaultPrecision = true;
	/**
	 * _precisionValue is the result formatted to _defaultPrecision, _fullValue the unformatted
	 * result, and _showValue the 12-significant-digit version; the show button swaps between the
	 * first and last.
	 */
	private String _precisionValue;
	private String _fullValue;
	private String _showValue;
	private TextView _expressionControl;
	/**
	 * Kept true while the math popup is open so that a restored dialog reopens it.
	 */
	private boolean _mathDialogShown = false;
	private boolean _isUSNumbers = true;
	/**
	 * Recomputed by initialize and onRestoreInstanceState whenever _isUSNumbers changes.
	 */
	private char _decimalChar = (_isUSNumbers ? '.' : ',');
	/**
	 * Passed to the engine and the keypad; the value 500 makes roundToSignificantDigits return its
	 * input unchanged.
	 */
	private int _keyboardType = 100;
	/**
	 * The text right after the last initialize or successful compute; insertCharacter compares
	 * against it when deciding whether to keep a minus sign.
	 */
	private String _initialValue;
	/**
	 * Meta flags from an Alt, Shift or Sym key-down, applied to the next character key-up and then
	 * cleared.
	 */
	private int _modifier = 0;
	
///////////////////////////////////////////////////////////////////////////////
// Public Methods

	public String getRowVariable() { return _rowVariable; }
		
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle b = super.onSaveInstanceState();
		b.putString(STATE_ROW_VARIABLE, _rowVariable);
		// A null builder is saved as an empty string, so restore never hands null to the
		// StringBuilder constructor.
		b.putString(STATE_CURRENT_VALUE, _currentValue != null ? _currentValue.toString() : "");
		b.putString(STATE_PRECISION_VALUE, _precisionValue);
		b.putString(STATE_FULL_VALUE, _fullValue);
		b.putBoolean(STATE_MODIFIED, _modified);
		b.putBoolean(STATE_NEGATED, _isNegated);
		b.putBoolean(STATE_SHOW_DEFAULT_PRECISION, _showWithDefaultPrecision);
		b.putInt(STATE_DEFAULT_PRECISION, _defaultPrecision);
		b.putBoolean(STATE_MATH_DIALOG, _mathDialogShown);
		b.putBoolean(STATE_US_NUMBERS, _isUSNumbers);
		b.putInt(STATE_KEYBOARD_TYPE, _keyboardType);	
		return b;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		super.onRestoreInstanceState(b);		
		_rowVariable = b.getString(STATE_ROW_VARIABLE);
		_currentValue = new StringBuilder(b.getString(STATE_CURRENT_VALUE));
		_precisionValue = b.getString(STATE_PRECISION_VALUE);
		_fullValue = b.getString(STATE_FULL_VALUE);
		_modified = b.getBoolean(STATE_MODIFIED);
		_isNegated = b.getBoolean(STATE_NEGATED);
		_showWithDefaultPrecision = b.getBoolean(STATE_SHOW_DEFAULT_PRECISION);
		_defaultPrecision = b.getInt(STATE_DEFAULT_PRECISION);
		_mathDialogShown = b.getBoolean(STATE_MATH_DIALOG);
		_isUSNumbers = b.getBoolean(STATE_US_NUMBERS);
		// The decimal character is not saved; it is derived again from the restored flag.
		_decimalChar = _isUSNumbers ? '.' : ',';
		_keyboardType = b.getInt(STATE_KEYBOARD_TYPE);

		// If the state was saved while the math popup was open, the popup is reopened so the
		// user's pick still reaches this dialog.
		updateFormula();
		if(_mathDialogShown)
			doMathPopup();
	}

	/**
	 * Requires a non-null initialValue and a content view containing the mini keypad.
	 */
	public void initialize(String rowVar, String initialValue, int defaultPrecision, boolean useUSNumbers, int keyboardType)
	{
		_rowVariable = rowVar;
		// Blank input becomes "0", so the engine always gets a number to format.
		_fullValue = initialValue.trim().length() > 0 ? initialValue.trim() : "0";
		if(!useUSNumbers)
			_fullValue = swapCommaDecimal(_fullValue);
		_modified = false;
		_isNegated = initialValue.startsWith("-");
		_showWithDefaultPrecision = true;
		_defaultPrecision = defaultPrecision;
		_isUSNumbers = useUSNumbers;
		_decimalChar = (_isUSNumbers ? '.' : ',');
		_keyboardType = keyboardType;
		if(!useUSNumbers)
			_fullValue = swapCommaDecimal(_fullValue);
		// Builds both display strings; the edit text starts as the precision version.
		calculateDisplayValues(_fullValue);
		_currentValue = new StringBuilder(_precisionValue);
		_initialValue = _currentValue.toString();
		// The keypad gets the same keyboard type and separator convention as the dialog, so its
		// keys match what the dialog accepts.
		MiniKeypadControl keypad = (MiniKeypadControl) findViewById(R.id.mini_keypad); 
		keypad.setKeyboardType(_keyboardType);
		keypad.setToUSNumbers(_isUSNumbers);
		updateFormula();
	}

 	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// updateFormula does nothing while the expression view is null, so text set before this
    	// point is shown now.
    	_expressionControl = (TextView) findViewById(R.id.expression);
    	updateFormula();

    	BaseKeypadControl keypad = (BaseKeypadControl) findViewById(R.id.mini_keypad); 
		addButtonListeners(keypad);
		setCancelable(true);
		
    	View clearButton = findViewById(R.id.x_button);
    	// The X button resets the text to "0" and redraws it.
    	clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
                updateFormula();
			}
		});
    }
    
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
 		// Non-system keys are reported as handled so they do not fall through to default dialog
 		// handling.
 		boolean result = true;
 		
 		if(event.isSystem())
 			result = super.onKeyDown(keyCode, event);
 		else {
 			// Only Alt, Shift and Sym presses are remembered here; every other key acts on key-up.
 			int modifier = getModifier(keyCode, event);
 			if(modifier > 0)
 			{
 				_modifier = modifier;
 			}
 		}
 		return result;
 	}
 	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		if(event.isSystem())
			result = super.onKeyUp(keyCode, event);
 		else {
			// Hardware Delete and Enter map to the same delete and compute actions as the keypad.
			if(keyCode == KeyEvent.KEYCODE_DEL)
				deleteCharacter();
			else if (keyCode == KeyEvent.KEYCODE_ENTER)
				computeValue();
			else {
	 			int modifier = getModifier(keyCode, event);
	 			// A modifier key's own release does nothing, so a stored modifier survives until a
	 			// character key comes up.
	 			if(modifier == 0)
	 			{
	 				// A modifier stored from an earlier Alt, Shift or Sym press takes the place of
	 				// the event's own meta state; for example, Shift pressed and released and then
	 				// the 1 key gives getUnicodeChar(META_SHIFT_ON).
	 				if(_modifier == 0)
	 					modifier = event.getMetaState();
	 				else
	 					modifier = _modifier;
					// Keys with no printable character give 0 and are ignored.
					if(event.getUnicodeChar(modifier) != 0)
						insertCharacter("" + (char) event.getUnicodeChar(modifier));
					_modifier = 0;
	 			}
			}
 		}
		return result;
	}
	
	private int getModifier(int keycode, KeyEvent event)
	{
		// Returns 0 for any key other than Alt, Shift or Sym.
		int modifier = 0;
		if(keycode == KeyEvent.KEYCODE_ALT_LEFT ||keycode == KeyEvent.KEYCODE_ALT_RIGHT)
			modifier = modifier | KeyEvent.META_ALT_ON; 
		if(keycode == KeyEvent.KEYCODE_SHIFT_LEFT || keycode == KeyEvent.KEYCODE_SHIFT_RIGHT)
			modifier = modifier | KeyEvent.META_SHIFT_ON;
		if(keycode == KeyEvent.KEYCODE_SYM)
			modifier = modifier | KeyEvent.META_SYM_ON;
		return modifier;
	}
	
 	public String getUserInput()
 	{
 		// Returns the last computed or initial value, not the text being edited; edits count only
 		// after computeValue succeeds.
 		return _fullValue;
 	}
 	
	public void addButtonListeners(ViewGroup view) 
	{
		int viewCount = view.getChildCount();
		for(int i = 0; i < viewCount; i++)
		{
			View v = view.getChildAt(i);
			if(v instanceof ViewGroup)
				addButtonListeners((ViewGroup) v);
			else if(v instanceof ImageButton && !(v instanceof RadioButton))
			{
				// Buttons with no MathFunctions entry that are neither Math nor Show are logged
				// and get no listener.
				if(MathFunctions.containsFunction(v.getId()) || v.getId() == R.id.math 
						|| v.getId() == R.id.show)
					v.setOnClickListener(this);
				else
					Log.e(TAG, "Missing action function for button '' [" + v.getId() + "]");
			}
		}
	}
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		MathFunction func = MathFunctions.get(id);

		if(id == R.id.math) 
			doMathPopup();
		else if (id == R.id.show)
			togglePrecision();
		else if(func.getKeyCode() == KeyEvent.KEYCODE_DEL)
			deleteCharacter();
		else if(func.getName() == R.string.plus_minus_name)
			negateCurrentValue();
		else if(func.getSymbol().equals("" + _decimalChar))
			insertDecimal();
		else if(func.getSymbol().equals(EXPONENT))
			insertExponent();
		else
			insertCharacter(func.getSymbol());
	}

///////////////////////////////////////////////////////////////////////////////
// Private Methods

	private void doMathPopup() 
	{
		// The pick arrives in the dismiss listener; the flag is set before show and cleared on
		// dismiss.
		MathPopupDialog dlg = new MathPopupDialog(getContext());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_mathDialogShown = false;
				String val = ((MathPopupDialog) dialog).getSelectedValue();
				handleMathFunction(val);
			}						
		});
		_mathDialogShown = true;
		dlg.show();
	}
	
	private void handleMathFunction(String val) 
	{
		// A null or empty value means the popup closed without a pick, and nothing changes.
		if(val != null && val.length() >= 1)
		{
			// "last" re-inserts the full value in the dialog's separator convention, and "="
			// evaluates.
			if(val.equals("last"))
				insertCharacter(_isUSNumbers ? _fullValue : swapCommaDecimal(_fullValue));
			else if(val.equals("="))
				computeValue();
			else 
			{
				// Other picks set _modified first so they are appended; for example "12" plus
				// "sin(" becomes "12sin(", while "0" is replaced, giving "sin(".
				_modified = true;
				insertCharacter(val);
			}
		}
	}

	public boolean computeValue() 
	{
		boolean result = false;
		Engine engine = Engine.getInstance();
		String expression = _currentValue.toString();
		// A trailing E is completed to E0, so "2E" computes as 2E0; clear and deleteCharacter
		// never leave the text empty.
		if(expression.charAt(expression.length() - 1) == 'E') // append a '0' to the exponential
			expression = expression + "0";
		// The engine gets US separators; in non-US mode "1.234,5" becomes "1,234.5".
		if(!_isUSNumbers)
			expression = swapCommaDecimal(expression);
		String val = engine.Compute(expression, _keyboardType, 0);
		// On error, a message is shown and the text and values stay as they were, so the user can
		// correct the expression.
		if(engine.isError(val))
			displayError(val);   
		else {
			_showWithDefaultPrecision = true;
			_fullValue = val;
			_isNegated = val.startsWith("-");
			_modified = false;
			// On success, the text becomes the formatted result and _modified is false, so the
			// next digit starts a new value.
			_currentValue.setLength(0);
			calculateDisplayValues(val);
			_currentValue.append(_precisionValue);
			_initialValue = _currentValue.toString();
			updateFormula();
			result = true;
		}
		return result;
	}

	protected void displayError(String msg) {
		DialogUtils.showError(getContext(), msg);
	}

	private void calculateDisplayValues(String val) 
	{
		// Both display strings are built from _fullValue, so callers set it before calling.
		String valToShow = _fullValue;
		Engine engine = Engine.getInstance();
		_precisionValue = engine.ReprintValue(valToShow, _keyboardType, _defaultPrecision, _defaultPrecision,
				-1, -1, -1,  -1, -1, -1, -1, -1, false, true);
		// The engine output is in US form and is swapped only for display.
		if(!_isUSNumbers)
			_precisionValue = swapCommaDecimal(_precisionValue);
		// A lowercase e becomes E, which is the form the exponent checks in this class look for.
		_precisionValue = fixExponent(_precisionValue);
		Log.d(TAG, "Precision value: " + valToShow + "  " + _fullValue);
		_showValue = roundToSignificantDigits(_fullValue);
		if(!_isUSNumbers)
			_showValue = swapCommaDecimal(_showValue);
		_showValue = fixExponent(_showValue);
		Log.d(TAG, "Show value: " + valToShow + "  " + _showValue);
	}

	private String roundToSignificantDigits(String value) 
	{
		double d;
		// The show value keeps 12 significant digits.
		int sigDigits = 12;
		if(_keyboardType != 500)
		{
			boolean done = false;
			// A parse failure resets the value to "0", which parses on the next pass, so the loop
			// runs at most twice.
			do
			{
				try
				{
					d = Double.parseDouble(value);
					d = roundToSignificantDigits(d, sigDigits);
					// With Locale.US, %,.12G groups thousands with commas and picks plain or
					// scientific notation by magnitude; 1234.5 prints as "1,234.50000000".
					value = String.format(Locale.US, "%1$,." + sigDigits + "G", d);
					done = true;
				}
				catch(Exception ex)
				{
					Log.e(TAG, "Failed to parse '" + value + "'", ex);
					value = "0";
				}
			} while(!done);
		}
		return value;
	}

	private double roundToSignificantDigits(double num, int n)
	{
	    if(num == 0.0)
	    	return 0.0;

	    // Example: 1234.5 with n = 12 gives ceil(log10) = 4 and power 8, so 1234.5 × 10^8 rounds
	    // to 123450000000, and dividing gives 1234.5 back; zero returns early because log10(0) is
	    // negative infinity.
	    double d = Math.ceil(Math.log10(num < 0? -num : num));
	    int power = n - (int) d;
	    double magnitude = Math.pow(10, power);
	    long shifted = Math.round(num * magnitude);
	    return shifted / magnitude;
	}

	private String fixExponent(String value)
	{
		String result = value;

		// A lowercase e at index 0 is left alone.
		int expIdx = value.indexOf('e');
		if( expIdx > 0)
			result = value.replace('e', 'E');
		return result;
	}
	
	private void togglePrecision() {		
		// Switching discards any edits and shows the other stored version; _modified is then
		// false, so the next key replaces it.
		_showWithDefaultPrecision = !_showWithDefaultPrecision;
		_currentValue.setLength(0);
		_currentValue.append(_showWithDefaultPrecision ? _precisionValue : _showValue);
		updateFormula();
		_modified = false;
	} 
	
	private void clear() 
	{
		// Resets to an unsigned "0" that the next input replaces.
		_currentValue.setLength(0);
		_currentValue.append("0");
		_isNegated = false;
		_modified = false;
	}

	private void deleteCharacter()
	{
		// A single remaining character becomes "0" instead of an empty string; _modified is false
		// whenever the text is exactly "0".
		if(_currentValue.length() > 1) 
			_currentValue.deleteCharAt(_currentValue.length() - 1);
		else if(_currentValue.length() == 1)
			clear();
		_modified = !_currentValue.toString().equals("0");
		updateFormula();
	}

	protected void negateCurrentValue() 
	{
		// A leading minus added earlier is removed; "-" alone becomes "0".
		if(_isNegated)
		{
			_currentValue.deleteCharAt(0);
			if(_currentValue.length() == 0)
				_currentValue.insert(0, "0");
			_isNegated = false;
		} 
		else if(_currentValue.charAt(_currentValue.length() - 1) == 'E')
			_currentValue.append(MINUS_SIGN);
		else if(_currentValue.length() > 2 && _currentValue.charAt(_currentValue.length() - 1) == '-'
				&& _currentValue.charAt(_currentValue.length() - 2) == 'E')
			_currentValue.delete(_currentValue.length() - 1, _currentValue.length());
		else 
		{
			// A plain number gets a leading minus, so "12" becomes "-12" and "0" becomes "-"; an
			// expression such as "3*" gets a minus appended instead, giving "3*-".
			if(_currentValue.toString().equals("0"))
				_currentValue.delete(0,1);
			if(isAllNumeric(_currentValue.toString()))
			{
				_currentValue.insert(0, MINUS_SIGN);
				_isNegated = true;
			}
			else
				_currentValue.append(MINUS_SIGN);
		}
		updateFormula();
	}
	
	private boolean allowDecimal(String val)
	{
		boolean result = true;
		// Text of one character or less always allows a decimal. For example "1." and "1.5" refuse
		// another one, "1.5+2" allows it, and "2E3" refuses because the decimal would sit in the
		// exponent.
		if(val.length() > 1)
		{
			if(val.charAt(val.length() - 1) == _decimalChar)
				result = false;
			else 
			{
				boolean hasDecimal = val.indexOf(_decimalChar) >= 0;
				if(hasDecimal)
				{
					// another decimal is only allowed once an operator starts a new operand
					result = hasOperator(val);
				}
				else 
				{
					boolean isAllNumeric = isAllNumeric(val);	
					boolean hasOperator = hasOperator(val);	
					if(!isAllNumeric && !hasOperator)
					{	// no decimal inside an exponent
						if(val.indexOf(EXPONENT) >= 0)
							result = false;
					}
				}
			}
		}
		return result;
	}
	
	private boolean isAllNumeric(String val)
	{
		boolean allNumeric = true;
		for(int i = 0; i < val.length(); i++)
		{
			char c = val.charAt(i);
			// Accepts digits, '.' and ',' anywhere, and '-' only as the first character; empty
			// text counts as numeric.
			if(c == '-' ? i != 0 : "01234567890.,".indexOf(c) < 0) {
				allNumeric = false;
				break;
			}
		}
		return allNumeric;
	}
	
	private boolean hasOperator(String val) {
		boolean hasOperator = false;
		for(int i = 0; i < val.length(); i++)
		{
			char c = val.charAt(i);
			// A leading minus is a sign, not an operator, so "-1.5" has no operator.
			if(c == '-' && i == 0)
				continue; // skip negative at the front
			if("()+-/*%".indexOf(c) >= 0) {
				hasOperator = true;
				break;
			}
		}
		return hasOperator;
	}
	
	private void insertDecimal()
	{
		// An unmodified value is replaced by "0." or, when negated, by "-." followed by the
		// decimal character.
		if(!_modified)
		{
			if(_isNegated)
				_currentValue.replace(0, _currentValue.length(), MINUS_SIGN + _decimalChar);
			else
				_currentValue.replace(0, _currentValue.length(), "0" + _decimalChar);
			updateFormula();
			_modified = true;
		}
		else if(allowDecimal(_currentValue.toString()))
		{
			_currentValue.append(_decimalChar);
			updateFormula();
			_modified = true;
		}
	}
	private void insertExponent()
	{
		if(!_modified)
		{
			// An unmodified value becomes "1E"; otherwise an E is appended only if the text has no
			// E yet or has an operator, and does not already end in E.
			_currentValue.replace(0, _currentValue.length(), "1" + EXPONENT);
			updateFormula();
			_modified = true;
		}
		else if( (_currentValue.indexOf(EXPONENT) < 0 || hasOperator(_currentValue.toString())) &&
			_currentValue.charAt(_currentValue.length() - 1) != 'E')
		{
			_currentValue.append(EXPONENT);
			updateFormula();
			_modified = true;
		}
	}

	protected void insertCharacter(String character)
	{
		if(!_modified)
		{
			// Example: starting from "12", the plus/minus key gives "-12", and typing 5 then gives
			// "-5"; if the value started as "-12", typing 5 gives "5" because the old text equals
			// _initialValue.
			String oldValue = _currentValue.toString();
			_currentValue.replace(0, _currentValue.length(), character);
			if(_isNegated)
			{
				if(_currentValue.toString().equals("0") || oldValue.equals(_initialValue))
					_isNegated = false;
				else
					_currentValue.insert(0, MINUS_SIGN);
			}
			_modified = true;
		}
		else
		{
			// A lone "0" is replaced instead of extended, so typing 7 gives "7" and not "07".
			if(_currentValue.toString().equals("0"))
				_currentValue.setLength(0);
			_currentValue.append(character);
		}
		updateFormula();
	}
	
	protected void updateFormula() 
	{
		if(_expressionControl != null && _currentValue != null)
		{
			// Strips and reinserts the group separators in place; in US mode "12345" becomes
			// "12,345", and otherwise "12.345".
			fixCommas(_currentValue, _currentValue.toString(), _isUSNumbers);
			
			_expressionControl.setText(_currentValue.toString());
		}
	}
}
