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
	public native String Compute(String expr, int prec, int flags);

	public native int ExecuteRPN(
		String rpn,
		String inputUnits,
		StringBuilder parsedInput,
		StringBuilder category,
		boolean degreeMode,
		int bitSize,
		int cvtFlags,
		int precision,
		int padding,
		int roundAt,
		int padWidth,
		int addCommas,
		int truncateError,
		int error_precision,
		int leading,
		int decimal,
		int trailing,
		int format);

	/**
	 * Parses an expression
	 *
	 * @param exprString The expression to parse
	 * @param exprPtr The parsed expression
	 * @param posPtr The position of the error in the expression
	 * @param errPtr The type of expression error
	 * @return The error code if there was an error, 0 on success
	 */
	public native int ExprCompile(String exprString, JNIPointer exprPtr, JNIPointer posPtr, JNIPointer errPtr);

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
	public native long ExprFindVar(long var, String name);

	/** Computes an expressions value.
	 *
	 * @param expr the expression to compute
	 * @param valuePtr where to store the result
	 * @return The error position
	 */
	public native int ExprValue(long expr, long exprErr, Value valuePtr, JNIPointer varPtr);

	/**
	 * Formats a value.
	 *
	 * @param inputUnits the value to format
	 * @param radix Formatting radix to use
	 * @param formatFlags Floating point formatting flags
	 * @return the formatted value
	 */
	public native String Format(String inputUnits, int radix, int formatFlags);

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
	 * @param cnt The column setting
	 * @return The parsed table, or an error
	 */
	public native String ParseUserTable(String expr, int cnt);

	/** Reprints a value for display.
	 *
	 * @param expr The value
	 * @return The reprinted value
	 */
	public native String ReprintValue(String expr, int ncolumn, int prec, int precision, int bRadians, int val, int colstart, int colend, int round, int addCommas, int bRepeats, int pad_width, boolean bUSMode,boolean truncateError);

	/** Restores the engine's original settings */
	public native void RestoreSettings();
	public native void SetSettings(boolean isUseOverflow, boolean isExprStatus, boolean shouldImplicitMultiply);

	/** Set a variable's value.
	 *
	 * @param ptr The address of the variables value
	 * @param name The name of the variable
	 */
	public native void SetVariableValue(long ptr, String name);

	public native String Solve(String expression, int maxIterations, int flags, boolean fullSolve);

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
	public boolean isError(String a, String match)
	{
		return match.length() != 0 && a.indexOf(match) >= 0;
	}

}
