/*
 * Shared fixture for the engine tests. calc compiles an expression and binds last only when the
 * compiled expression names it. It then evaluates the expression and remembers the printed result,
 * while show reprints a stored value with display options. Settings are set before each
 * calculation and restored in finally, so one test's angle or multiplication mode never carries
 * into the next.
 */
package com.aldabex.powerone.engine;

/** Drives the native engine the way CalculatorModel and the dialogs do. */
abstract class EngineTestBase {
	static final int SYNTAX = 1, PAREN = 2, DIV0 = 3, DOMAIN = 4, UNKNOWN = 5, ARGS = 6, UNITS = 7,
			TYPE = 8, OVERFLOW = 9, NOT_AVAILABLE = 10;

	final Engine engine = Engine.getInstance();
	/**
	 * Printed result of the latest successful calc on this instance, so tests can chain results
	 * through the last variable.
	 */
	String last = "0";

	/** Standard-mode "=": the printed result, or "E<code>@<position>". */
	String calc(String expr, boolean degrees, boolean implicit) {
		engine.SetSettings(degrees, true, implicit);
		try {
			JNIPointer compiled = new JNIPointer(), vars = new JNIPointer(), pos = new JNIPointer();
			int err = engine.ExprCompile(expr, compiled, vars, pos);
			if (err == 0) {
				long var = engine.ExprFindVar(vars.getPointer(), "last");
				if (var != 0) engine.SetVariableValue(var, last);
				Value v = new Value();
				err = engine.ExprValue(compiled.getPointer(), vars.getPointer(), v, pos);
				if (err == 0) return last = v.getPrintedResult();
			}
			return "E" + err + "@" + pos.getPointer();
		} finally {
			engine.RestoreSettings();
		}
	}

	String calc(String expr) {
		return calc(expr, true, true);
	}

	String err(int code, int pos) {
		return "E" + code + "@" + pos;
	}

	/** Display text: style, decimal/fraction/feet-inch precision, length and area modes; others default. */
	String show(String value, int style, int dec, int frac, int feetInch, int length, int area) {
		return engine.ReprintValue(value, style, -1, dec, frac, feetInch, 0, 3, 1, length, area, 3, false, true);
	}

	String show(String value) {
		return show(value, 100, 1, 1, 1, 2, 3);
	}
}
