/*
 * EditText whose editing is switched on and off by setEditable, false by default. While it is off,
 * key-down events are not handled, the view does not report itself as a text editor, and cut and
 * paste are taken out of its context menu. While it is on, a touch press asks for the soft
 * keyboard.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TemplateEditText extends EditText {

	private boolean _editable = false;
	
	public TemplateEditText(Context context) {
		super(context);
	}
	
	public TemplateEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TemplateEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEditable(boolean editable) {
		_editable = editable;
	}
	
	@Override
    public boolean onTouchEvent (MotionEvent event) {
        // Only the press triggers the keyboard request; every event still goes on to EditText, so
        // cursor placement and selection keep working.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showKeyboardIfHidden();
        }
        return super.onTouchEvent(event);
    }

	private void showKeyboardIfHidden() {
		if(_editable) {
			InputMethodManager imm = (InputMethodManager) 
				getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// Request the soft keyboard implicitly
			imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves the key unhandled, so a locked view never changes its text from a
		// key press.
		if (_editable)
			return super.onKeyDown(keyCode, event);
		else
			return false;
	}

	/**
	 * The input method framework uses this answer to decide whether the view takes text input, so
	 * a locked view gets no text input connection.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return _editable;
	}
	
	/**
	 * Creates a context menu for the EditText.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		// The items are removed after the base menu is built, since they only exist once super has
		// added them.
		if (!_editable) {
			menu.removeItem(android.R.id.paste);
			menu.removeItem(android.R.id.cut);
		}
	}
}
