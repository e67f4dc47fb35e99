/*
 * Shows one of several stacked keypads by bringing the chosen child to the front of this control's
 * first child group. When a controller is attached, the keypad named by the model is shown first.
 * A change handler is then registered on the model, and later switches arrive as messages whose
 * arg1 carries the keypad view id. The handler is a static class holding only a weak reference to
 * the control, so the model's listener does not keep the view alive.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.models.CalculatorModel;

import java.lang.ref.WeakReference;

public class KeypadStackControl extends BaseKeypadControl {

    public KeypadStackControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.keypad_stack;
    }

    @Override
    public void setController( CalculatorController controller )
    {
        super.setController( controller );
        // The stack starts in the model's current state before any change message arrives.
        showKeypad( controller.getModel().getCurrentAlternativeKeypadId() );
        CalculatorModel model = controller.getModel();
        model.addChangeListener( new ChangeHandler( this ) );
    }

    private void handleModelUpdate( Message msg )
    {
        CalculatorController.CalculatorModelEvent event =
                CalculatorController.CalculatorModelEvent.values()[ msg.what ];
        switch( event ) {
            case CHANGE_KEYPAD:
                showKeypad( msg.arg1 );
                break;
        }
    }

    private void showKeypad( int keypadId )
    {
        // Ids not found under this control are ignored, leaving the current front keypad in place.
        View keypad = findViewById( keypadId );
        if( keypad != null ) {
            // The first child is taken to be the group holding the stacked keypads; bringing one
            // to the front makes it draw last, over the others.
            ViewGroup vg = (ViewGroup) getChildAt( 0 );
            vg.bringChildToFront( keypad );
            vg.invalidate();
        }
    }

    // So listeners don't leak
    static private class ChangeHandler extends Handler
    {
        private final WeakReference<KeypadStackControl> _instance;

        public ChangeHandler( KeypadStackControl control )
        {
            _instance = new WeakReference<KeypadStackControl>( control );
        }

        @Override
        public void handleMessage( Message msg )
        {
            // Once the control has been collected, messages are dropped silently.
            KeypadStackControl instance = _instance.get();
            if( instance != null ) {
                instance.handleModelUpdate( msg );
            }
        }
    }
}
