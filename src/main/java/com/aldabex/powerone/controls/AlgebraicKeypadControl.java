/*
 * Algebraic keypad that supplies its own layout id to the base keypad and hands out the swap and
 * drop buttons found in that layout to callers.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldabex.powerone.R;

public class AlgebraicKeypadControl extends BaseKeypadControl {

    public AlgebraicKeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.algebraic_keypad_ctrl;
    }

    public View getRPNSwapButton() {
        return findViewById(R.id.rpn_swap);
    }

    public View getRPNDropButton() {
        return findViewById(R.id.rpn_drop);
    }
}
