package com.aldabex.powerone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.aldabex.powerone.R;

/**
 * This dialog allows the user to enter a string value.
 */
public class StringInputDialog extends Dialog
{
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. A key changed in one
	 * place but not the other loses that value on restore.
	 */
	private static final String STATE_ROW_VARIABLE = "row-variable";
	private static final String STATE_INITIAL_VALUE = "initial-value";

	private EditText _expressionControl;

    private String _rowVariable;
    private String _initialValue;


    /**
	 * Creates the dialog.
	 *
	 * @param context The current context
	 */
	public StringInputDialog(Context context)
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

        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getString returns null for a missing key, so a state saved without these keys
        // restores both fields as null.
        _rowVariable = savedInstanceState.getString(STATE_ROW_VARIABLE);
        _initialValue = savedInstanceState.getString(STATE_INITIAL_VALUE);
    }


    /**
     * This is called when the dialog is created.
     *
     * @param savedInstanceState the saved state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the control containing the formula
        _expressionControl = (EditText) findViewById(R.id.expression);

        setCancelable(true);

        View clearButton = this.findViewById(R.id.x_button);
        // The x button empties the text box but leaves the dialog open.
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clear();
            }
        });

        // disable the context menu
        _expressionControl.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            // Emptying the menu while it is being built leaves nothing to show, so no long-press
            // menu appears on the text box.
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.clear();
                menu.clearHeader();
            }
        });
    }

    private void clear()
    {
        _expressionControl.setText("");
    }


    /** Initializes the dialog.
	 *
	 * @param rowVariable The row variable being edited
	 * @param initialValue The starting value
	 */
    public void initialize(String rowVariable, String initialValue)
    {
        // Call only after onCreate, because _expressionControl is assigned there. initialValue
        // must not be null, because its length is read below.
        _rowVariable = rowVariable;
        _initialValue = initialValue;

        _expressionControl.setText(_initialValue);
        // The caret goes to the end of the text, e.g. "abc" puts it at 3.
        _expressionControl.setSelection(_initialValue.length());
    }


    /**
	 * Returns the text entered by the user.
	 */
    public String getUserInput()
    {
        // Returns whatever is in the box now, not the saved _initialValue.
        return _expressionControl.getText().toString();
    }
}
