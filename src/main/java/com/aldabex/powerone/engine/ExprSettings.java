package com.aldabex.powerone.engine;

/** Holds the expression engine settings.
 */
public class ExprSettings implements Cloneable
{
	/**
	 * A plain holder of engine settings. Every field is primitive, so a clone shares no state with
	 * the original.
	 */
	private char formatDecimal;
	private char formatSeparator;
	private char defaultRadix;

	/**
	 * Booleans start false until a setter is called.
	 */
	private boolean relaxedTypes;
	private boolean degrees;
	private boolean correctAddSub;
	private boolean unaryFirst;
	private boolean supportSync;
	private boolean exprStatus;
	private boolean useUnits;
	private boolean implicitMultiply;

	/**
	 * Returns the decimal point for floating point values
	 *
	 * @return the decimal point character
	 */
	public char getFormatDecimal()
	{
		return formatDecimal;
	}

	/**
	 * Sets the decimal point for floating point values
	 *
	 * @param decimal the decimal point character
	 */
	public void setFormatDecimal(char decimal)
	{
		// Stored as given. Nothing here checks it against formatSeparator.
		formatDecimal = decimal;
	}

	/**
	 * Returns the separator character
	 *
	 * @return the separator character
	 */
	public char getFormatSeparator()
	{
		return formatSeparator;
	}

	/**
	 * Sets the separator character
	 *
	 * @param separator the separator character
	 */
	public void setFormatSeparator(char separator)
	{
		// Stored as given. Nothing here checks it against formatDecimal.
		formatSeparator = separator;
	}

	/**
	 * Returns the default radix
	 *
	 * @return the default radix
	 */
	public char getDefaultRadix()
	{
		return defaultRadix;
	}

	/**
	 * Sets the default radix
	 *
	 * @param radix the default radix
	 */
	public void setDefaultRadix(char radix)
	{
		// The radix is held as a char, not an int.
		defaultRadix = radix;
	}

	/**
	 * Returns whether relaxed data types should be used
	 *
	 * @return true for relaxed data types
	 */
	public boolean getRelaxedTypes()
	{
		return relaxedTypes;
	}

	/**
	 * Sets whether relaxed data types should be used
	 *
	 * @param value true for relaxed data types
	 */
	public void setRelaxedTypes(boolean value)
	{
		relaxedTypes = value;
	}

	/**
	 * Returns whether degrees should be used for angles
	 *
	 * @return true for degrees
	 */
	public boolean getDegrees()
	{
		return degrees;
	}

	/**
	 * Sets whether degrees should be used for angles
	 *
	 * @param value true for degrees
	 */
	public void setDegrees(boolean value)
	{
		degrees = value;
	}

	/**
	 * Returns the correct add/subtract setting
	 *
	 * @return the correct add/subtract setting
	 */
	public boolean getCorrectAddSub()
	{
		return correctAddSub;
	}

	/**
	 * Sets the correct add/subtract setting
	 *
	 * @param value the correct add/subtract setting
	 */
	public void setCorrectAddSub(boolean value)
	{
		correctAddSub = value;
	}

	/**
	 * Returns whether unary operators are evaluated first
	 *
	 * @return true if unary operators are evaluated first
	 */
	public boolean getUnaryFirst()
	{
		return unaryFirst;
	}

	/**
	 * Sets whether unary operators are evaluated first
	 *
	 * @param value true if unary operators are evaluated first
	 */
	public void setUnaryFirst(boolean value)
	{
		unaryFirst = value;
	}

	/**
	 * Returns the sync support setting
	 *
	 * @return the sync support setting
	 */
	public boolean getSupportSync()
	{
		return supportSync;
	}

	/**
	 * Sets the sync support setting
	 *
	 * @param value the sync support setting
	 */
	public void setSupportSync(boolean value)
	{
		supportSync = value;
	}

	/**
	 * Returns the expression status setting
	 *
	 * @return the expression status setting
	 */
	public boolean getExprStatus()
	{
		return exprStatus;
	}

	/**
	 * Sets the expression status setting
	 *
	 * @param value the expression status setting
	 */
	public void setExprStatus(boolean value)
	{
		exprStatus = value;
	}

	/**
	 * Returns whether units should be used
	 *
	 * @return true if units should be used
	 */
	public boolean getUseUnits()
	{
		return useUnits;
	}

	/**
	 * Sets whether units should be used
	 *
	 * @param value true if units should be used
	 */
	public void setUseUnits(boolean value)
	{
		useUnits = value;
	}
	/**
	 * Returns whether or not implicit multiplication will be performed when parsing expressions.
	 *
	 * @return true if implicit multiplication is expected to be performed, false if not
	 */
	public boolean getImplicitMultiply()
	{
		return implicitMultiply;
	}

	/**
	 * Sets whether or not implicit multiplication will be performed when parsing expressions.
	 *
	 * @param value true to perform implicit multiplication, false to not
	 */
	public void setImplicitMultiply(boolean value)
	{
		implicitMultiply = value;
	}

	/**
	 * Creates a clone of the object
	 *
	 * @return a clone of the expression settings
	 */
	public ExprSettings makeClone()
	{
		// Returns a field-by-field copy. Because all fields are primitive, later changes to the
		// copy never reach the original.
		try
		{
			return (ExprSettings) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that do not implement Cloneable, and this
			// class does, so null is not expected here.
			return null;
		}
	}
}
