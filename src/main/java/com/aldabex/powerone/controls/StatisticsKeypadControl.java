/*
 * Supplies the statistics keypad layout resource through getLayoutId; the class adds nothing else
 * to the base keypad control.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class StatisticsKeypadControl extends BaseKeypadControl {

	public StatisticsKeypadControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected int getLayoutId() {
		return R.layout.statistics_keypad_ctrl;
	}
}
