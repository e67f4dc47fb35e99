package com.aldabex.powerone.engine;

/**
 * Singleton wrapper around the native "shim" library. All real work happens in the native methods.
 */
public class Engine
{
	/**
	 * Runs when the class is first loaded, before any native method can be called. If the library
	 * fails to load, an UnsatisfiedLinkError is thrown and every native call fails.
	 */
	static
	{
		System.loadLibrary("shim");
	}

	// engine instance
	private static Engine _instance = null;

	/**
	 * The engine is created lazily on first use, and Initialize runs once for the instance.
	 */
	public static Engine getInstance()
	{
		if (_instance == null)
		{
			_instance = new Engine();
			// Initialize runs before the instance is returned, so callers never get an engine that
			// has not been initialized.
			_instance.Initialize();
		}

		return _instance;
	}

	public native void Initialize();

	/** Computes the value of an expression.
	 *
	 * @param expr The expression
	 * @return The value
	 */
	public native String Compute(String expr, int style, int flags);

	public native int ExecuteRPN(
		String shownStack,
		String fullStack,
		StringBuilder fullResult,
		StringBuilder shownResult,
		boolean isMathOp,
		int engineCode,
		int operandCount,
		int style,
		int precision,
		int decimalPrecision,
		int fractionPrecision,
		int feetInchPrecision,
		int realMode,
		int integerMode,
		int complexMode,
		int lengthMode,
		int areaMode,
		int volumeMode);

	/**
	 * Parses an expression
	 *
	 * @param exprString The expression to parse
	 * @param exprPtr The parsed expression
	 * @param varsPtr The variables of the expression
	 * @param posPtr The position of the error in the expression
	 * @return The error code if there was an error, 0 on success
	 */
	public native int ExprCompile(String exprString, JNIPointer exprPtr, JNIPointer varsPtr, JNIPointer posPtr);

	/**
	 * Returns the text for an expression error code.
	 *
	 * @param code the expression error code
	 * @return The error text
	 */
	public native String ExprErrMsg(int code);

	/** Finds the address of a named variable.
	 *
	 * @param name the variable name to search for
	 * @return The variable address if found, otherwise 0
	 */
	public native long ExprFindVar(long vars, String name);

	/** Computes an expressions value.
	 *
	 * @param expr the expression to compute
	 * @param valuePtr where to store the result
	 * @param posPtr where to store the position of an error
	 * @return The error code if there was an error, 0 on success
	 */
	public native int ExprValue(long expr, long vars, Value valuePtr, JNIPointer posPtr);

	/**
	 * Formats a value.
	 *
	 * @param value the value to format
	 * @param style the number mode to format in
	 * @param precision the decimal setting
	 * @return the formatted value
	 */
	public native String Format(String value, int style, int precision);

	/**
	 * Returns the variables used in an expression.
	 *
	 * @param expr the expression to check for variables
	 * @return the list of variables in the expression
	 */
	public native String GetVars(String expr);

	/**
	 * Parses a user-entered table.
	 *
	 * @param expr The table text to parse
	 * @param numColumns The column setting
	 * @return The parsed table, or an error
	 */
	public native String ParseUserTable(String expr, int numColumns);

	/** Reprints a value for display.
	 *
	 * @param value The value
	 * @return The reprinted value
	 */
	public native String ReprintValue(String value, int style, int precision, int decimalPrecision, int fractionPrecision, int feetInchPrecision, int realMode, int integerMode, int complexMode, int lengthMode, int areaMode, int volumeMode, boolean narrow,boolean truncateError);

	/** Restores the engine's original settings */
	public native void RestoreSettings();
	public native void SetSettings(boolean isDegrees, boolean isExprStatus, boolean shouldImplicitMultiply);

	/** Set a variable's value.
	 *
	 * @param ptr The address of the variables value
	 * @param value The value of the variable
	 */
	public native void SetVariableValue(long ptr, String value);

	public native String Solve(String expression, int trigMode, int calMode, boolean useUnits);

	/** Compiles a math template.
	 *
	 * @param expr The expression representing the template
	 * @return the compiled template
	 */
	public native String compile_template(String expr);

	// note: we don't allow creation outside the class
	private Engine()
	{
	}

	/**
	 * A case-insensitive substring test, e.g. "Syntax ERROR" gives true and "1;2" gives false. A
	 * null res throws.
	 */
	public boolean isError(String res)
	{
		return res.toLowerCase().indexOf("error") >= 0;
	}

	/**
	 * An empty match is never an error. The test is case-sensitive, unlike the single-argument
	 * form.
	 */
	public boolean isError(String expression, String match)
	{
		return match.length() != 0 && expression.indexOf(match) >= 0;
	}

}
