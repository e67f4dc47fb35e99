/*
 * Checks fractions, feet-inch lengths, areas and volumes: how they are typed, which unit
 * combinations are allowed and how show prints them in each length and area mode. Results come out
 * in inches, square inches and cubic inches, and show converts them to the chosen mode.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Fractions, feet-inch lengths, areas and volumes: input, unit rules, display. */
public class MeasureTest extends EngineTestBase {
	@Test
	public void fractionAndUnitForms() {
		assertEquals("3&1⁄2", calc("3&1⁄2"));
		assertEquals("5⁄8", calc("5⁄8"));
		assertEquals("1⁄2", calc("1⁄3+1⁄6"));
		// 5 feet plus 3&1⁄2 inches is 60 + 3.5 = 63.5 inches.
		assertEquals("63.5\"", calc("5'3&1⁄2\""));
		assertEquals("24\"", calc("2'"));
		assertEquals("7\"", calc("7\""));
		// A bare number after feet is taken as inches, so 2'3 is 24 + 3 = 27".
		assertEquals("27\"", calc("2'3"));
		assertEquals("1728in²", calc("12ft²"));
		assertEquals("144in²", calc("144in²"));
		assertEquals("3456in³", calc("2ft³"));
		assertEquals("1in³", calc("in³"));
	}

	@Test
	public void quotesAreToldApartByContext() {
		assertEquals("5\"", calc("5\""));
		assertEquals("\"5\"\"\"", calc("\"5\"\"\""));
		assertEquals("'03/16/2024'", calc("'03/15/2024'+1"));
	}

	@Test
	public void unitsStayConsistent() {
		assertEquals("120ft²", show(calc("12'*10'")));
		assertEquals("4'", show(calc("12ft²/3'")));
		assertEquals("6'", show(calc("2'*3")));
		assertEquals("2'", show(calc("sqrt(4ft²)")));
		// A length divided by a length is a plain number: 24" / 6" = 4.
		assertEquals("4", calc("2'/6\""));
		assertEquals(err(UNITS, 2), calc("5'+12ft²"));
		// Adding a bare number or an area to a length is a UNITS error at the +.
		assertEquals(err(UNITS, 2), calc("5'+1"));
		assertEquals(err(UNITS, 0), calc("sqrt(2')"));
		assertEquals(err(UNITS, 0), calc("sin(2')"));
		assertEquals(err(UNITS, 2), calc("2'^0.5"));
	}

	@Test
	public void feetInchDisplayByModeAndPrecision() {
		String v = calc("5'3&1⁄2\"+7&1⁄4\"");
		assertEquals("5'10&3⁄4\"", show(v));
		assertEquals("5'11\"", show(v, 100, 1, 1, 6, 2, 3));
		assertEquals("5'10.75\"", show(v, 100, 1, 1, 8, 2, 3));
		assertEquals("70&3⁄4\"", show(v, 100, 1, 1, 1, 1, 3));
		assertEquals("5.90'", show(v, 100, 4, 1, 1, 3, 3));
		assertEquals("-5'3\"", show("-63\""));
		assertEquals("17,280in²", show("17280in²", 100, 1, 1, 1, 2, 1));
		assertEquals("12in²", show("12in²", 100, 1, 1, 1, 2, 2));
		assertEquals("1ft²", show("144in²", 100, 1, 1, 1, 2, 2));
	}

	@Test
	public void malformedFractionsAreErrors() {
		assertEquals(err(SYNTAX, 2), calc("3&"));
		assertEquals(err(SYNTAX, 3), calc("3&1"));
		assertEquals(err(DIV0, 1), calc("1⁄0"));
	}
}
