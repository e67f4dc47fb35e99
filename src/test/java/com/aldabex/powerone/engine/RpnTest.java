/*
 * Drives ExecuteRPN, which takes the shown and full stack entries as text with one entry per line
 * and applies one operator or function code to the top n entries. rpn returns the full and shown
 * results joined by |, and on an error it asserts that both outputs stayed empty. Implicit
 * multiplication is off here.
 */
package com.aldabex.powerone.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** ExecuteRPN: operands in stack order, operators by MathOpId, functions by FuncId. */
public class RpnTest extends EngineTestBase {
	static final int OP_MUL = 5, OP_DIV = 6, OP_SUB = 9, OP_DONE = 26;
	static final int SQRT = 4, ROOT = 28, RAND = 44, PCT2 = 70, MEAN = 115, SWAP = 196;

	/** "full|shown", or "E<code>" with both builders left empty. */
	String rpn(String shown, String full, boolean isOp, int code, int n) {
		StringBuilder f = new StringBuilder(), s = new StringBuilder();
		engine.SetSettings(true, true, false);
		try {
			int err = engine.ExecuteRPN(shown, full, f, s, isOp, code, n, 100, 1, 4, 1, 1, 0, 3, 1, 2, 3, 3);
			if (err != 0) {
				assertEquals("", f.toString() + s);
				return "E" + err;
			}
			return f + "|" + s;
		} finally {
			engine.RestoreSettings();
		}
	}

	@Test
	public void operandsAreInStackOrder() {
		assertEquals("5|5.00", rpn("7\n2", "7\n2", true, OP_SUB, 2));
		assertEquals("2|2.00", rpn("8\n3", "8\n3", false, ROOT, 2));
		assertEquals("20|20.00", rpn("200\n10", "200\n10", false, PCT2, 2));
	}

	@Test
	public void fullResultsAreUsedBeforeShownOnes() {
		// The full entry 1⁄3 is used ahead of the shown 0.33, so 1⁄3*3 is exactly 1. A full entry
		// that cannot be parsed makes the shown 3 be used instead.
		assertEquals("1|1.00", rpn("0.33\n3", "1⁄3\n3", true, OP_MUL, 2));
		assertEquals("6|6.00", rpn("3\n2", "bad(\n2", true, OP_MUL, 2));
	}

	@Test
	public void enterReshowsTheEntry() {
		assertEquals("1235|1,235.00", rpn("1,234+1", "1,234+1", true, OP_DONE, 1));
		// 2pi fails because rpn turns implicit multiplication off.
		assertEquals("E" + SYNTAX, rpn("2pi", "2pi", true, OP_DONE, 1));
	}

	@Test
	public void functionsMatchStandardMode() {
		assertEquals("2|2.00", rpn("4", "4", false, SQRT, 1));
		assertEquals("70.75\"|5'10&3⁄4\"", rpn("5'3&1⁄2\"\n7&1⁄4\"", "5'3&1⁄2\"\n7&1⁄4\"", true, 8, 2));
		double r = Double.parseDouble(rpn("", "", false, RAND, 0).split("\\|")[0]);
		assertTrue(r >= 0 && r < 1);
	}

	@Test
	public void matrixOperatorsAndStatisticsByCode() {
		String m = "[[1;2];[3;4]]\n[[5;6];[7;8]]";
		assertEquals("[[19;22];[43;50]]|[[19.00;22.00];[43.00;50.00]]", rpn(m, m, true, OP_MUL, 2));
		assertEquals("2.5|2.50", rpn("{1;2;3;4}\n1\n0", "{1;2;3;4}\n1\n0", false, MEAN, 3));
	}

	@Test
	public void failuresReturnACode() {
		assertEquals("E" + DIV0, rpn("1\n0", "1\n0", true, OP_DIV, 2));
		assertEquals("E" + NOT_AVAILABLE, rpn("", "", false, SWAP, 0));
		assertEquals("E" + ARGS, rpn("1", "1", false, ROOT, 1));
	}
}
