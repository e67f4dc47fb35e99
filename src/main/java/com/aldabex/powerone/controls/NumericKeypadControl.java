/*
 * Keypad control for the arithmetic layout that also hands out its equals, RPN enter, swap and
 * drop keys, each looked up by id inside this control.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldabex.powerone.R;

public class NumericKeypadControl extends BaseKeypadControl {

	public NumericKeypadControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected int getLayoutId() {
		return R.layout.arithmetic_keypad_ctrl;
	}
	
	public View getEqualsButton() {
		return findViewById(R.id.equals);
	}
	
	public View getRPNEnterButton() {
		return findViewById(R.id.rpn_enter);
	}
	
	/**
	 * The key is wrapped in an array so callers can loop over it; a layout without the key gives
	 * an empty array rather than null.
	 */
	public View[] getRPNSwapButtons() {
		View b = findViewById(R.id.rpn_swap);
		return (b != null ? new View[] { b } : new View[0]);
	}
	
	public View[] getRPNDropButtons() {
		View b = findViewById(R.id.rpn_drop);
		return (b != null ? new View[] { b } : new View[0]);
	}
}
