/*
 * Exercises standard-mode evaluation through calc: precedence, number input forms, implicit
 * multiplication, postfix keys, the last variable, multi-line input, error codes with positions,
 * angle modes and the keypad functions. Every assertion compares printed text, so a change in
 * result formatting fails these tests just as a change in arithmetic does.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Standard mode: ExprCompile, ExprFindVar, SetVariableValue, ExprValue. */
public class ExpressionTest extends EngineTestBase {
	@Test
	public void precedenceAndAssociativity() {
		assertEquals("5", calc("1+2*3-4/2"));
		// Unary minus binds looser than ^ (-2^2 is -4), and ^ groups from the right, so 2^3^2 is
		// 2^9 = 512, where left grouping would give 64.
		assertEquals("-4", calc("-2^2"));
		assertEquals("512", calc("2^3^2"));
		assertEquals("0.5", calc("2^-1"));
		assertEquals("20", calc("(2+3)*4"));
	}

	@Test
	public void groupingCommasAndExponents() {
		// Commas in input are grouping separators, so 1,234,567.5 + 0.5 = 1234568.
		assertEquals("1234568", calc("1,234,567.5+0.5"));
		assertEquals("1.5E-7", calc("1.5E-7"));
		assertEquals("0.8414709848078965", calc("sin(1)", false, true));
	}

	@Test
	public void implicitMultiplicationOnlyWhenAsked() {
		assertEquals("6.283185307179586", calc("2pi"));
		assertEquals("6", calc("3sqrt(4)"));
		assertEquals("6", calc("2(3)"));
		// With implicit multiplication off, the ( after 2 is rejected at position 1. Two numbers
		// separated by a space are a syntax error even with it on.
		assertEquals(err(SYNTAX, 1), calc("2(3)", true, false));
		assertEquals(err(SYNTAX, 2), calc("2 3"));
	}

	@Test
	public void postfixAndPrefixKeys() {
		assertEquals("55", calc("50+10%"));
		assertEquals("0.1", calc("10%"));
		assertEquals("9", calc("3^2"));
		assertEquals("0.25", calc("4^-1"));
		assertEquals("0.25", calc("1/4"));
	}

	@Test
	public void lastIsBoundOnlyWhenUsed() {
		// Compiles directly rather than through calc, to show that ExprFindVar gives 0 when the
		// expression never names last; settings are restored by hand afterwards.
		engine.SetSettings(true, true, true);
		JNIPointer c = new JNIPointer(), v = new JNIPointer(), p = new JNIPointer();
		assertEquals(0, engine.ExprCompile("1+2", c, v, p));
		assertEquals(0, engine.ExprFindVar(v.getPointer(), "last"));
		engine.RestoreSettings();
		// 1⁄3 is kept in last as a fraction, so last+1⁄6 stays exact at 1⁄2, and doubling that
		// gives 1.
		calc("1⁄3");
		assertEquals("1⁄2", calc("last+1⁄6"));
		assertEquals("1", calc("last*2"));
	}

	@Test
	public void lineFeedSeparatesStatements() {
		// Input is split into statements on line feeds and the last statement's value is printed;
		// a trailing line feed is allowed, but input that is only a line feed is not.
		assertEquals("6", calc("1+1\n2*3\n"));
		assertEquals(err(SYNTAX, 0), calc("\n"));
		assertEquals(err(SYNTAX, 4), calc("1\n2+."));
	}

	@Test
	public void errorsHaveCodeAndUtf16Position() {
		assertEquals(err(SYNTAX, 2), calc("2+"));
		assertEquals(err(DIV0, 1), calc("1/0"));
		assertEquals(err(DOMAIN, 0), calc("sqrt(-1)"));
		assertEquals(err(DOMAIN, 2), calc("1+ln(0)"));
		// Positions are UTF-16 indexes and the fraction slash is one unit, so x in 1⁄2+x is at
		// index 4.
		assertEquals(err(UNKNOWN, 4), calc("1⁄2+x"));
		assertEquals(err(PAREN, 4), calc("(2+3"));
		assertEquals(err(PAREN, 3), calc("2+3)"));
		assertEquals(err(ARGS, 0), calc("root(2)"));
		assertEquals(err(OVERFLOW, 5), calc("1E300*1E300"));
		assertEquals("Division by zero", engine.ExprErrMsg(DIV0));
	}

	@Test
	public void angleModeFollowsSettings() {
		assertEquals("0.5", calc("sin(30)"));
		assertEquals("1", calc("sin(pi/2)", false, true));
		assertEquals("90", calc("asin(1)"));
		assertEquals(err(DOMAIN, 0), calc("tan(90)"));
		assertEquals("0.5", show(calc("sin(30°)", false, true)));
	}

	@Test
	public void keypadFunctions() {
		String[][] cases = {
			{"root(8;3)", "2"}, {"root(-8;3)", "-2"}, {"exp(0)", "1"}, {"log(1000)", "3"},
			{"alog(2)", "100"}, {"ln(1)", "0"}, {"cos(60)", "0.5"}, {"tan(45)", "1"},
			{"acos(0.5)", "60"}, {"atan(1)", "45"}, {"sec(60)", "2"}, {"csc(30)", "2"},
			{"cot(45)", "1"}, {"radians(180)", "3.141592653589793"}, {"degrees(pi)", "180"},
			{"sinh(0)", "0"}, {"cosh(0)", "1"}, {"tanh(0)", "0"}, {"asinh(0)", "0"},
			{"acosh(1)", "0"}, {"atanh(0)", "0"}, {"abs(-3)", "3"}, {"ipart(-2.5)", "-2"},
			{"fpart(2.75)", "0.75"}, {"round(2.567;2)", "2.57"}, {"floor(-2.5)", "-3"},
			{"ceil(2.1)", "3"}, {"mod(-7;3)", "2"}, {"gcd(12;18)", "6"}, {"lcm(4;6)", "12"},
			{"fact(5)", "120"}, {"perm(5;2)", "20"}, {"comb(5;2)", "10"}, {"randInt(3;3)", "3"},
			{"normSDist(0)", "0.5"}, {"invNorm(0.5)", "0"}, {"invNorm(0.975;10;2)", "13.919927969080106"},
			{"degs(30.3)", "30.5"}, {"dms(30.5125)", "30.3045"},
		};
		for (String[] c : cases)
			assertEquals(c[0], c[1], calc(c[0]));
		double r = Double.parseDouble(calc("rand()"));
		assertTrue(r >= 0 && r < 1);
		assertEquals(err(DOMAIN, 0), calc("fact(-1)"));
		assertEquals(err(DIV0, 0), calc("mod(1;0)"));
	}
}
