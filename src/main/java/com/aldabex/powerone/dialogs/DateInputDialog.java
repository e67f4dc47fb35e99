/*
 * Lets the user pick a date for a row variable. initialize stores the variable name, the current
 * text and the DateFormat that text is written in, then parses the text to preset the DatePicker;
 * getUserInput reads the picker back as month/day/year text. initialize looks the picker up by id,
 * so it has to run once the dialog's views exist.
 */
package com.aldabex.powerone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.DatePicker;

import com.aldabex.powerone.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateInputDialog extends Dialog
{
///////////////////////////////////////////////////////////////////////////////
// DateInputDialog
	
///////////////////////////////////////////////////////////////////////////////
// Constants

	private static final String TAG = "DateInputDialog";
        
///////////////////////////////////////////////////////////////////////////////
// Fields

	private String _rowVariable;
	private String _currentValue;
	private DateFormat _format;
	
///////////////////////////////////////////////////////////////////////////////
// Constructor

	public DateInputDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
///////////////////////////////////////////////////////////////////////////////
// Public Methods

	public void initialize(String rowVariable, String val, DateFormat format)
	{
		_rowVariable = rowVariable;
		_currentValue = val;
		_format = format;

		// Presets the picker from the incoming text; if the text is null, empty or cannot be
		// parsed, the picker keeps the date it already shows.
		DatePicker dp = (DatePicker) findViewById(R.id.date_picker);
		setDate(dp, _currentValue);
	}

	public String getRowVariable() { return _rowVariable; }
	
///////////////////////////////////////////////////////////////////////////////
// Protected Methods

 	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// Lets the back key close the dialog without a result.
    	setCancelable(true);
    }

 	public String getUserInput()
 	{
        DatePicker dp = (DatePicker) findViewById(R.id.date_picker); 		
        // The picker's month is 0-based, hence the +1. Output is month/day/year, and the year
        // prints in full because %02d only pads. The digits are ASCII in every language.
        _currentValue = String.format(Locale.US, "%02d/%02d/%02d", dp.getMonth()+1, dp.getDayOfMonth(), dp.getYear());
 		return _currentValue;
 	}

///////////////////////////////////////////////////////////////////////////////
// Private Methods

	private void setDate(DatePicker dp, String curValue)
	{
		if(curValue != null && curValue.length() >= 1)
		{
			try
			{
		        // _format is assigned by initialize just before setDate runs, so the text is
		        // parsed with the caller's format.
		        Date d = _format.parse(curValue);
		        Calendar c  = new GregorianCalendar();
		        c.setTime(d);
		        // Calendar.MONTH is 0-based, as DatePicker.updateDate expects, so no +1 is needed
		        // here; a parsed March passes 2.
		        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
			catch(ParseException pex)
			{
				// A parse failure is only logged, and the dialog stays usable with the picker's
				// previous date.
				Log.e(TAG, "Couldn't parse date: " + curValue, pex);
			}
		}
	}
}
