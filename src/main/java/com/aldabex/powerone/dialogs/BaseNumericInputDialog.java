package com.aldabex.powerone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class BaseNumericInputDialog extends Dialog
{
///////////////////////////////////////////////////////////////////////////////
// BaseNumericInputDialog

/**
 * Base dialog for numeric input. Provides helpers for digit grouping and for
 * swapping the decimal and group separator characters.
 */
	
///////////////////////////////////////////////////////////////////////////////
// Constructor

	public BaseNumericInputDialog(Context context) {
		super(context);
	}

	public BaseNumericInputDialog(Context context, int theme) {
		super(context, theme);
	}

	public BaseNumericInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
///////////////////////////////////////////////////////////////////////////////
// Public Methods

/*
 * Removes the existing group separators (outside of quoted text) and inserts
 * a separator between every group of 3 digits on the left side of the decimal.
 * With US numbers ',' is the separator and '.' the decimal, otherwise the
 * other way around. Hex numbers are left ungrouped.
 */
	protected void fixCommas(StringBuilder result, String numStr, boolean isUsNumbers)
	{
		// short-cut if length is 0 (on empty string, the charAt will blow up)
		if(numStr.length() == 0)
			return;

		// Work on a copy because result may hold the same text as numStr and is only overwritten
		// at the end.
		StringBuilder commaStr = new StringBuilder(numStr);
		String nsSeparator = isUsNumbers ? "," : ".";
		char cSeparator = isUsNumbers ? ',' : '.';
		char cDecimal = isUsNumbers ? '.' : ',';
		char c;
		// Toggled by every '"', so separators between a pair of quotes are kept.
		boolean skipping = false;
		int i = 0;
		do
		{	// first pass removes the existing separators outside of quotes
			c = commaStr.charAt(i);
			if(c == '"')
			{
				if(!skipping)
					skipping = true;
				else
					skipping = false;
			}
			else if(!skipping && c == cSeparator)
			{
				commaStr.deleteCharAt(i);
				// Step back so that the character shifted into position i is examined after the
				// increment.
				i--;
			}
			i++;
		} while(i < commaStr.length());

		// Empty here when the input held nothing but separators.
		if(commaStr.length() > 0)
		{	// ignore empty string
			i = 0;
			while(true)
			{
				c = commaStr.charAt(i);
				// Operators and other non-numeric characters end one number and are passed over.
				if((c < '0' || c > '9') && c != cDecimal && c != 'E')
				{	// skip any non-numeric
					i++;
					if(i < commaStr.length())
						continue;
				}
				if(i < commaStr.length() && c >= '0' && c <= '9')
				{	// we are on a digit, we need to fix the completed digit chunk
					int firstDigit = i;
					boolean isHex = false;
					while(true)
					{	// first determine if hex
						c = commaStr.charAt(i);
						if((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
							isHex = true;
						if((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
						{
							i++;
							if(i < commaStr.length())
								continue;
						}
						// Chunks containing any a-f or A-F letter, and chunks followed by '_', are
						// left ungrouped.
						if(isHex || c == '_')
							break;
						// if not hex, now start at the last digit and count backwards 3 places
						// inserting a separator every 3 digits
						int j;
						// Worked from the right, e.g. "1234567": insert at 4 gives "1234,567",
						// then at 1 gives "1,234,567". Each insert moves i one place so it stays
						// past the chunk.
						for(j = i; j - firstDigit > 3; j -= 3)
						{	// only insert if > 3 digits
							commaStr.insert(j - 3, nsSeparator);
							i++;
						}
						break;
					} // end forever which processes hex numbers
				}
				// Digits after the decimal or 'E' (with an optional '-') are skipped, so fractions
				// and exponents are never grouped.
				if(c == cDecimal || c == 'E' ||
					(c == '-' && i > 0 && commaStr.charAt(i - 1) == 'E'))
				{	// implies we are after the floating point decimal
					i++;
					if(i < commaStr.length() && commaStr.charAt(i) == '-')
						i++;
					if(i < commaStr.length())
					{
						do
						{
							c = commaStr.charAt(i);
							if(c < '0' || c > '9')
								break;
							i++;
						} while(i < commaStr.length());
					}
				}
				if(i >= commaStr.length())
					break;
			}	// end while(true) which handles the insertion of the separator chars
		}
		result.replace(0, result.length(), commaStr.toString());
	}

	/**
	 * Single pass with each character swapped once, so "1,234.5" becomes "1.234,5" and swapping
	 * twice gives back the input.
	 */
	protected String swapCommaDecimal(String val)
	{
		// swap all '.' for ',' and all ',' for '.'
		StringBuilder sb = new StringBuilder(val);
		for(int i = 0; i < sb.length(); i++)
		{
			if(sb.charAt(i) == '.')
				sb.replace(i, i+1, ",");
			else if(sb.charAt(i) == ',')
				sb.replace(i, i+1, ".");
		}
		return sb.toString();
	}
}
