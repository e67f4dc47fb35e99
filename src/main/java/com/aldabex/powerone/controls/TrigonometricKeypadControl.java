/*
 * A keypad that reuses BaseKeypadControl and only supplies the trigonometric layout resource
 * through getLayoutId.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class TrigonometricKeypadControl extends BaseKeypadControl
{
	public TrigonometricKeypadControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.trigonometric_keypad_ctrl;
	}
}
