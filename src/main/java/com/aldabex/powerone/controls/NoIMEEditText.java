package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText subclass that forwards hardware key presses and notifies any listeners when
 * the cursor location changes.
 */
public class NoIMEEditText extends EditText {

	private static final String TAG = "NoIMEEditText";
	private ICaretChangeListener _caretChangeListener = null;
	private IHardwareKeyboardListener _keyboardListener = null;
	private int _modifier = 0;
	
	public NoIMEEditText(Context context) {
		super(context);
	}
	
	public NoIMEEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NoIMEEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Every non-system key is consumed here by returning true, before any input method sees it.
	 * Only system keys get normal handling.
	 */
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean result = true;
		
		if(event.isSystem()) {
			// Pass system hardware keys to parent as normal
			result = super.onKeyPreIme(keyCode, event);
		} else if(event.getAction() == KeyEvent.ACTION_UP) {
			// Only send non-modifier keys on key up
			int modifier = getModifier(keyCode, event);
			// Only the key up of a non-modifier key is forwarded. For example, Shift down followed
			// by "2" up sends "2" with META_SHIFT_ON. Modifier key ups are dropped.
			if(modifier == 0) {
				// Use the modifier stored from a previous key down, or else the event's own meta state,
				// and direct the event to the listener
				if(_modifier == 0)
					_modifier = event.getMetaState();
				// The new event keeps only the action, the key code and the meta state. Times and
				// the repeat count are zero.
				event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, _modifier);
				notifyHardwareKeyboardListener(event);
				
				// Clear the modifier
				_modifier = 0;
			}
		} else if(event.getAction() == KeyEvent.ACTION_DOWN) {
			// Check if this is a modifier key, and store it
			int modifier = getModifier(keyCode, event);
			// Key downs of ordinary keys are swallowed. Only the last modifier pressed is kept,
			// because it overwrites the stored value rather than being combined with it.
			if(modifier > 0)
				_modifier = modifier;
		}
		
		return result;
	}
	
	/**
	 * Returns the meta flag for Alt, Shift or Sym, and 0 for any other key.
	 */
	private int getModifier(int keyCode, KeyEvent event) {
		int modifier = 0;
		if(keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT)
			modifier |= KeyEvent.META_ALT_ON;
		if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)
			modifier |= KeyEvent.META_SHIFT_ON;
		if(keyCode == KeyEvent.KEYCODE_SYM)
			modifier |= KeyEvent.META_SYM_ON;
		return modifier;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Called when the cursor moves within the control.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// This only logs. selStart is still reported as the caret position.
		if(selStart != selEnd)
			Log.e(TAG, "Multiple selection of text");

		notifyCaretChangeListeners(selStart);
	}
	
	/**
	 * Sets a class that listens for when the cursor location changes.
	 * @param listener The class that will listen for when the cursor location changes.
	 */
	public void setCaretChangeListener(ICaretChangeListener listener) {
		_caretChangeListener = listener;
	}
	
	private void notifyCaretChangeListeners(int pos) {
		if(_caretChangeListener != null)
			_caretChangeListener.caretPositionChanged(pos);
	}
	
	/**
	 * Sets a class that listens for when a physical hardware keyboard key is pressed.
	 * @param listener The class that will listen for when a key is pressed.
	 */
	public void setHardwareKeyboardListener(IHardwareKeyboardListener listener) {
		_keyboardListener = listener;
	}
	
	private void notifyHardwareKeyboardListener(KeyEvent event) {
		if(_keyboardListener != null)
			_keyboardListener.inputEvent(event);
	}
}
