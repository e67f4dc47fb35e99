/*
 * Checks the complex-number, polynomial, programmer and whole-number functions through calc.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Numbers and programmer keypads: complex parts, polynomial roots, bitwise operations. */
public class NumbersTest extends EngineTestBase {
	@Test
	public void complexPartsAndForms() {
		assertEquals("(0;3)", calc("rect((3@90))"));
		assertEquals("(3@90°)", calc("polar((0;3))"));
		assertEquals("90", calc("theta((0;3))"));
		assertEquals("(3;-4)", calc("conj((3;4))"));
		assertEquals("{(1;3);(2;4)}", calc("complex({1;2};{3;4})"));
	}

	@Test
	public void polynomialRoots() {
		// poly takes coefficients from the highest power down: x^3-6x^2+11x-6 has roots 1, 2 and
		// 3, and x^2+1 gives the complex pair.
		assertEquals("{1;2;3}", calc("poly(1;-6;11;-6)"));
		assertEquals("{(0;-1);(0;1)}", calc("poly(1;0;1)"));
		assertEquals(err(DOMAIN, 0), calc("poly(0;5)"));
	}

	@Test
	public void programmerKeys() {
		// Sets last to 256 so that last_h can show it in hex as 100_h.
		calc("256");
		assertEquals("100_h", calc("last_h"));
		assertEquals("F_h", calc("and(FF_h;0F_h)"));
		assertEquals("-6", calc("~5"));
		// Right shift rounds toward minus infinity: -7>>1 is -4.
		assertEquals("-4", calc("-7>>1"));
		assertEquals(err(OVERFLOW, 1), calc("1<<63"));
		assertEquals(err(DOMAIN, 3), calc("1.5<<1"));
		assertEquals("FA_h", calc("ones(5_h;8)"));
		assertEquals("251", calc("twos(5;8)"));
	}

	@Test
	public void wholeNumberOperators() {
		assertEquals("{2;2;2;3;3;5}", calc("factor(360)"));
		assertEquals(err(DOMAIN, 0), calc("factor(1)"));
		assertEquals("2&3⁄8", calc("fround(2.37;8)"));
	}
}
