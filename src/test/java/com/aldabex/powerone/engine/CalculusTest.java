/*
 * Checks the calculus functions, which take their expression as a quoted string plus a variable
 * name and bounds, and shows that an error inside that string is reported for the whole call.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Calculus keypad: an expression in one variable, given as text. */
public class CalculusTest extends EngineTestBase {
	@Test
	public void integralsAndDerivatives() {
		assertEquals("9", calc("fnInt(\"x^2\";x;0;3)"));
		calc("3");
		// calc on the line above stored 3 in last, so nDeriv of x^2 is taken at 3 and gives 6.
		assertEquals("6", calc("nDeriv(\"x^2\";x;last)"));
		assertEquals("12", calc("nDeriv2(\"x^3\";x;2)"));
		assertEquals("1", calc("fnInt(\"x*fnInt(\"\"t\"\";t;0;1)\";x;0;2)"));
	}

	@Test
	public void extremaAndSeries() {
		assertEquals("270", calc("fMin(\"sin(x)\";x;0;360)"));
		assertEquals("5", calc("fMax(\"x\";x;0;5)"));
		assertEquals("{1;4;9}", calc("seq(\"x^2\";x;1;3)"));
	}

	@Test
	public void errorsInsideTheTextAreTheCallsErrors() {
		assertEquals(err(TYPE, 0), calc("fnInt(3;x;0;3)"));
		assertEquals(err(SYNTAX, 0), calc("fnInt(\"x^\";x;0;3)"));
		assertEquals(err(DIV0, 2), calc("1+fnInt(\"1/x\";x;0;1)"));
		assertEquals(err(UNKNOWN, 0), calc("fnInt(\"y\";x;0;1)"));
	}
}
