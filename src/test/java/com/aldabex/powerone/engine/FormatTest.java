/*
 * Checks how values become display text: ReprintValue with its style, precision and mode
 * arguments, Format with a number mode and precision code, and Compute, which evaluates text and
 * prints the result in a given mode. calc's full result keeps every digit so that it reads back
 * unchanged, and only these display calls round it.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** ReprintValue, Format and Compute: display styles and precisions. */
public class FormatTest extends EngineTestBase {
	@Test
	public void fullResultReadsBackButDisplayRounds() {
		String full = calc("0.1+0.2");
		assertEquals("0.30000000000000004", full);
		assertEquals("0.3", show(full));
		assertEquals("1,234,567.891", show("1234567.891"));
		assertEquals("1.2E-7", show("0.00000012"));
	}

	@Test
	public void decimalPlacesAndGrouping() {
		assertEquals("1,234,567.89", show("1234567.891", 100, 4, 1, 1, 2, 3));
		assertEquals("0.00", show("-0.001", 100, 4, 1, 1, 2, 3));
		assertEquals("1234568", engine.ReprintValue("1234567.891", 100, -1, 2, 1, 1, 1, 3, 1, 2, 3, 3, false, true));
		assertEquals("1.00E20", show("1E20", 100, 4, 1, 1, 2, 3));
	}

	@Test
	public void scientificAndEngineeringStyles() {
		assertEquals("1.234567891E6", show("1234567.891", 600, 1, 1, 1, 2, 3));
		assertEquals("1.235E6", show("1234567.891", 600, 5, 1, 1, 2, 3));
		assertEquals("123E-6", show("0.000123", 700, 1, 1, 1, 2, 3));
		assertEquals("1.00E6", show("999999.9", 700, 4, 1, 1, 2, 3));
	}

	@Test
	public void fractionStyleAndPrecisions() {
		assertEquals("2&1⁄2", show("2.5", 200, 1, 1, 1, 2, 3));
		assertEquals("1⁄3", show("1/3", 200, 1, 1, 1, 2, 3));
		assertEquals("1.4142135623731", show("sqrt(2)", 200, 1, 1, 1, 2, 3));
		assertEquals("1&2⁄5", show("sqrt(2)", 200, 1, 2, 1, 2, 3));
		// Fraction precision codes limit the denominators: code 7 turns 1/3 into 3⁄8 and code 2
		// turns sqrt(2) into 1&2⁄5. At code 1, a value with no exact fraction stays in decimals.
		assertEquals("3⁄8", show("1/3", 200, 1, 7, 1, 2, 3));
		assertEquals("-3&1⁄4", show("-3.25", 200, 1, 1, 1, 2, 3));
	}

	@Test
	public void radixAndComplexDisplay() {
		assertEquals("256", calc("FF_h+1"));
		// A radix suffix covers the whole literal, so 1E5_h is hex 1E5 = 256 + 224 + 5 = 485
		// rather than an exponent, and adding 1 gives 486.
		assertEquals("486", calc("1E5_h+1"));
		assertEquals("FF_h", engine.ReprintValue("-1_h", 100, -1, 1, 1, 1, 0, 1, 1, 2, 3, 3, false, true));
		assertEquals("1010_b", calc("(5+5)_b"));
		assertEquals("(-7;24)", calc("(3;4)^2"));
		// The argument that show fixes at 1 picks the complex form here: 3 prints (3;4) in polar
		// form as 5.0 at 53.1, and 2 prints (2@30) in rectangular form.
		assertEquals("(5.0@53.1)", engine.ReprintValue("(3;4)", 100, -1, 3, 1, 1, 0, 3, 3, 2, 3, 3, false, true));
		assertEquals("(1.7;1.0)", engine.ReprintValue("(2@30)", 100, -1, 3, 1, 1, 0, 3, 2, 2, 3, 3, false, true));
	}

	@Test
	public void formatUsesNumberModeAndPrecisionCode() {
		assertEquals("1,234.57", engine.Format("1234.5678", 100, 4));
		assertEquals("1⁄2", engine.Format("0.5", 200, 1));
		assertEquals("3", engine.Format("2.7", 400, 4));
		// Empty input formats to empty text rather than an error, and text that is not a number
		// passes through ReprintValue unchanged.
		assertEquals("", engine.Format("", 100, 1));
		assertEquals("abc", engine.ReprintValue("abc", 100, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, false, true));
	}

	@Test
	public void computeGivesPlainDecimalsOrAnError() {
		assertEquals("1234.5", engine.Compute("1,234+0.5", 100, 0));
		assertEquals("0.5", engine.Compute("1⁄2", 100, 0));
		assertEquals("1⁄2", engine.Compute("1⁄4+1⁄4", 200, 0));
		assertEquals("(0;2)", engine.Compute("sqrt(-4)", 300, 0));
		assertEquals("0.5", engine.Compute("sin(30)", 100, 0));
		assertTrue(engine.isError(engine.Compute("1/0", 100, 0)));
	}
}
