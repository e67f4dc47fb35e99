package com.aldabex.powerone.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.engine.JNIPointer;
import com.aldabex.powerone.engine.Value;
import com.aldabex.powerone.math.MathFunction;
import com.aldabex.powerone.math.MathFunctions;
import com.aldabex.powerone.preferences.PowerOnePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Holds the calculator's expression, history, memory and RPN stack state,
 * and notifies registered listeners when that state changes.
 */
public class CalculatorModel implements Parcelable {
	
	private static final String TAG = "CalculatorModel";
	
	public static final int INPUT_MODE_STANDARD = 0;
	private static final int TRIG_MODE_DEGREES = 0;
	public static final int SEPARATOR_MODE_US = 0;
	
	private static final int MAX_HISTORY_SIZE = 100;  //History bigger than this & it gets trimmed.
	private static final int MIN_HISTORY_SIZE = 25;   //The history size the GUI desires.
	private static final int MEMORY_SIZE = 10;
	
	private static final String SERIALIZED_STRING_SEPARATOR = "\n";  //Assume this won't show up in a real expression or result
	
	private String _lastPrintedValue;
	private StringBuffer _currentExpression;  //The raw stuff coming from the keypad.
	/**
	 * In RPN mode, -1 means no entry is being edited and the top of _rpnStack is a finished value.
	 * A value of 0 or more is the edit position within the top entry. In standard mode it is an
	 * index into _currentExpression, from 0 to its length.
	 */
	private int _currentCaretPos;
	private String _memorySlots[];
	private Stack<String> _historyStack;
	private List<Handler> _changeListeners;
	private int _currentAlternativeKeypadId;
	private boolean _memoryShowing;
	/**
	 * Two slots: the expression, then its formatted result. They are committed to history as a
	 * pair.
	 */
	private String _temporaryHistory[];
	
	private Context _context;
	
	//RPN additions
	private int _inputMode;
	private Stack<String> _rpnStack;
	/**
	 * Runs parallel to _rpnStack: every edit of the top entry pops and pushes both. calculateRPN
	 * puts the engine's full result here while _rpnStack gets the shown one.
	 */
	private Stack<String> _rpnLastFullResultStack;
	
	//Preferences
	private int _keyboardMode;
	private int _realMode;
	private int _lengthMode;
	private int _areaMode;
	private int _volumeMode;
	private int _integerMode;
	private int _complexMode;
	private int _precisionStyle;
	private int _decimalPrecision;
	private int _fractionPrecision;
	private int _feetInchPrecision;
	private int _trigMode;
	private int _separatorMode;
	
	//Memory additions
	private boolean _newExpression;
	
