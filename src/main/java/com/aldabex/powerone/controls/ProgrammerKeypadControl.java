/*
 * Supplies the programmer keypad layout resource through getLayoutId; the class adds nothing else
 * to the base keypad control.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class ProgrammerKeypadControl extends BaseKeypadControl {

	public ProgrammerKeypadControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected int getLayoutId() {
		return R.layout.programmer_keypad_ctrl;
	}
}
