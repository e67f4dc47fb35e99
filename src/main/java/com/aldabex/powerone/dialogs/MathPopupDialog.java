/*
 * Shows a popup of math buttons and records which one was tapped. onCreate inflates the layout and
 * walks its view tree so that every ImageButton calls onClick, which copies the button's tag into
 * _selectedValue and dismisses. Callers read getSelectedValue from a dismiss listener; it stays
 * null if the popup closes without a tap, for example by touching outside.
 */
package com.aldabex.powerone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.aldabex.powerone.R;

public class MathPopupDialog extends Dialog implements View.OnClickListener
{
///////////////////////////////////////////////////////////////////////////////
// MathPopupDialog

/**
 * A dialog used to implement the main Math button (shows a popup list of math
 * constants / functions).
 */
	
///////////////////////////////////////////////////////////////////////////////
// Fields
	
	private String _selectedValue;

///////////////////////////////////////////////////////////////////////////////
// Constructor

	public MathPopupDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

///////////////////////////////////////////////////////////////////////////////
// Public Methods
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.math_popup_dialog);
        setCanceledOnTouchOutside(true);
	
        // Listeners can only be attached after setContentView, because the root group is found by
        // id in the inflated layout.
        addButtonListeners((ViewGroup) findViewById(R.id.math_popup));
        getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Recurses depth-first into nested groups, so buttons at any depth get the listener; other
	 * views are left alone.
	 */
	public void addButtonListeners(ViewGroup view) {
		int viewCount = view.getChildCount();
		for(int i = 0; i < viewCount; i++)
		{
			View v = view.getChildAt(i);
			if(v instanceof ViewGroup)
				addButtonListeners((ViewGroup) v);
			else if(v instanceof ImageButton)
				v.setOnClickListener(this);
		}
	}
	@Override
	public void onClick(View v) {
		// Every wired button needs a tag, since its toString is the value handed back to the
		// caller.
		_selectedValue = v.getTag().toString();
		dismiss();
	}
	
	public String getSelectedValue() { return _selectedValue; }
}
