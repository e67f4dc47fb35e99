/*
 * Table-style compact keypad whose one addition is choosing which of its two decimal keys is
 * visible.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldabex.powerone.R;

public class MiniTableKeypadControl extends BaseKeypadControl {

    public MiniTableKeypadControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.mini_table_keypad_ctrl;
    }

    public void setToUSNumbers( boolean usNumbers ) {
        // Passing false hides decimal and shows eurodecimal; the pair is always set together so
        // exactly one stays visible.
        findViewById( R.id.decimal ).setVisibility( usNumbers ? View.VISIBLE : View.GONE );
        findViewById( R.id.eurodecimal ).setVisibility( usNumbers ? View.GONE : View.VISIBLE );
    }
}
