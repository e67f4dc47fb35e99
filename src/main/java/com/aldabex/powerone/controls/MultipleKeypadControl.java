/*
 * Hosts four keypads (arithmetic, algebraic, a keypad stack and history) with a radio group that
 * switches between them. After inflation it finds each keypad and button and binds each button to
 * its keypad. A switch hides every keypad, shows the chosen one, stores its id in the model
 * together with whether the device is in portrait, and checks the matching button. setController
 * passes the controller on to each child keypad found. updateKeypadKeys shows or hides individual
 * keys on the arithmetic and algebraic keypads according to keyboard type, RPN mode and separator
 * style, and the RPN getters gather buttons from both keypads.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;

import java.util.ArrayList;
import java.util.List;

public class MultipleKeypadControl extends BaseKeypadControl {
    /**
     * Filled in onFinishInflate; each stays null when the layout lacks that id, which is why most
     * methods test the keypads before use.
     */
    private BaseKeypadControl _arithmeticKeypad = null;
    private BaseKeypadControl _algebraicKeypad = null;
    private BaseKeypadControl _keypadStack = null;
    private BaseKeypadControl _historyKeypad = null;
    private RadioGroup _radioButtons = null;
    private RadioButton _arithmeticButton = null;
    private RadioButton _algebraicButton = null;
    private RadioButton _keypadStackButton = null;
    private RadioButton _historyButton = null;

    public MultipleKeypadControl( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    protected void onFinishInflate()
    {
        // Runs after the XML children exist, so the lookups below can find them; until then every
        // keypad and button field is null.
        super.onFinishInflate();
        _arithmeticKeypad = (BaseKeypadControl) findViewById( R.id.arithmetic_keypad );
        _algebraicKeypad = (BaseKeypadControl) findViewById( R.id.algebraic_keypad );
        _keypadStack = (BaseKeypadControl) findViewById( R.id.multi_keypad_stack );
        _historyKeypad = (BaseKeypadControl) findViewById( R.id.history_keypad );
        _radioButtons = (RadioGroup) findViewById( R.id.keypad_buttons );
        _arithmeticButton = (RadioButton) findViewById( R.id.arithmetic_button );
        _algebraicButton = (RadioButton) findViewById( R.id.algebraic_button );
        _keypadStackButton = (RadioButton) findViewById( R.id.multi_keypad_stack_button );
        _historyButton = (RadioButton) findViewById( R.id.history_button );

        // Each button is bound to the keypad captured here; switching writes to
        // _calculatorController's model, so a controller must be in place before a button is
        // clicked.
        setUpKeypadSwitcher( _arithmeticButton, _arithmeticKeypad );
        setUpKeypadSwitcher( _algebraicButton, _algebraicKeypad );
        setUpKeypadSwitcher( _keypadStackButton, _keypadStack );
        setUpKeypadSwitcher( _historyButton, _historyKeypad );
    }

    public void updateKeypadKeys( int keyboard, boolean rpnMode, boolean americanSeparators )
    {
        // Keyboard 200 and 500 select special key sets and any other value the standard set;
        // invalidate then redraws with the new visibilities.
        updateArithmeticKeypadKeys( keyboard, rpnMode, americanSeparators );
        updateAlgebraicKeypadKeys( keyboard, rpnMode );
        invalidate();
    }

    private void updateArithmeticKeypadKeys( int keyboard, boolean rpnMode, boolean americanSeparators )
    {
        // setViewVisibility is used for swap, drop, decimal and eurodecimal, so those keys may be
        // absent from the arithmetic layout; the other keys are set directly and must exist.
        if( _arithmeticKeypad != null ) {
            // Types 200 and 500 hide the parentheses and swap/drop whatever rpnMode is; only the
            // default branch lets rpnMode choose between them. For example, keyboard 0 with
            // rpnMode true shows swap and drop and hides both parentheses.
            if( keyboard == 200 ) {
                _arithmeticKeypad.findViewById( R.id.plus_minus ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.percent ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.left_paren ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.right_paren ).setVisibility( View.GONE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_swap ), View.GONE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_drop ), View.GONE );
                _arithmeticKeypad.findViewById( R.id.feet ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.inches ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.ampersand ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.slash ).setVisibility( View.VISIBLE );
            } else if( keyboard == 500 ) {
                _arithmeticKeypad.findViewById( R.id.plus_minus ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.percent ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.left_paren ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.right_paren ).setVisibility( View.GONE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_swap ), View.GONE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_drop ), View.GONE );
                _arithmeticKeypad.findViewById( R.id.feet ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.inches ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.ampersand ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.slash ).setVisibility( View.VISIBLE );
            } else {
                _arithmeticKeypad.findViewById( R.id.plus_minus ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.percent ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.feet ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.inches ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.ampersand ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.slash ).setVisibility( View.GONE );
                if( rpnMode ) {
                    setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_swap ), View.VISIBLE );
                    setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_drop ), View.VISIBLE );
                    _arithmeticKeypad.findViewById( R.id.left_paren ).setVisibility( View.GONE );
                    _arithmeticKeypad.findViewById( R.id.right_paren ).setVisibility( View.GONE );
                } else {
                    setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_swap ), View.GONE );
                    setViewVisibility( _arithmeticKeypad.findViewById( R.id.rpn_drop ), View.GONE );
                    _arithmeticKeypad.findViewById( R.id.left_paren ).setVisibility( View.VISIBLE );
                    _arithmeticKeypad.findViewById( R.id.right_paren ).setVisibility( View.VISIBLE );
                }
            }

            // Applied after the type branch for every keyboard type, so equals versus enter
            // depends on rpnMode alone.
            if( rpnMode ) {
                _arithmeticKeypad.findViewById( R.id.equals ).setVisibility( View.GONE );
                _arithmeticKeypad.findViewById( R.id.rpn_enter ).setVisibility( View.VISIBLE );
            } else {
                _arithmeticKeypad.findViewById( R.id.equals ).setVisibility( View.VISIBLE );
                _arithmeticKeypad.findViewById( R.id.rpn_enter ).setVisibility( View.GONE );
            }

            // Exactly one decimal key stays visible, chosen by separator style.
            if( americanSeparators ) {
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.decimal ), View.VISIBLE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.eurodecimal ), View.GONE );
            } else {
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.decimal ), View.GONE );
                setViewVisibility( _arithmeticKeypad.findViewById( R.id.eurodecimal ), View.VISIBLE );
            }
        }
    }

    private void updateAlgebraicKeypadKeys( int keyboard, boolean rpnMode )
    {
        if( _algebraicKeypad != null ) {
            // Only type 500 is special here: it trades power, root, logarithm, antilogarithm,
            // semi_colon and blank2 for the square and cubic inch and foot keys plus feet and
            // inches.
            if( keyboard == 500 ) {
                _algebraicKeypad.findViewById( R.id.power ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.root ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.logarithm ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.antilogarithm ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.semi_colon ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.blank2 ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.square_inches ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.cubic_inches ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.square_feet ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.cubic_feet ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.feet ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.inches ).setVisibility( View.VISIBLE );
            } else {
                _algebraicKeypad.findViewById( R.id.power ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.root ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.logarithm ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.antilogarithm ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.semi_colon ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.blank2 ).setVisibility( View.VISIBLE );
                _algebraicKeypad.findViewById( R.id.square_inches ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.cubic_inches ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.square_feet ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.cubic_feet ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.feet ).setVisibility( View.GONE );
                _algebraicKeypad.findViewById( R.id.inches ).setVisibility( View.GONE );
            }
            // Unlike the arithmetic keypad, rpnMode here chooses parentheses or swap/drop for
            // every keyboard type, including 500, and all four keys may be absent.
            if( rpnMode ) {
                setViewVisibility( _algebraicKeypad.findViewById( R.id.left_paren ), View.GONE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.right_paren ), View.GONE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.rpn_swap ), View.VISIBLE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.rpn_drop ), View.VISIBLE );
            } else {
                setViewVisibility( _algebraicKeypad.findViewById( R.id.left_paren ), View.VISIBLE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.right_paren ), View.VISIBLE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.rpn_swap ), View.GONE );
                setViewVisibility( _algebraicKeypad.findViewById( R.id.rpn_drop ), View.GONE );
            }
        }
    }

    private void setViewVisibility( View v, int visibility )
    {
        // A null view, meaning a key this layout lacks, is skipped without error.
        if( v != null ) {
            v.setVisibility( visibility );
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.multiple_keypads;
    }

    @Override
    public void setController( CalculatorController controller )
    {
        super.setController( controller );
        // The same controller is forwarded to each child keypad that the layout contains; missing
        // children are skipped.
        if( _arithmeticKeypad != null ) {
            _arithmeticKeypad.setController( controller );
        }
        if( _algebraicKeypad != null ) {
            _algebraicKeypad.setController( controller );
        }
        if( _keypadStack != null ) {
            _keypadStack.setController( controller );
        }
        if( _historyKeypad != null ) {
            _historyKeypad.setController( controller );
        }
    }

    /**
     * keypad is final so the anonymous listener can capture it; a missing button simply leaves its
     * keypad without a switcher.
     */
    private void setUpKeypadSwitcher( RadioButton button, final BaseKeypadControl keypad )
    {
        if( button != null ) {
            button.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    switchToKeypad( keypad );
                }
            } );
        }
    }

    public void switchToKeypad( int id )
    {
        // Ids that resolve to nothing under this control are ignored; an id that resolves must
        // name a BaseKeypadControl for the cast to hold.
        BaseKeypadControl ctrl = (BaseKeypadControl) findViewById( id );
        if( ctrl != null ) {
            switchToKeypad( ctrl );
        }
    }

    private void switchToKeypad( BaseKeypadControl keypad )
    {
        // Hiding first and then showing leaves only the chosen keypad visible; INVISIBLE keeps the
        // hidden keypads' space in the layout, unlike GONE.
        hideKeypads();
        keypad.setVisibility( View.VISIBLE );
        // Any orientation other than portrait, including an undefined one, is stored as not
        // portrait.
        boolean portrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        _calculatorController.getModel().setSelectedMultiKeypad( portrait, keypad.getId() );
        // Keeps the radio group in step when the switch came from switchToKeypad(int) instead of a
        // button click.
        updateSelectedButton( keypad.getId() );
    }

    private void updateSelectedButton( int keypadId )
    {
        // Clearing first means an id matching none of the cases leaves no button checked.
        _radioButtons.clearCheck();
        switch( keypadId ) {
            case R.id.arithmetic_keypad:
                _arithmeticButton.setChecked( true );
                break;
            case R.id.algebraic_keypad:
                _algebraicButton.setChecked( true );
                break;
            case R.id.multi_keypad_stack:
                _keypadStackButton.setChecked( true );
                break;
            case R.id.history_keypad:
                _historyButton.setChecked( true );
                break;
        }
    }

    private void hideKeypads()
    {
        if( _arithmeticKeypad != null ) {
            _arithmeticKeypad.setVisibility( View.INVISIBLE );
        }
        if( _algebraicKeypad != null ) {
            _algebraicKeypad.setVisibility( View.INVISIBLE );
        }
        if( _keypadStack != null ) {
            _keypadStack.setVisibility( View.INVISIBLE );
        }
        if( _historyKeypad != null ) {
            _historyKeypad.setVisibility( View.INVISIBLE );
        }
    }

    public View getEqualsButton()
    {
        // The arithmetic keypad is cast to NumericKeypadControl; null is returned when that keypad
        // is absent.
        return _arithmeticKeypad != null
               ? ( (NumericKeypadControl) _arithmeticKeypad ).getEqualsButton()
               : null;
    }

    public View getRPNEnterButton()
    {
        // Same rule as getEqualsButton, for the RPN enter key.
        return _arithmeticKeypad != null
               ? ( (NumericKeypadControl) _arithmeticKeypad ).getRPNEnterButton()
               : null;
    }

    public View[] getRPNSwapButtons()
    {
        // Combines the arithmetic keypad's swap buttons with the algebraic keypad's single swap
        // button, skipping a null one. If the arithmetic keypad returns two and the algebraic
        // keypad one, the array has three; with neither keypad it is empty.
        List<View> buttons = new ArrayList<View>();
        if( _arithmeticKeypad != null ) {
            View[] buts = ( (NumericKeypadControl) _arithmeticKeypad ).getRPNSwapButtons();
            for( View b : buts ) {
                buttons.add( b );
            }
        }
        if( _algebraicKeypad != null ) {
            View b = ( (AlgebraicKeypadControl) _algebraicKeypad ).getRPNSwapButton();
            if( b != null ) {
                buttons.add( b );
            }
        }
        return buttons.toArray( new View[ buttons.size() ] );
    }

    public View[] getRPNDropButtons()
    {
        // Gathers drop buttons the same way as getRPNSwapButtons, with the same empty result when
        // neither keypad exists.
        List<View> buttons = new ArrayList<View>();
        if( _arithmeticKeypad != null ) {
            View[] buts = ( (NumericKeypadControl) _arithmeticKeypad ).getRPNDropButtons();
            for( View b : buts ) {
                buttons.add( b );
            }
        }
        if( _algebraicKeypad != null ) {
            View b = ( (AlgebraicKeypadControl) _algebraicKeypad ).getRPNDropButton();
            if( b != null ) {
                buttons.add( b );
            }
        }
        return buttons.toArray( new View[ buttons.size() ] );
    }

    /**
     * Show the history view.
     */
    public void selectHistoryTab()
    {
        // Clicks the toggle so its own listener does the switching; the toggle must be found under
        // this control whenever the history keypad exists.
        if( _historyKeypad != null ) {
            RadioButton btn = (RadioButton) findViewById( R.id.history_toggle );
            btn.performClick();
        }
    }

    /**
     * Show the memory view.
     */
    public void selectMemoryTab()
    {
        // Guarded by the history keypad like selectHistoryTab, and clicks the memory toggle the
        // same way.
        if( _historyKeypad != null ) {
            RadioButton btn = (RadioButton) findViewById( R.id.memory_toggle );
            btn.performClick();
        }
    }
}
