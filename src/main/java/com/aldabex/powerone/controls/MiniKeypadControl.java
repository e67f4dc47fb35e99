/*
 * Compact keypad whose key set can be changed at run time. setKeyboardType shows or hides a fixed
 * group of eight keys according to a keyboard type number. setToUSNumbers picks which of two
 * decimal keys is visible. Both methods look keys up in this control's inflated layout and change
 * only their visibility.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldabex.powerone.R;

public class MiniKeypadControl extends BaseKeypadControl {

    public MiniKeypadControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.mini_keypad_ctrl;
    }

    public void setKeyboardType( int type ) {
        // Types 200 and 500 have their own key sets, and every other value, including 0 or a
        // negative number, takes the default set. Each branch sets all eight keys, so switching
        // from one type to another never leaves a key from the previous set showing. For example,
        // 500 shows feet, inches, ampersand and slash and hides plus_minus, exponent, math and
        // show.
        switch( type ) {
            case 200:
                findViewById( R.id.plus_minus ).setVisibility( View.VISIBLE );
                findViewById( R.id.feet ).setVisibility( View.GONE );
                findViewById( R.id.exponent ).setVisibility( View.GONE );
                findViewById( R.id.ampersand ).setVisibility( View.VISIBLE );
                findViewById( R.id.math ).setVisibility( View.VISIBLE );
                findViewById( R.id.inches ).setVisibility( View.GONE );
                findViewById( R.id.show ).setVisibility( View.GONE );
                findViewById( R.id.slash ).setVisibility( View.VISIBLE );
                break;
            case 500:
                findViewById( R.id.plus_minus ).setVisibility( View.GONE );
                findViewById( R.id.feet ).setVisibility( View.VISIBLE );
                findViewById( R.id.exponent ).setVisibility( View.GONE );
                findViewById( R.id.ampersand ).setVisibility( View.VISIBLE );
                findViewById( R.id.math ).setVisibility( View.GONE );
                findViewById( R.id.inches ).setVisibility( View.VISIBLE );
                findViewById( R.id.show ).setVisibility( View.GONE );
                findViewById( R.id.slash ).setVisibility( View.VISIBLE );
                break;
            // The default set shows plus_minus, exponent, math and show and hides the unit and
            // ampersand/slash keys.
            default:
                findViewById( R.id.plus_minus ).setVisibility( View.VISIBLE );
                findViewById( R.id.feet ).setVisibility( View.GONE );
                findViewById( R.id.exponent ).setVisibility( View.VISIBLE );
                findViewById( R.id.ampersand ).setVisibility( View.GONE );
                findViewById( R.id.math ).setVisibility( View.VISIBLE );
                findViewById( R.id.inches ).setVisibility( View.GONE );
                findViewById( R.id.show ).setVisibility( View.VISIBLE );
                findViewById( R.id.slash ).setVisibility( View.GONE );
                break;
        }
    }

    public void setToUSNumbers( boolean usNumbers ) {
        // The two keys are set oppositely, so exactly one shows: true shows decimal, false shows
        // eurodecimal.
        findViewById( R.id.decimal ).setVisibility( usNumbers ? View.VISIBLE : View.GONE );
        findViewById( R.id.eurodecimal ).setVisibility( usNumbers ? View.GONE : View.VISIBLE );
    }
}
