package com.aldabex.powerone.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controls.BaseKeypadControl;
import com.aldabex.powerone.controls.ICaretChangeListener;
import com.aldabex.powerone.controls.IHardwareKeyboardListener;
import com.aldabex.powerone.controls.MiniTableKeypadControl;
import com.aldabex.powerone.controls.NoIMEEditText;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.math.MathFunctions;
import com.aldabex.powerone.utils.DialogUtils;

/** This dialog allows the user to enter a table value.
 */
public class TableInputDialog extends BaseNumericInputDialog implements View.OnClickListener
{
	private static final String TAG = "TableInputDialog";

	/**
	 * Bundle keys for save and restore. The column count is saved too, because parsing, display
	 * mode and error text all depend on it.
	 */
	private static final String STATE_ROW_VARIABLE = "row-variable";
	private static final String STATE_INITIAL_VALUE = "initial-value";
	private static final String STATE_NUM_COLUMNS = "num-columns";

    /**
     * Character code of '\n'. It is routed through insertCharacter, which casts it to char.
     */
    private static final int LINE_FEED = 10;

	private NoIMEEditText _expressionControl;

    // keep track of the character entry as it changes
    private StringBuilder _currentValue = new StringBuilder();
    /**
     * Caret index into _currentValue, kept between 0 and its length.
     */
    private int _currentPosition = 0;
    private int _defaultPrecision;
    /**
     * Stays true until initialize sets it.
     */
    private boolean _isUSNumbers = true;

    private ICaretChangeListener _caretChangeListener;

    private String _rowVariable;
    private String _initialValue;
    private int _numColumns;

