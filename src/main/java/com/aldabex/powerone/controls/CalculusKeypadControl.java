/*
 * Keypad that only chooses the calculus layout; inflation, button wiring and click forwarding all
 * come from the base keypad.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class CalculusKeypadControl extends BaseKeypadControl {

    public CalculusKeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.calculus_keypad_ctrl;
    }
}