	//Keypad memory.
	private int _multiKeypadPortraitSelection;
	private int _multiKeypadLandscapeSelection;
	private int _historyMemorySelection;
	private int _mathAdvancedSelection;
	
	
	/**
	 * Constructs a CalculatorModel with no data.
	 */
	public CalculatorModel() {
		// These are the same defaults the Parcel constructor sets before it reads. Keep the two
		// lists in step.
		_lastPrintedValue = null;
		_currentExpression = new StringBuffer();
		_currentCaretPos = 0;
		_memorySlots = new String[MEMORY_SIZE];
		_historyStack = new Stack<String>();
		_changeListeners = new ArrayList<Handler>();
		_currentAlternativeKeypadId = R.id.trigonometric_keypad_ctrl;
		_memoryShowing = false;
		_temporaryHistory = new String[2];
		
		//RPN additions
		_inputMode = INPUT_MODE_STANDARD;
		_keyboardMode = 1;
		_realMode = 0;
		_lengthMode = 2;
		_areaMode = 3;
		_volumeMode = 3;
		_integerMode = 3;
		_complexMode = 1;
		_precisionStyle = 100;
		_decimalPrecision = 1;
		_fractionPrecision = 1;
		_feetInchPrecision = 1;
		_trigMode = TRIG_MODE_DEGREES;
		_separatorMode = SEPARATOR_MODE_US;
		
		//Memory Additions
		_newExpression = true;
		
		_multiKeypadPortraitSelection = R.id.arithmetic_keypad;
		_multiKeypadLandscapeSelection = R.id.algebraic_keypad;
		_historyMemorySelection = R.id.history_keypad;
		_mathAdvancedSelection = R.id.algebraic_keypad;
		
		_rpnStack = new Stack<String>();
		_rpnLastFullResultStack = new Stack<String>();
	}
	
	
	/**
	 * Constructs a CalculatorModel initialized from a Parcel object.
	 * @param in A Parcel containing saved data.
	 */
	public CalculatorModel(Parcel in) {
		_lastPrintedValue = null;
		_currentExpression = new StringBuffer();
		_currentCaretPos = 0;
		_memorySlots = new String[MEMORY_SIZE];
		_historyStack = new Stack<String>();
		_changeListeners = new ArrayList<Handler>();
		_currentAlternativeKeypadId = R.id.trigonometric_keypad_ctrl;
		_memoryShowing = false;
		_temporaryHistory = new String[2];
		
		//RPN additions
		_inputMode = INPUT_MODE_STANDARD;
		_keyboardMode = 1;
		_realMode = 0;
		_lengthMode = 2;
		_areaMode = 3;
		_volumeMode = 3;
		_integerMode = 3;
		_complexMode = 1;
		_precisionStyle = 100;
		_decimalPrecision = 1;
		_fractionPrecision = 1;
		_feetInchPrecision = 1;
		_trigMode = TRIG_MODE_DEGREES;
		_separatorMode = SEPARATOR_MODE_US;
		
		//Memory Additions
		_newExpression = true;
		
		_multiKeypadPortraitSelection = R.id.arithmetic_keypad;
		_multiKeypadLandscapeSelection = R.id.algebraic_keypad;
		_historyMemorySelection = R.id.history_keypad;
		_mathAdvancedSelection = R.id.algebraic_keypad;
		
		_rpnStack = new Stack<String>();
		_rpnLastFullResultStack = new Stack<String>();
		
		//Now restore data from the Parcel
		_currentExpression = new StringBuffer(in.readString());
		_currentCaretPos = in.readInt();
		_newExpression = in.readByte() == 1;
		
		Object[] memObject = in.readArray(null);
		for (int i = 0; i < memObject.length; i++) {
			// Null memory slots come back as "" rather than null. The array was written from a
			// MEMORY_SIZE array, so the indexes stay in range.
			_memorySlots[i] = memObject[i] != null ? memObject[i].toString() : "";
		}
		
		Object hist[] = in.readArray(null);
		for (int i = 0; i < hist.length; i++) {
			_historyStack.add(hist[i] != null ? hist[i].toString() : "");
		}
		
		Object tempHist[] = in.readArray(null);
		for (int i = 0; i < tempHist.length; i++) {
			// Empty temporary-history slots stay null, because pushTemporaryHistory only fills
			// null slots.
			_temporaryHistory[i] = tempHist[i] != null ? tempHist[i].toString() : null;
		}
		
		_multiKeypadPortraitSelection = in.readInt();
		_multiKeypadLandscapeSelection = in.readInt();
		_historyMemorySelection = in.readInt();
		_mathAdvancedSelection = in.readInt();
		
		Object rpn[] = in.readArray(null);
		for (int i = 0; i < rpn.length; i++) {
			_rpnStack.add(rpn[i] != null ? rpn[i].toString() : "");
		}
		
		rpn = in.readArray(null);
		for (int i = 0; i < rpn.length; i++) {
			_rpnLastFullResultStack.add(rpn[i] != null ? rpn[i].toString() : "");
		}
		
		// _lastPrintedValue, _inputMode, _currentAlternativeKeypadId and the preference fields are
		// not in the Parcel and keep the defaults set above.
		_memoryShowing = in.readByte() == 1;
	}
	
	
	public void setContext(Context context) {
		_context = context;
	}
	
	
	/**
	 * Saves the calculator state to shared preferences so it can be restored
	 * later.
	 */
	public void saveStateToPreferences() {
		Log.d(TAG, "saving calculator state");
		
		PowerOnePreferences.setExpressionPreference(_context, _currentExpression.toString());
		PowerOnePreferences.setLastValuePreference(_context, _lastPrintedValue);
		PowerOnePreferences.setCaretPositionPreference(_context, _currentCaretPos);
		
		PowerOnePreferences.setHistoryPreference(_context, getStackAsString(_historyStack));
		PowerOnePreferences.setMemoryPreference(_context, getArrayAsString(_memorySlots));
		
		PowerOnePreferences.setRPNStackPreference(_context, getStackAsString(_rpnStack));
		PowerOnePreferences.setRPNFullResultPreference(_context, getStackAsString(_rpnLastFullResultStack));
		
		PowerOnePreferences.setMemoryShowingPreference(_context, _memoryShowing);
		PowerOnePreferences.setAlternateKeypadIdPreference(_context, _currentAlternativeKeypadId);
		PowerOnePreferences.setMultiKeypadPortraitIdPreference(_context, _multiKeypadPortraitSelection);
		PowerOnePreferences.setMultiKeypadLandscapeIdPreference(_context, _multiKeypadLandscapeSelection);
		PowerOnePreferences.setHistoryMemoryIdPreference(_context, _historyMemorySelection);
		PowerOnePreferences.setMathAdvancedIdPreference(_context, _mathAdvancedSelection);
		
	}
	
	
	/**
	 * Restores a previously saved calculator state from preferences.
	 */
	public void restoreStateFromPreferences() {
		Log.d(TAG, "restoring calculator state");
		
		_currentExpression.setLength(0);
		_currentExpression.append(PowerOnePreferences.getExpressionPreference(_context, ""));
		_lastPrintedValue = PowerOnePreferences.getLastValuePreference(_context, null);
		// The default caret is 0 in standard mode and -1 in RPN mode, where nothing is being
		// edited.
		_currentCaretPos = PowerOnePreferences.getCaretPositionPreference(_context, _inputMode == INPUT_MODE_STANDARD ? 0 : -1);
		
		setStackFromString(_historyStack, PowerOnePreferences.getHistoryPreference(_context, null));
		setArrayFromString(_memorySlots, PowerOnePreferences.getMemoryPreference(_context, ""));

		setStackFromString(_rpnStack, PowerOnePreferences.getRPNStackPreference(_context, null));
		setStackFromString(_rpnLastFullResultStack, PowerOnePreferences.getRPNFullResultPreference(_context, null));
		
		_memoryShowing = PowerOnePreferences.getMemoryShowingPreference(_context, false);
		_currentAlternativeKeypadId = PowerOnePreferences.getAlternateKeypadIdPreference(_context, _currentAlternativeKeypadId);
		_multiKeypadPortraitSelection = PowerOnePreferences.getMultiKeypadPortraitIdPreference(_context, _multiKeypadPortraitSelection);
		_multiKeypadLandscapeSelection = PowerOnePreferences.getMultiKeypadLandscapeIdPreference(_context, _multiKeypadLandscapeSelection);
		_historyMemorySelection = PowerOnePreferences.getHistoryMemoryIdPreference(_context, _historyMemorySelection);
		_mathAdvancedSelection = PowerOnePreferences.getMathAdvancedIdPreference(_context, _mathAdvancedSelection);
		
	}
	
	
	/**
	 * Converts a stack object to a single string with entries separated by line feeds.
	 */
	private String getStackAsString(Stack<String> stack) {
		String result = "";
		
		if (stack != null && stack.size() != 0) {
			StringBuilder sb = new StringBuilder();
	
			// A Stack iterates from bottom to top, so the saved string lists the oldest entry
			// first.
			for (String item : stack) {
				if (sb.length() > 0) sb.append(SERIALIZED_STRING_SEPARATOR);
				sb.append(item);
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	
	/**
	 * Inverse of getStackAsString(), this restores the stack from a string that was
	 * previously serialized by getStackAsString().
	 * @param string
	 */
	private void setStackFromString(Stack<String> stack, String string) {
		stack.clear();
		
		if (string != null && string.length() >= 1) {
			// split also drops trailing empty entries, so empty strings at the top of a stack are
			// not restored. Entries are pushed in saved order, bottom first.
			String vals[] = string.split(SERIALIZED_STRING_SEPARATOR);
			for (String val : vals) stack.push(val);
		}
		
	}
	
		
	/**
	 * Converts an array of strings to a single string with entries separated by line feeds;
	 * null entries are written as empty strings.
	 */
	private String getArrayAsString(String list[]) {
		String result = "";
		
		if (list != null && list.length != 0) {
			StringBuilder sb = new StringBuilder();
	
			for (int i = 0; i < list.length; i++) {
				// Null slots are written as empty text so that slot positions survive the round
				// trip.
				if (i > 0) sb.append(SERIALIZED_STRING_SEPARATOR);
				if (list[i] != null) sb.append(list[i]);
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	
	/**
	 * Inverse of getArrayAsString(), this restores the array from a string that was
	 * previously serialized by getArrayAsString().
	 * @param string
	 */
	private void setArrayFromString(String array[], String string) {
		
		if (string != null && string.length() >= 1) {
			// String.split drops trailing empty strings, so slots after the last non-empty value
			// are left untouched, not cleared. "5\n\n7" sets slots 0–2 to "5", null, "7" and
			// leaves slots 3–9 as they were. Values beyond array.length are ignored.
			String vals[] = string.split(SERIALIZED_STRING_SEPARATOR);
			int nVal = Math.min(vals.length, array.length);
			
			for (int i = 0; i < nVal; i++) {
				if (vals[i].length() > 0) {
					array[i] = vals[i];
				} else {
					array[i] = null;
				}
			}
		}
		
	}
	
	
	/**
	 * Updates the calculator model with the latest user preference values.
	 */
	public void updatePreferences(Context context, boolean userGenerated) {
		// Captured before the new values are read so that changes can be detected.
		int oldInputMode = _inputMode;
		int oldSeparatorMode = _separatorMode;
		
		_inputMode = PowerOnePreferences.getInputModePreference(context, INPUT_MODE_STANDARD);
		_keyboardMode = PowerOnePreferences.getKeyboardPreference(context, _keyboardMode);
		_precisionStyle = PowerOnePreferences.getStylePreference(context, _precisionStyle);
		_realMode = PowerOnePreferences.getRealPreference(context, _realMode);
		_lengthMode = PowerOnePreferences.getLengthPreference(context, _lengthMode);
		_areaMode = PowerOnePreferences.getAreaPreference(context, _areaMode);
		_volumeMode = PowerOnePreferences.getVolumePreference(context, _volumeMode);
		_integerMode = PowerOnePreferences.getIntegerPreference(context, _integerMode);
		_complexMode = PowerOnePreferences.getComplexPreference(context, _complexMode);
		_decimalPrecision = PowerOnePreferences.getDecimalPreference(context, _decimalPrecision);
		_fractionPrecision = PowerOnePreferences.getFractionPreference(context, _fractionPrecision);
		_feetInchPrecision = PowerOnePreferences.getFeetInchPreference(context, _feetInchPrecision);
		_trigMode = PowerOnePreferences.getTrigModePreference(context, _trigMode);
		_separatorMode = PowerOnePreferences.getSeparatorModePreference(context, _separatorMode);
		
		// Only a user-made switch between standard and RPN wipes expression, history and memory.
		// An input-mode change from other callers keeps them.
		if (userGenerated && oldInputMode != _inputMode) {
			clearExpression();
			clearHistory();
			clearMemory();
			_currentAlternativeKeypadId = R.id.trigonometric_keypad_ctrl;
			notifyKeypadChangeListeners(_currentAlternativeKeypadId);
		} else if (oldSeparatorMode != _separatorMode) {
			// Swaps . and , in every stored string so existing values follow the new separator
			// mode.
			reformatSeparators();
		}
		
		// Runs on every call. In standard mode with a previous result, it replaces the current
		// expression with the reformatted result.
		reformatResultForDisplay(Engine.getInstance());  //Reformat any currently displayed results
		
		notifyPreferenceChangeListeners();
	}
	
	
	public enum ExpressionMode { STANDARD, RPN };
	
	
	public ExpressionMode getInputMode() {
		return _inputMode == INPUT_MODE_STANDARD ? ExpressionMode.STANDARD : ExpressionMode.RPN;		
	}
	
	
	private void reformatSeparators() {
		String oldExpression = _currentExpression.toString();
				
		if (_lastPrintedValue != null && _lastPrintedValue.length() > 0) _lastPrintedValue = swapCommaDecimal(_lastPrintedValue);
		
		if (oldExpression.length() > 0) {
			_currentExpression.setLength(0);
			_currentExpression.append(swapCommaDecimal(oldExpression));
			notifyExpressionChangeListeners();
		}
		
		if (_rpnStack.size() > 0) {
			reformatSeparators(_rpnStack);
			notifyRPNChangeListeners();
		}
		if (_rpnLastFullResultStack.size() > 0) reformatSeparators(_rpnLastFullResultStack);
		
		if (_historyStack.size() > 0) {
			reformatSeparators(_historyStack);
			notifyHistoryChangeListeners();
		}
		
		if (reformatSeparators(_memorySlots)) {
			notifyMemoryChangeListeners(-1, null);
		}
	}
	
	private void reformatSeparators(Stack<String> stack) {
		for (int i = 0; i < stack.size(); i++) {
			String val = swapCommaDecimal(stack.get(i));
			stack.set(i, val);
		}
	}
	
	
	/**
	 * Returns true when at least one slot held text, which tells the caller to notify.
	 */
	private boolean reformatSeparators(String vals[]) {
		boolean updated = false;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] != null && vals[i].length() > 0) {
				vals[i] = swapCommaDecimal(vals[i]);
				updated = true;
			}
		}
		return updated;
	}
	
		
	public int getSelectedMultiKeypad(boolean portrait) {
		return portrait ? _multiKeypadPortraitSelection : _multiKeypadLandscapeSelection;
	}
	
	
	public void setSelectedMultiKeypad(boolean portrait, int id) {
		if (portrait) {
			_multiKeypadPortraitSelection = id;
		} else {
			_multiKeypadLandscapeSelection = id;
		}
	}
	
	
	public int getSelectedMathAdvancedKeypad() {
		return _mathAdvancedSelection;
	}
	
	
	public void setSelectedMathAdvancedKeypad(int id) {
		_mathAdvancedSelection = id;
	}
	
	
	public int getSelectedHistoryMemoryKeypad() {
		return _historyMemorySelection;
	}
	
	
	public void setSelectedHistoryMemoryKeypad(int id) {
		_historyMemorySelection = id;
	}
	
	
	
	/**
	 * Fetch the resource ID of the currently displayed alternative keypad.
	 * @return  R.id.id_of_keypad.
	 */
	public int getCurrentAlternativeKeypadId() {
		return _currentAlternativeKeypadId;
	}
	
	
	/**
	 * Changes which keypad should be visible.  This will, of course,
	 * push off any current keypad.
	 * @param keypadId The resource ID of the new alternate keypad.
	 */
	public void changeVariableKeypad(int keypadId) {
		_currentAlternativeKeypadId = keypadId;
		
		notifyKeypadChangeListeners(keypadId);
	}
	
	
	public boolean isMemoryViewShowing() {
		return _memoryShowing;
	}
	
	
	public void setMemoryViewShowing(boolean showing) {
		_memoryShowing = showing;
	}
		
	
	public String[] getMemorySlots() {
		return _memorySlots;
	}
	
	
	/**
	 * Removes all the change listeners.
	 */
	public void removeAllChangeListeners() {
		_changeListeners.clear();
	}
	
	
	public void addChangeListener(Handler listener) {
		_changeListeners.add(listener);
	}
	
	
	private void notifyChangeListeners(Message msg) {
		for (Handler listener : _changeListeners) {
			// dispatchMessage runs each handler synchronously on the calling thread. All listeners
			// receive the same Message instance.
			listener.dispatchMessage(msg);
		}
	}
	
	
	private void notifyExpressionChangeListeners() {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.EXPRESSION_UPDATE.ordinal();
		msg.arg1 = _currentCaretPos;
		msg.obj = _currentExpression.toString();
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyMemoryChangeListeners(int memSlot, String value) {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.MEMORY_UPDATE.ordinal();
		msg.obj = value;
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyHistoryChangeListeners() {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.HISTORY_UPDATE.ordinal();
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyCompileErrorListeners(String errMsg) {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.COMPILE_ERROR.ordinal();
		msg.obj = errMsg;
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyCaretChangeListeners(int errPos) {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.MOVE_CARET.ordinal();
		msg.arg1 = errPos;
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyKeypadChangeListeners(int keypadId) {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.CHANGE_KEYPAD.ordinal();
		msg.arg1 = keypadId;
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyPreferenceChangeListeners() {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.PREFERENCES_UPDATED.ordinal();
		
		notifyChangeListeners(msg);
	}
	
	
	private void notifyRPNChangeListeners() {
		Message msg = new Message();
		
		msg.what = CalculatorController.CalculatorModelEvent.RPN_UPDATED.ordinal();
		msg.obj = _rpnStack.toArray(new String[_rpnStack.size()]);
		msg.arg1 = _currentCaretPos;
		
		notifyChangeListeners(msg);
	}
	
	
	/**
	 * Returns the current expression as a string.
	 * @return An expression string.
	 */
	public String getExpression() {
		return _currentExpression.toString();
	}
	
	
	/**
	 * Returns an array representing the current contents of the RPN stack, where element 0 is the bottom of the stack.
	 * @return an array of strings.
	 */
	public String[] getRPNStack() {
		return _rpnStack.toArray(new String[_rpnStack.size()]);
	}
	
	
	/**
	 * Fetch the current cursor position in the expression.
	 * @return
	 */
	public int getCaretPosition() {
		return _currentCaretPos;
	}
	
	
	/**
	 * Sets all related data up for a new expression.  Does *not* flush current variable settings.
	 * @param val New expression to assume.
	 */
	private void setExpression(String val) {
		_currentExpression.replace(0, _currentExpression.length(), val);
		_currentCaretPos = val.length();
	
		notifyExpressionChangeListeners();
	}
	
	
	
	/**
	 * Clears the expression data.
	 */
	public void clearExpression() {
		clearExpressionStandard();
		_currentCaretPos = 0;
		notifyExpressionChangeListeners();
		
		clearExpressionRPN();
		// Listeners get caret 0 with the expression update and -1 with the RPN update. The caret
		// is then set for the active mode.
		_currentCaretPos = -1;
		notifyRPNChangeListeners();
		
		_currentCaretPos = _inputMode != INPUT_MODE_STANDARD ? -1 : 0;
	}
	
	
	private void clearExpressionStandard() {
		_currentExpression.setLength(0);
		_newExpression = true;
	}
	
	
	private void clearExpressionRPN() {
		_rpnStack.clear();
		_rpnLastFullResultStack.clear();
	}
	
	
	/**
	 * Impacts the current displayed expression buffer with additional text at the current
	 * caret position.
	 * @param val String to insert.
	 */
	public void updateExpression(String val) {
		if (_inputMode == INPUT_MODE_STANDARD) {
			updateExpressionStandard(val);
		} else {
			updateExpressionRPN(val, true);
		}
	}
	
	
	private void updateExpressionStandard(String val) {
		// "123" with caret 3 and "4" typed becomes "1234" with caret 4. fixCommas then makes it
		// "1,234" with caret 5.
		_currentExpression.insert(_currentCaretPos, val);
		_currentCaretPos += val.length();
		
		fixCommas(_currentExpression, _currentExpression.toString(), true);
		notifyExpressionChangeListeners();
		
		_newExpression = false;
	}
	
	
	/**
	 * With newVal true, val is pushed as a finished entry and the caret stays at -1. With false, a
	 * new entry is started when nothing is being edited; otherwise val is inserted into the top
	 * entry at the caret.
	 */
	private void updateExpressionRPN(String val, boolean newVal) {
		if (newVal) _currentCaretPos = -1;
		
		if (_currentCaretPos < 0) {
			StringBuffer sb = new StringBuffer(val);
			fixCommas(sb, val, !newVal);
			_rpnStack.push(sb.toString());
			_rpnLastFullResultStack.push(sb.toString());
			
			if (!newVal) _currentCaretPos = val.length();
		} else {
			StringBuffer s = new StringBuffer(_rpnStack.size() > 0 ? _rpnStack.pop() : "");
			if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
			
			// The clamp keeps the insert inside a top entry shorter than the caret.
			_currentCaretPos = Math.min(_currentCaretPos, s.length());
			s.insert(_currentCaretPos, val);
			fixCommas(s, s.toString(), true);
			_rpnStack.push(s.toString());
			_rpnLastFullResultStack.push(s.toString());
			
			if (!newVal) {
				_currentCaretPos += val.length();
			} else {
				_currentCaretPos = -1;
			}
		}
		
		notifyRPNChangeListeners();		
	}
	
	
	
	/**
	 * Edits the expression with some obviously non-printable keystroke.
	 * @param keycode The key code to use.
	 */
	public void updateExpression(int keycode) {
		if (_inputMode == INPUT_MODE_STANDARD) {
			updateExpressionStandard(keycode);
		} else {
			updateExpressionRPN(keycode);
		}
	}
	
	
	private void updateExpressionStandard(int keycode) {
		boolean notify = false;
		
		switch (keycode) {
		case KeyEvent.KEYCODE_DEL:
			if (_currentCaretPos > 0) {
				_currentExpression.replace(_currentCaretPos - 1, _currentCaretPos, "");
				--_currentCaretPos;
				fixCommas(_currentExpression, _currentExpression.toString(), true);
				notify = true;
			}
			break;
		default:
			Log.e(TAG, "Didn't process keycode for " + keycode);
			break;
		}
		
		if (notify) notifyExpressionChangeListeners();
	}
	
	
	private void updateExpressionRPN(int keycode) {
		boolean notify = false;
		
		switch (keycode) {
		case KeyEvent.KEYCODE_DEL:
			// Deletes only while editing with at least one character before the caret. A caret of
			// -1 or 0 does nothing.
			if (_currentCaretPos > 0) {
				StringBuffer sb = new StringBuffer(_rpnStack.pop());
				_rpnLastFullResultStack.pop();
				sb.replace(_currentCaretPos - 1, _currentCaretPos, "");
				--_currentCaretPos;
				fixCommas(sb, sb.toString(), true);
				_rpnStack.push(sb.toString());
				_rpnLastFullResultStack.push(sb.toString());
				notify = true;
			}
			break;
		default:
			Log.e(TAG, "Didn't process keycode for " + keycode);
			break;
		}
		
		if (notify) notifyRPNChangeListeners();
	}
	
	
	/***
	 * Adds a math function to the current expression, either by inserting its symbol
	 * or by applying its key code.
	 * @param func The function to add.
	 */
	public void updateExpression(MathFunction func) {
		if (_inputMode == INPUT_MODE_STANDARD) {
			updateExpressionStandard(func);
		} else {
			updateExpressionRPN(func);
		}
	}
	
	
	private void updateExpressionStandard(MathFunction func) {
		if (func.getSymbol() != null)  {
			// Right after a result, with the caret at the end, a function key starts a new
			// expression. Unless the function overwrites, that expression begins with "last", so
			// the shown result becomes its operand. The two symbols tested below append to the
			// shown value instead.
			if (cursorIsAtEnd() && _newExpression) {
				if (!func.getSymbol().equals("\u2044") && !func.getSymbol().equals("&")) {
					_currentExpression.setLength(0);
					if (!func.getOverwrite()) _currentExpression.append("last");
					_currentCaretPos = _currentExpression.length();
				}
			}
			
			updateExpressionStandard(func.getSymbol());
			_newExpression = false;
		} else {
			updateExpressionStandard(func.getKeyCode());
			_newExpression = false;
		}
	}
	
	
	private void updateExpressionRPN(MathFunction func) {
		if (func.isMathOp() && func.getEngineCode() == MathFunctions.MathOpId.OpNeg.ordinal()) {
			rpnNegate();
			return;
		}
		
		// Functions that carry a key code act as plain keystrokes.
		if (func.getKeyCode() > 0) {
			updateExpressionRPN(func.getKeyCode());
			
		} else if (func.getEngineCode() >= 0) {
			// The entry being edited is finished first, and the function runs only if that
			// succeeded.
			if (rpnEnter()) calculateRPN(func, true);
			
		} else {
			if (func.getVars() == MathFunctions.RPN_PUSH_TO_DISPLAY) {
				if (func.getName() == R.string.pi_name) _currentCaretPos = -1;  //Pi is a weird special case.
				updateExpressionRPN(func.getSymbol(), false);
			} else {
				updateExpressionRPN(func.getKeyCode());
			}
		}
	}
	
	
	/**
	 * Processes key events from the keyboard.
	 * @param keyEvent The Android key event from the keyboard.
	 */
	public void updateExpression(KeyEvent keyEvent) {
		if (_inputMode == INPUT_MODE_STANDARD) {
			updateExpressionStandard(keyEvent);
		} else {
			updateExpressionRPN(keyEvent);
		}
	}
	
	
	private void updateExpressionStandard(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        	Log.w("TAG", "Enter key");
    		computeExpression();
    		
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
    		updateExpression(KeyEvent.KEYCODE_DEL);
    		_newExpression = false;
    		
        } else if (!KeyEvent.isModifierKey(keyEvent.getKeyCode())) {  //Has to be a printable character.
    		// A typed character after a result replaces it, whereas function keys can build on
    		// "last".
    		if (_newExpression) {
    			_currentExpression.setLength(0);
    			_currentCaretPos = 0;
    		}
    		
            // Keys without a character give 0 from getUnicodeChar. That is a control character,
            // which \p{C} removes, so nothing is inserted.
            String s = Character.toString((char)keyEvent.getUnicodeChar(keyEvent.getMetaState())).replaceAll("\\p{C}","");  //Strip non-printable characters via vanilla Java Unicode trick
            Log.w(TAG, "Character: " + s);
            if (s.length() > 0) updateExpression(s);
            _newExpression = false;
        }
	}
	
	
	private void updateExpressionRPN(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        	rpnEnter();
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
    		updateExpression(KeyEvent.KEYCODE_DEL);
        } else if (!KeyEvent.isModifierKey(keyEvent.getKeyCode())) {  //Has to be a printable character.
            String s = Character.toString((char)keyEvent.getUnicodeChar(keyEvent.getMetaState())).replaceAll("\\p{C}","");  //Strip non-printable characters via vanilla Java Unicode trick
            Log.w(TAG, "Character: " + s);
            if (s.length() > 0) updateExpressionRPN(s, false);
        }
	}
	
	
	/**
	 * Moves the current caret position within the current expression string.
	 * Imagine that you tapped your cursor somewhere in the field, and this is
	 * related to where in the string that is.  Does not automatically notify listeners.
	 * 
	 * @param pos
	 */
	public void updateCaret(int pos)
	{
		updateCaret(pos, false);
	}
	
	
	/**
	 * Rebuilds digit grouping in result from numStr. It first removes every group separator
	 * outside double-quoted spans, then inserts one every three integer digits. With adjustCursor,
	 * _currentCaretPos moves by the net change in length: "1234567" becomes "1,234,567" and the
	 * caret moves right by 2. numStr may be a snapshot of result, because result is only replaced
	 * at the end.
	 */
	private void fixCommas(StringBuffer result, String numStr, boolean adjustCursor) {
		// The do-while loops below read charAt(0) before testing the length, so an empty string
		// has to return here.
		if (numStr.length() == 0) return;
		
		StringBuilder commaStr = new StringBuilder(numStr);
		char c;
		String nsSeparator = (_separatorMode == SEPARATOR_MODE_US) ? "," : ".";
		char cSeparator = (_separatorMode == SEPARATOR_MODE_US) ? ',' : '.';
		char cDecimal = (_separatorMode == SEPARATOR_MODE_US) ? '.' : ',';
		boolean skipping = false;
		
		int i = 0;
		do {
			c = commaStr.charAt(i);

			//Handle skipping wrapped sections of the string.
			//This is currently used for matrix values, which have to retain commas to differentiate entries.
			if (c == '"') {
				if (!skipping) {
					skipping = true;
				} else {
					skipping = false;
				}
				
			} else if (!skipping) {
				//Remove any existing comma formatting.
				if (c == cSeparator) {
					commaStr.deleteCharAt(i);
					// Step back so that the character which slid into position i is examined on
					// the next pass.
					--i;
				}
			}
			
			++i;
		} while (i < commaStr.length());
		
		// Removing separators can empty the string, as with a lone ",", so the grouping pass needs
		// this check.
		if (commaStr.length() > 0) {
			i = 0;
			
			do {
				c = commaStr.charAt(i);

				//Advance to the next potential comma-worthy number
				if ((c < '0' || c > '9') && c != cDecimal && c != 'E') {
					++i;
					if (i < commaStr.length()) continue;
				}
				
				//Add commas to any sequences of numbers.
				if ((i < commaStr.length()) && (c >= '0') && (c <= '9')) {
					int firstDigit = i;
					boolean isHex = false;
					
					do {
						c = commaStr.charAt(i);
						
						//Look for hex digits
						if ((c >= 'a') && (c <= 'f')) isHex = true;
						if ((c >= 'A') && (c <= 'F')) isHex = true;
						
						if ((c >= '0' && c <= '9') || ((c >= 'a') && (c <= 'f')) || ((c >= 'A') && (c <= 'F'))) {
							++i;
						}
					} while ((i < commaStr.length()) && ((c >= '0' && c <= '9') || ((c >= 'a') && (c <= 'f')) || ((c >= 'A') && (c <= 'F'))));
					
					//If this is a hex number, don't add any commas.
					if (!isHex && c != '_') {
						int j = i;
						do {
							// Works right to left from the end of the run. For "1234567" a
							// separator goes in at index 4, then at index 1, and i is moved past
							// each one.
							if (j - firstDigit > 3) {
								commaStr.insert(j - 3, nsSeparator);
								++i;
								j -= 3;
							}
						} while (j - firstDigit > 3);
					}
				}
				
				//Deal with any decimal or exponent
				if ((c == cDecimal) || (c == 'E') || (c == '-' && (i > 0) && commaStr.charAt(i - 1) == 'E')) {
					++i;
					if ((i < commaStr.length()) && (commaStr.charAt(i) == '-')) {
						++i;
					}
					if (i < commaStr.length()) {
						do {
							c = commaStr.charAt(i);
							if (c >= '0' && c <= '9') i++;
						} while ((i < commaStr.length()) && (c >= '0' && c <= '9'));
					}
				}
			} while (i < commaStr.length());
		}
		
		
		if (adjustCursor) _currentCaretPos += commaStr.length() - numStr.length();
		result.replace(0, result.length(), commaStr.toString());
	}
	
	
	private boolean cursorIsAtEnd() {
		if (_currentCaretPos >= _currentExpression.length()) return true;
		
		return false;
	}
	
	
	public void updateCaret(int pos, boolean notify)
	{
		   _currentCaretPos = getValidCaretPosition(pos); 
		   // Listeners receive the requested pos, while the stored caret is the clamped one.
		   if (notify) notifyCaretChangeListeners(pos);
	}
	
	
	private int getValidCaretPosition(int pos) {
		int result = 0;
		
		if (_inputMode == INPUT_MODE_STANDARD) {
			 // A pos of zero or less gives 0, and so does RPN mode with an empty stack.
			 if (pos > 0) result = Math.min(pos, _currentExpression.length());
		} else {
			if (_rpnStack.size() > 0 && pos > 0) {
				result = Math.min(pos, _rpnStack.peek().length());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Saves the current value into the given memory slot: in standard mode the latest history
	 * entry after a completed calculation, and in RPN mode the top of the stack.
	 * 
	 * @param idx The memory slot, between 0 and MEMORY_SIZE - 1.
	 */
	public void saveToMemory(int idx) {
		if (_inputMode == INPUT_MODE_STANDARD) {
			saveToMemoryStandard(idx);
		} else {
			saveToMemoryRPN(idx);
		}
	}
	
	
	private void saveToMemoryStandard(int idx) {
		String val = getValueForMemory(_currentExpression.toString());
		
		if (val != null && val.length() > 0) {
			_memorySlots[idx] = val;
			notifyMemoryChangeListeners(idx, val);
		}		
	}
	
	
	private void saveToMemoryRPN(int idx) {
		// The stack top is what the user sees; no RPN path marks a new expression, so the history
		// entry would be stored even after typing, swapping or dropping.
		String val = _rpnStack.size() > 0 ? _rpnStack.peek() : "";
		
		if (val.length() > 0) {
			_memorySlots[idx] = val;
			notifyMemoryChangeListeners(idx, val);
		}
	}
	
	
	private String getValueForMemory(String defaultValue)
	{
		String val = defaultValue;
		
		// After a completed calculation, the newest history entry is stored instead of the
		// displayed text. That entry is the result half of the last pair.
		if (_newExpression) {
			if (_historyStack.size() > 0) {
				val = _historyStack.peek();
			}
		}
		
		return val;
	}
	
	/**
	 * Clears the memory slots.
	 */
	public void clearMemory() {
		for (int i = 0; i < MEMORY_SIZE; i++) {
			_memorySlots[i] = null;
		}
		
		// -1 with a null value signals that all slots changed.
		notifyMemoryChangeListeners(-1, null);
	}
	
	
	/**
	 * Pushes a record onto the history stack.
	 * 
	 * @param val The result value to push.
	 */
	public void pushHistory(String val) {
		_historyStack.push(val);
		trimHistory();
		notifyHistoryChangeListeners();
	}
	
	
	/**
	 * Adds a history entry for a given expression, including the input value.
	 * @param expression The expression.
	 * @param value The result.
	 */
	public void pushHistory(String expression, String value) {
		_historyStack.push(expression);
		_historyStack.push(value);
		trimHistory();
		notifyHistoryChangeListeners();
	}
	
	
	/**
	 * Removes extraneous history elements.
	 */
	private void trimHistory() {
		while (_historyStack.size() > MAX_HISTORY_SIZE) {
			// Index 0 is the oldest entry, so trimming drops from the bottom.
			_historyStack.remove(0);
		}
	}
	

	/**
	 * Pops the most recent item off the history stack.
	 */
	public void popHistory() {
		_historyStack.pop();
	}
	
	
	public int getHistorySize() {
		// Never below MIN_HISTORY_SIZE, so the array from getHistoryElements() is padded with
		// nulls after the real entries.
		return Math.max(MIN_HISTORY_SIZE, _historyStack.size());
		
	}
	
	
	public String[] getHistoryElements() {
		String els[] = new String[getHistorySize()];
		
		_historyStack.toArray(els);
		
		return els;
	}
	
		public String getHistoryElement(int idx) {
		int top= _historyStack.size() - 1;
		// idx 0 is the newest entry. Past the oldest, null is returned.
		return (idx  <= top ? _historyStack.elementAt(top - idx) : null);
	}
	
	
	/**
	 * Removes all records from the history stack.
	 */
	public void clearHistory() {
		_historyStack.removeAllElements();
		
		notifyHistoryChangeListeners();
	}
	
	
	/**
	 * Saves off a temporary history record.  We do this to deal with the possibility
	 * that a user enters something that causes an exception.  Saving it to temporary history
	 * means we don't have to remove it from history if that happens.
	 * 
	 * @param val The value to push.
	 */
	private void pushTemporaryHistory(String val) {
		// A third push without a commit or an abort is logged and dropped.
		if (_temporaryHistory[0] == null) _temporaryHistory[0] = val;
		else if (_temporaryHistory[1] == null) _temporaryHistory[1] = val;
		else Log.e(TAG, "Temporary history in an invalid state");
	}
	
	
	private void commitTemporaryHistory() {
		pushHistory(_temporaryHistory[0], _temporaryHistory[1]);
		deleteTemporaryHistory();
	}
	
	
	private void abortTemporaryHistory() {
		deleteTemporaryHistory();
	}
	
	
	private void deleteTemporaryHistory() {
		_temporaryHistory[0] = null;
		_temporaryHistory[1] = null;
	
	}
	
	
	/***
	 * Calls the compiler to compile the current expression.  If the compile succeeds, this method
	 * will update the GUI to show the value.
	 */
	public void computeExpression() {
		if (_currentExpression.length() == 0) {
			return;
		}
		
		Engine engine = Engine.getInstance();
		
		// The first slot gets the expression as typed, with display separators. The formatted
		// result fills the second slot only on success; errors discard both.
		pushTemporaryHistory(_currentExpression.toString());
		
		String expression = _currentExpression.toString();
		// The engine always gets '.' as the decimal mark, so the other separator mode swaps . and
		// , before compiling.
		if (_separatorMode != SEPARATOR_MODE_US) expression = swapCommaDecimal(expression);
		
		Log.d(TAG, "COMPILING: '" + expression + "'");
		
		// The first argument is true in degree mode (_trigMode 0). RestoreSettings at the end
		// undoes this on both the success and the error paths.
		engine.SetSettings(_trigMode == TRIG_MODE_DEGREES, true, true);
		JNIPointer compiled = new JNIPointer();
		JNIPointer varlist = new JNIPointer();
		JNIPointer errPos = new JNIPointer();
		int err = engine.ExprCompile(expression, compiled, varlist, errPos);
		Log.d(TAG, "COMPILING " + (err == 0 ? "SUCCEEDED" : "FAILED"));
		
		
		if (err == 0) {
			// The expression may use the previous result through "last", which
			// updateExpressionStandard(MathFunction) can insert. It gets "0" when nothing has been
			// printed yet.
			long var =  engine.ExprFindVar(varlist.getPointer(), "last");
			
			Log.d(TAG, "Find var returned: " + var);
			
			if (var != 0) {
				String s = (_lastPrintedValue == null) ? "0" : _lastPrintedValue;
				if (_separatorMode != SEPARATOR_MODE_US) s = swapCommaDecimal(s); 

				Log.d(TAG, "Setting last variable to '" + s + "'");
				engine.SetVariableValue(var, s);
			}
			
			Value result = new Value();
			
			err = engine.ExprValue(compiled.getPointer(), varlist.getPointer(), result, errPos);
			if (err == 0) {
				Log.d(TAG, "Result: " + result.toString());
				
				_lastPrintedValue = result.getPrintedResult();
				
				//Format the result for the history display.
				String fmtResultHistory = engine.ReprintValue(_lastPrintedValue, 
											 _precisionStyle,
											 -1,
											 1,
											 _fractionPrecision,
											 _feetInchPrecision,
											 _realMode,
											 _integerMode,
											 _complexMode,
											 _lengthMode,
											 _areaMode,
											 _volumeMode,
											 false,
											 true);
				Log.d(TAG, "Format for history type (" + _decimalPrecision + ") = " + fmtResultHistory);
				
				String fmtResult = engine.ReprintValue(_lastPrintedValue, 
						 _precisionStyle,
						 getDefaultPrecision(),
						 _decimalPrecision,
						 _fractionPrecision,
						 _feetInchPrecision,
						 _realMode,
						 _integerMode,
						 _complexMode,
						 _lengthMode,
						 _areaMode,
						 _volumeMode,
						 false,
						 true);
				
				if (_separatorMode != SEPARATOR_MODE_US) {
					fmtResultHistory = swapCommaDecimal(fmtResultHistory);
					fmtResult = swapCommaDecimal(fmtResult);
					// From here on, _lastPrintedValue holds display separators. Every use converts
					// it back before it reaches the engine.
					_lastPrintedValue = swapCommaDecimal(_lastPrintedValue);
				}

				Log.d(TAG, "Format type (" + _decimalPrecision + ") = " + fmtResult);
				
				// setExpression moves the caret to the end, so a following function key sees
				// cursorIsAtEnd() with _newExpression true.
				setExpression(fmtResult);  //Set the displayed value to the default precision result.
				
				pushTemporaryHistory(fmtResultHistory);
				commitTemporaryHistory();
				_newExpression = true;
								
			} else {
				// The swap is character for character, so an error position in the swapped
				// expression lands on the same character of the displayed one.
				handleEngineError(engine, err, (int) errPos.getPointer());
			}
		} else {
			handleEngineError(engine, err, (int) errPos.getPointer());
		}
		
		engine.RestoreSettings();
	}
	
	
	
	/**
	 * Calculates an RPN expression, executes it, and updates the display.
	 * @param func The function to execute.
	 * @return true if the calculation was successful, otherwise false (e.g., if there were not enough arguments).
	 */
	private boolean calculateRPN(MathFunction func, boolean addHistory) {
		
		// rpnStackSize() does not count an empty top entry, so a stack of "1" and "" has one
		// operand.
		if (func.getVars() > rpnStackSize()) {
			notifyCompileErrorListeners(_context.getString(R.string.not_enough_arguments));
			return false;
		}
		
		Engine engine = Engine.getInstance();
		
		engine.SetSettings(_trigMode == TRIG_MODE_DEGREES, true, false);
		
		MathFunction originalFunc = null;
		
		try {
			//Percent with two or more values on the stack is executed through a substitute function.
			if (func.getEngineCode() == MathFunctions.FuncId.FuncPct.ordinal() && _rpnStack.size() > 1) {
				originalFunc = func;
				func = MathFunctions.get(MathFunctions.PCT2);
			}
			
			String newStack = getRPNStackAsString(func.getVars());
			String accStack = getRPNLastFullResultStackAsString(func.getVars());
			// When no full results are kept, the displayed operands stand in for them.
			if (accStack == null) accStack = newStack;
			
			//newStack holds the displayed operands; accStack holds the matching entries of
			//_rpnLastFullResultStack, which keeps the full results of earlier computations.
			StringBuilder fullResult = new StringBuilder();
			StringBuilder shownResult = new StringBuilder();
			
			int err = engine.ExecuteRPN(newStack,
					accStack,
					fullResult,
					shownResult,
					func.isMathOp(),
					func.getEngineCode(),
					func.getVars(),
					_precisionStyle,
	 		 	 	getDefaultPrecision(),
	 		 	 	_decimalPrecision,
	 		 	 	_fractionPrecision,
	 		 	 	_feetInchPrecision,
				 	_realMode,
				 	_integerMode,
				 	_complexMode,
				 	_lengthMode,
				 	_areaMode,
				 	_volumeMode);
			
			if (originalFunc != null) func = originalFunc;
			
			if (err != 0) {
				handleEngineError(engine, err, _currentCaretPos);
				return false;
			}
			
			// rpnEnter passes false, so finishing an entry leaves the full-result stack as the
			// edit left it.
			if (addHistory) {
				resetRPNLastFullResultStack(func.getVars(), fullResult.toString());
			}
			
			// Operands leave the shown stack only after the engine succeeded. On error, both
			// stacks are unchanged.
			for (int i = 0; i < func.getVars(); i++) {
				_rpnStack.pop();
			}
			_rpnStack.push(getRPNResultToShow(shownResult.toString()));
			
			_currentCaretPos = -1;
			
			_historyStack.push(getRPNResultForHistory(engine, fullResult.toString()));
			trimHistory();
			
			notifyRPNChangeListeners();
			notifyHistoryChangeListeners();
		} finally {
			// Restores engine settings on every return path from the try block, the error return
			// included.
			engine.RestoreSettings();
		}
		
		return true;
	}
	
	
	private int rpnStackSize() {
		int size = _rpnStack.size();
		if (size > 0) {
			String lastVal = _rpnStack.peek();
			if (lastVal.length() == 0) --size;
		}
		
		return size;
	}
	
		
	/**
	 * Returns the result value for the result box, given the shownResult string from the engine.
	 * @param resultStack The shownResult string from an engine execution in calculateRPN().
	 * @return
	 */
	private String getRPNResultToShow(String resultStack) {
		String result = resultStack;
		
		//Keep only the first line.
		int idx = resultStack.indexOf('\n');
		// Only the first line of the engine output is shown.
		if (idx >= 0) result = resultStack.substring(0, idx);
		if (_separatorMode != SEPARATOR_MODE_US) result = swapCommaDecimal(result);
		
		return result;
	}
	
	
	/**
	 * Returns the result value for the history box, given a string from the engine.
	 * @param fullResult The fullResult string from an engine execution in calculateRPN().
	 * @return
	 */
	private String getRPNResultForHistory(Engine engine, String fullResult) {
		String strToFormat = fullResult;
		
		//Keep only the first line.
		int idx = fullResult.indexOf('\n');
		if (idx >= 0) strToFormat = fullResult.substring(0, idx);
		
		//Format the result for the history display.
		String fmtResultHistory = engine.ReprintValue(strToFormat, 
			 _precisionStyle,
			 -1,
			 1,
			 _fractionPrecision,
			 _feetInchPrecision,
			 _realMode,
			 _integerMode,
			 _complexMode,
			 _lengthMode,
			 _areaMode,
			 _volumeMode,
			 false,
			 true);
		
		if (_separatorMode != SEPARATOR_MODE_US) fmtResultHistory = swapCommaDecimal(fmtResultHistory);
		
		return fmtResultHistory;
	}
	
	
	/**
	 * Returns the current RPN stack as a single string where numbers are separated by line feeds.
	 * @param varCount Number of stack elements to return.
	 * @return A string representation.
	 */
	private String getRPNStackAsString(int varCount) {
		return getStackAsString(_rpnStack, varCount);
	}
	
	
	/**
	 * Returns the top elements of the full result stack as a single string where numbers are
	 * separated by line feeds, or null if that stack is empty.
	 * @param varCount Number of stack elements to return.
	 * @return A string representation.
	 */
	private String getRPNLastFullResultStackAsString(int varCount) {
		if (_rpnLastFullResultStack.size() > 0) return getStackAsString(_rpnLastFullResultStack, varCount);
		return null;
	}
	
	
	/**
	 * Returns a stack as a single string separated by line feeds.
	 * @param stack The stack to process.
	 * @param varCount Number of stack elements to return.
	 * @return String rep.
	 */
	private String getStackAsString(Stack<String> stack, int varCount) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < varCount; i++) {
			// Takes the top varCount entries, bottom first: ["1","2","3"] with varCount 2 gives
			// "2\n3". varCount must not exceed stack.size().
			String val = stack.get(stack.size() - varCount + i);
			if (_separatorMode != SEPARATOR_MODE_US) val = swapCommaDecimal(val);
			if (sb.length() > 0) sb.append("\n");
			sb.append(val);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Replaces the top varCount elements of _rpnLastFullResultStack with a new result.
	 * @param varCount Number of elements to remove.
	 * @param result A string that should represent the new top element.
	 */
	private void resetRPNLastFullResultStack(int varCount, String result) {
		for (int i = 0; i < varCount; i++) {
			// Pops only entries that exist, so a shorter stack does not throw.
			if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
		}
		
		if (_separatorMode != SEPARATOR_MODE_US) result = swapCommaDecimal(result); 
		_rpnLastFullResultStack.push(result);
	}
	
		
	/**
	 * A single-pass exchange of '.' and ',', so applying it twice restores the input: "1,234.5"
	 * and "1.234,5" map to each other.
	 */
	private String swapCommaDecimal(String val) {
		StringBuilder sb = new StringBuilder(val);

		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '.') {
				sb.replace(i, i + 1, ",");
			} else if (sb.charAt(i) == ',') {
				sb.replace(i, i + 1, ".");
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Reformats the last result to reflect current GUI display settings.
	 */
	private void reformatResultForDisplay(Engine engine) {
		
		if (getInputMode() == ExpressionMode.STANDARD) {
			if (_lastPrintedValue != null) {
				// _lastPrintedValue holds display separators. It is converted to '.' decimals for
				// the engine, and the result is converted back.
				String val = _lastPrintedValue;
				if (_separatorMode != SEPARATOR_MODE_US) { 
					val = swapCommaDecimal(_lastPrintedValue);
				}
				
				String fmtResult = engine.ReprintValue(val, 
						_precisionStyle,
						getDefaultPrecision(),
						_decimalPrecision,
						_fractionPrecision,
						_feetInchPrecision,
						_realMode,
						_integerMode,
						_complexMode,
						_lengthMode,
						_areaMode,
						_volumeMode,
						false,
						true);
				
				if (_separatorMode != SEPARATOR_MODE_US) fmtResult = swapCommaDecimal(fmtResult);
				
				Log.d(TAG, "Format type " + _precisionStyle + "=" + fmtResult);
				
				setExpression(fmtResult);
			}
		}
		
		//No equivalent on stack.
	}
	
	
	/**
	 * Picks the precision that matches the current keyboard mode.
	 *
	 * @return precision int to use, not guaranteed valid for the engine.
	 */
	private int getDefaultPrecision() {
		int result;
		
		// The keyboard mode picks which precision the display uses: 200 uses fraction, 500 uses
		// feet-inch, anything else uses decimal.
		switch (_keyboardMode) {
		case 200:
			result = _fractionPrecision;
			break;
		case 500:
			result = _feetInchPrecision;
			break;
		case 100:
			result = _decimalPrecision;
			break;
		default:
			result = _decimalPrecision;
			break;
		}
		
		return result;
	}
	
	
	/**
	 * Dup's the item on the top of the stack.
	 */
	public boolean rpnEnter() {		
		// Does work only while an entry is being edited. Returns true when nothing needs finishing
		// so callers can go straight on; otherwise returns what calculateRPN returned.
		if (_rpnStack.size() != 0 && _currentCaretPos >= 0) {
			if (_rpnStack.peek().length() == 0) {
				_rpnStack.pop();  //There was a "phantom" value completed with enter.
				if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
				_currentCaretPos = -1;
				notifyRPNChangeListeners();
				return true;
			}
			
			MathFunction func = MathFunctions.get(R.id.rpn_enter);
			return calculateRPN(func, false);
		}
		
		return true;  //Nothing being edited, so there is nothing to enter.
	}
	
	
	private void rpnNegate() {	
		boolean notify = false;
		
		if (_rpnStack.size() > 0) {
			String val = _rpnStack.peek();
			// A minus sign is typed instead of toggled when the top is empty, starts with one of
			// these bracket characters, or ends with 'E'. So "1.5E" becomes "1.5E-", not "-1.5E".
			if (val.length() != 0
					&& !val.startsWith("(")
					&& !val.startsWith("[") 
					&& !val.startsWith("{")
					&& !val.endsWith("E")) {
				StringBuffer sb = new StringBuffer(_rpnStack.pop());				
				if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
				if (sb.charAt(0) == '-') {
					sb.deleteCharAt(0);
					_rpnStack.push(sb.toString());
					_rpnLastFullResultStack.push(sb.toString());
					// The caret moves with the added or removed leading sign so that it stays on
					// the same character.
					if (_currentCaretPos >= 0) --_currentCaretPos;
					notify = true;
				} else {
					sb.insert(0, '-');
					_rpnStack.push(sb.toString());
					_rpnLastFullResultStack.push(sb.toString());
					if (_currentCaretPos >= 0) ++_currentCaretPos;
					notify = true;
				}
				
			} else {
				updateExpressionRPN("-", false);
			}
		} else {
			updateExpressionRPN("-", false);
		}
		
		if (notify) notifyRPNChangeListeners();
	}
	
	
	public void rpnSwap() {
		if (_rpnStack.size() > 0) {
			// An empty entry left by editing is discarded before the count.
			if (_rpnStack.peek().length() == 0) {
				_rpnStack.pop();
				if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
				_currentCaretPos = -1;
			}
		}
		
		if (_rpnStack.size() < 2) {
			notifyCompileErrorListeners(_context.getString(R.string.not_enough_arguments));
		}else {
			String first = _rpnStack.pop();
			String second = _rpnStack.pop();
			_rpnStack.push(first);
			_rpnStack.push(second);
			
			// Swapped in step so full results stay paired with their displayed values.
			String firstFull = _rpnLastFullResultStack.pop();
			String secondFull = _rpnLastFullResultStack.pop();
			_rpnLastFullResultStack.push(firstFull);
			_rpnLastFullResultStack.push(secondFull);
			
			_currentCaretPos = -1;
			notifyRPNChangeListeners();
		}
		
	}
	
	
	public void rpnDrop() {		
		if (_rpnStack.size() < 1) {
			notifyCompileErrorListeners(_context.getString(R.string.not_enough_arguments));
		} else {
			_rpnStack.pop();
			if (_rpnLastFullResultStack.size() > 0) _rpnLastFullResultStack.pop();
	
			_currentCaretPos = -1;
			notifyRPNChangeListeners();
		}		
	}
	
	
	private void handleEngineError(Engine engine, int err, int pos) {		
		abortTemporaryHistory();
		
		String msg = engine.ExprErrMsg(err);
		Log.d(TAG, "Compiler error: " + msg + " : " + pos);
		
		notifyCompileErrorListeners(msg);
		updateCaret(pos, true);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CalculatorModel(Parcel).
		dest.writeString(_currentExpression.toString());
		dest.writeInt(_currentCaretPos);
		dest.writeByte((byte) (_newExpression ? 1 : 0));
		
		dest.writeArray(_memorySlots);
		
		String history[] = _historyStack.toArray(new String[_historyStack.size()]);
		
		dest.writeArray(history);
		dest.writeArray(_temporaryHistory);
		
		dest.writeInt(_multiKeypadPortraitSelection);
		dest.writeInt(_multiKeypadLandscapeSelection);
		dest.writeInt(_historyMemorySelection);
		dest.writeInt(_mathAdvancedSelection);
		
		String rpn[] = _rpnStack.toArray(new String[_rpnStack.size()]);
		dest.writeArray(rpn);
		
		rpn = _rpnLastFullResultStack.toArray(new String[_rpnLastFullResultStack.size()]);
		dest.writeArray(rpn);
		
		dest.writeByte((byte) (_memoryShowing ? 1 : 0));
	}
	
	
	public static final Parcelable.Creator<CalculatorModel> CREATOR
		 = new Parcelable.Creator<CalculatorModel>() {
			 public CalculatorModel createFromParcel(Parcel in) {
				 return new CalculatorModel(in);
			 }
		 
			 public CalculatorModel[] newArray(int size) {
				 return new CalculatorModel[size];
			 }
	 };
}
