/*
 * Keypad that only chooses the hyperbolic layout; inflation, button wiring and click forwarding
 * all come from the base keypad.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class HyperbolicKeypadControl extends BaseKeypadControl {

    public HyperbolicKeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hyperbolic_keypad_ctrl;
    }
}
