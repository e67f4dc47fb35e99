/*
 * Keypad control that differs from its base only in the layout it inflates; key handling is
 * inherited from BaseKeypadControl.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.aldabex.powerone.R;

public class MatrixKeypadControl extends BaseKeypadControl {

    public MatrixKeypadControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.matrix_keypad_ctrl;
    }
}