    /** Creates the dialog.
	 *
	 * @param context The current context
	 */
	public TableInputDialog(Context context)
	{
		super(context);

        // remove the annoying title bar from the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public String getRowVariable()
    {
        return _rowVariable;
    }


    /**
     * Save the current state of the dialog.
     *
     * @return the saved state
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();

        state.putString(STATE_ROW_VARIABLE, _rowVariable);
        state.putString(STATE_INITIAL_VALUE, _initialValue);
        state.putInt(STATE_NUM_COLUMNS, _numColumns);

        return state;
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        _rowVariable = savedInstanceState.getString(STATE_ROW_VARIABLE);
        _initialValue = savedInstanceState.getString(STATE_INITIAL_VALUE);
        _numColumns = savedInstanceState.getInt(STATE_NUM_COLUMNS);
    }


    /** This is called when the dialog is created.
	 *
	 * @param savedInstanceState the saved state, if any
	 */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The soft keyboard is kept hidden and the layout is not resized, because input comes from
        // the mini keypad and hardware keys.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // get the control containing the formula
        _expressionControl = (NoIMEEditText) findViewById(R.id.expression);

        BaseKeypadControl keypadControl = (BaseKeypadControl) findViewById(R.id.mini_keypad);
        addButtonListeners(keypadControl);

        setCancelable(true);

        View clearButton = this.findViewById(R.id.x_button);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clear();
            }
        });

        // Hardware keys insert at the caret the same way keypad buttons do. The meta state is
        // applied so shifted characters come through.
        _expressionControl.setHardwareKeyboardListener(new IHardwareKeyboardListener()
        {
            public void inputEvent(KeyEvent event)
            {
                // handle key
                int ch = event.getUnicodeChar(event.getMetaState());
                insertCharacter(ch);
            }
        });

        _expressionControl.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Tapping the field would otherwise be able to raise the soft keyboard, so any
                // that appears is hidden again.
                InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_expressionControl.getWindowToken(), 0);
            }
        });

       // disable the context menu
        _expressionControl.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.clear();
                menu.clearHeader();
            }
        });

        // Keeps _currentPosition in step when the user moves the caret, so the next insert or
        // delete happens there.
        _caretChangeListener = new ICaretChangeListener()
        {
            public void caretPositionChanged(int start)
            {
                _currentPosition = start;
            }
        };
        _expressionControl.setCaretChangeListener(_caretChangeListener);
	}

    private void clear()
    {
        _currentValue.setLength(0);
        _currentPosition = 0;
        updateExpression();
    }

    public void addButtonListeners(ViewGroup group)
    {
		// Walks nested groups recursively. Only ImageButtons that are not RadioButtons get a
		// listener.
		int viewCount = group.getChildCount();
		for (int i = 0; i < viewCount; i++)
		{
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				addButtonListeners((ViewGroup)v);
			}
			else if (v instanceof ImageButton && !(v instanceof RadioButton))
			{
				// attach the listener to known buttons, log the rest
				if (MathFunctions.containsFunction(v.getId()) ||
					v.getId() == R.id.math ||
					v.getId() == R.id.show)
				{
					v.setOnClickListener(this);
				}
				else
				{
					// Unknown buttons stay inert and are only logged by id.
					Log.e(TAG, "Missing action function for button '' [" + v.getId() + "]");
				}
			}
		}
    }

    /** Actions to perform on button entry.
	 *
	 * @param v The view for the button that was clicked
	 */
    public void onClick(View v)
    {
		// map each button to its input
        switch (v.getId())
        {
        // Buttons with no case here, such as math and show, get this listener but insert nothing.
        case R.id.digit_0: insertCharacter('0'); break;
        case R.id.digit_1: insertCharacter('1'); break;
        case R.id.digit_2: insertCharacter('2'); break;
        case R.id.digit_3: insertCharacter('3'); break;
        case R.id.digit_4: insertCharacter('4'); break;
        case R.id.digit_5: insertCharacter('5'); break;
        case R.id.digit_6: insertCharacter('6'); break;
        case R.id.digit_7: insertCharacter('7'); break;
        case R.id.digit_8: insertCharacter('8'); break;
        case R.id.digit_9: insertCharacter('9'); break;

        case R.id.decimal: insertCharacter('.'); break;
        case R.id.eurodecimal: insertCharacter(','); break;
        // Inserts a '-' at the caret rather than toggling the sign of a number.
        case R.id.plus_minus: insertCharacter('-'); break;

        case R.id.semi_colon: insertCharacter(';'); break;
        case R.id.backspace: deleteCharacter(); break;
        case R.id.enter: insertLineFeed(); break;
        }
    }

	// delete the character before the caret
	private void deleteCharacter()
	{
        // With the caret at 0 the first character is removed instead, e.g. "12" becomes "2" and
        // the caret stays at 0.
        if (_currentPosition == 0)
        {
            if (_currentValue.length() > 0)
            {
                // at the start, remove the first character
                _currentValue.replace(0, 1, "");
                updateExpression();
            }
        }
        else
        {
            // remove the character to the left of the current position
            _currentValue.replace(_currentPosition - 1, _currentPosition, "");
            // The caret moves left with the deleted character, e.g. "123" with the caret at 2
            // becomes "13" with the caret at 1.
            --_currentPosition;
            updateExpression();
        }
	}

    // add a new line to the expression
    private void insertLineFeed()
    {
        // An empty buffer never gets a line break.
        if (_currentValue.length() == 0) return;

        // don't allow multiple line breaks or an empty first line
        if (_currentPosition == 0 || _currentValue.charAt(_currentPosition - 1) == '\n') return;

        insertCharacter(LINE_FEED);
    }

    // add a character to the expression
    private void insertCharacter(int ch)
    {
        // insert the new character and update the current position
        _currentValue.insert(_currentPosition, (char) ch);
        // The caret ends up just after the inserted character.
        ++_currentPosition;

        updateExpression();
    }

    /** Initializes the dialog.
	 *
	 * @param rowVariable The row variable being edited
	 * @param initialValue The starting value
	 * @param decimalPlaces The default precision
	 * @param isUSNumbers Whether US number formatting is used
	 */
    public void initialize(String rowVariable, String initialValue, int decimalPlaces, boolean isUSNumbers)
    {
        _rowVariable = rowVariable;
        // The stored copy has spaces turned into line breaks, e.g. "1 2" becomes "1\n2". The
        // display buffer below is built from the unchanged initialValue.
        _initialValue = initialValue.replace(" ", "\n");
        _defaultPrecision = decimalPlaces;
        _isUSNumbers = isUSNumbers;

        // Needs onCreate to have run, and the keypad must be a MiniTableKeypadControl or the cast
        // throws.
        MiniTableKeypadControl miniKeypad = (MiniTableKeypadControl) findViewById(R.id.mini_keypad);
        miniKeypad.setToUSNumbers(_isUSNumbers);

        // Reset the buffer and put the caret at its end.
        _currentValue.setLength(0);
        _currentValue.append(updateValueForDisplay(initialValue));
        _currentPosition = _currentValue.length();
        updateExpression();
    }

    /**
     * Set this before initialize, because updateValueForDisplay reads _numColumns to choose
     * compatible mode.
     */
    public void setNumColumns(int nCol)
    {
        _numColumns = nCol;
    }

    /** Parses the current display buffer as a table.
	 */
    public String getUserInput()
    {
		// As in computeValue, the text is swapped back to US form before ParseUserTable, and the
		// parsed value is kept in engine form.
		String val = _expressionControl.getText().toString();

        // parse as a table
        val = Engine.getInstance().ParseUserTable(_isUSNumbers ? val : swapCommaDecimal(val), _numColumns);

        return val;
    }

    // format a value for the display
    private String updateValueForDisplay(String val)
    {
        // switch to compatible mode for 1 or 2 parameter rows
        boolean compatibleMode = (_numColumns == 1 || _numColumns == 2);

        String reprinted = Engine.getInstance().ReprintValue(val, 100, _defaultPrecision, -1, -1, -1, -1, -1, -1, -1, -1, -1, compatibleMode, false);

		// For non-US formatting, swap so the user sees comma decimals.
		if (!_isUSNumbers)
    	{
    		reprinted = swapCommaDecimal(reprinted);
    	}

        return reprinted;
    }

    /** Computes the value of the current expression.
	 *
	 * @return <code>true</code> if the value was successfully computed, otherwise <code>false</code>
	 */
    public boolean computeValue()
    {
		Engine engine = Engine.getInstance();

        // parse the updated value
		String val = _expressionControl.getText().toString();

        // if not using US formatting, fix decimal and comma
    	if (!_isUSNumbers)
    	{
    		// Swap back before parsing so ParseUserTable gets the US form.
    		val = swapCommaDecimal(val);
    	}

        // parse as a table
        val = engine.ParseUserTable(val, _numColumns);

        Log.d(TAG, "TABLE PARSE: '" + val + "'");

        // check for errors
    	if (engine.isError(val))
    	{
    		// The message is the general table error followed by a detail chosen from the column
    		// count.
    		Resources res = getContext().getResources();
			StringBuilder errorMessage = new StringBuilder(res.getString(R.string.table_format_error)).append(" ");

            errorMessage.append(getErrorMessage(res));

			displayError(errorMessage.toString());
			return false;
    	}
		
        return true;
    }

    // get the error message for the current column setting
    private String getErrorMessage(Resources r)
    {
        // 1 or 2 columns put the count into the message. 3 and 4 select fixed messages. Any other
        // value, including 0, selects the equal-columns message.
        if (_numColumns == 1 || _numColumns == 2)
        {
            return String.format(r.getString(R.string.table_format_error_xcol), _numColumns);
        }
        else if (_numColumns == 3)
        {
            return r.getString(R.string.table_format_error_1col);
        }
        else if (_numColumns == 4)
        {
            return r.getString(R.string.table_format_error_2col);
        }
        else
        {
            return r.getString(R.string.table_format_error_equalcol);
        }
    }

    // build the display buffer
    private void updateExpression()
    {
        // disable the caret listener while we update the value
        _expressionControl.setCaretChangeListener(null);

        // fix the commas and move the caret by any change in length
        int oldLen = _currentValue.length();
        // fixCommas may change the buffer length. The caret is shifted by the difference, e.g. 4
        // chars becoming 5 moves it right by 1.
        fixCommas(_currentValue, _currentValue.toString(), _isUSNumbers);
        int newLen = _currentValue.length();
        _currentPosition += (newLen - oldLen);

        // update the text box and place the cursor at the last typed position
        _expressionControl.setText(_currentValue.toString());
        // With the listener detached, the caret callbacks from setText and setSelection cannot
        // overwrite _currentPosition.
        _expressionControl.setSelection(_currentPosition);

        // Reattach only after text and selection are settled, so user caret moves are tracked
        // again.
        _expressionControl.setCaretChangeListener(_caretChangeListener);
    }

    /** Shows an error message.
	 */
    protected void displayError(String error)
    {
		// display the error
		DialogUtils.showError(getContext(), error);
    }
}
