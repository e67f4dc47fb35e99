/*
 * Checks the statistics functions through calc: one-variable summaries from lists or matrix
 * columns, regressions returning their coefficient lists, and the distribution and random-set
 * functions.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Statistics keypad: data from lists or matrix columns, regressions, distributions. */
public class StatsTest extends EngineTestBase {
	@Test
	public void oneVariable() {
		assertEquals("2.5", calc("mean({1;2;3;4})"));
		assertEquals("15", calc("mean([[1;10];[2;20]];2)"));
		// The third argument names a column of weights: values 1 and 2 with weights 3 and 1 give
		// (3+2)/4 = 1.25, and a negative weight is a DOMAIN error.
		assertEquals("1.25", calc("mean([[1;3];[2;1]];1;2)"));
		assertEquals("2", calc("quartile1({1;2;3;4;5;6;7})"));
		assertEquals("2.138089935299395", calc("stdDev({2;4;4;4;5;5;7;9})"));
		assertEquals(err(DOMAIN, 0), calc("stdDev({1})"));
		assertEquals(err(DOMAIN, 0), calc("mean([[1;3];[2;-1]];1;2)"));
		assertEquals(err(TYPE, 0), calc("mean({1;\"a\"})"));
	}

	@Test
	public void twoVariablesAndRegressions() {
		// The points lie on y = 1 + 2x, and linReg lists the intercept first: {1;2}.
		assertEquals("{1;2}", calc("linReg([[1;3];[2;5];[3;7]])"));
		assertEquals("10", calc("predX({1;2;3};{3;5;7};21)"));
		assertEquals(err(DIV0, 0), calc("regCoef([[1;3];[1;5]])"));
		assertEquals("{2;1}", calc("expReg({0;1;2};{2;2*exp(1);2*exp(2)})"));
		assertEquals(err(DOMAIN, 0), calc("lnReg({0;1};{1;2})"));
		assertEquals("{1;0;1}", calc("quadReg({0;1;2;3};{1;2;5;10})"));
		assertEquals("{3.00;1.00;0.00;1.00}", show(calc("sinReg(span(0;270;30);1+3sin(span(0;270;30)))"), 100, 4, 1, 1, 2, 3));
	}

	@Test
	public void distributionsAndRandomSets() {
		assertEquals("0.7", calc("stdDevS({1;2;3};{0.2;0.5;0.3})"));
		assertEquals("{1;2;3;4;5}", calc("sortA(randSet(5;1;5))"));
		assertEquals(err(DOMAIN, 0), calc("randSet(6;1;5)"));
	}
}
