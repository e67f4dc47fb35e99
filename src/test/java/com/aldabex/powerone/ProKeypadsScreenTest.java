/*
 * Robolectric checks of the Pro keypads. Each test launches the calculator and moves the chosen
 * keypad to the top of the keypad stack. It then types two key sequences whose results on the
 * display are known, and one malformed sequence that must raise an alert dialog. compute and
 * assertRejected both clear the display with the X key afterwards, so each entry starts from an
 * empty line and the calls can follow one another in any order.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each Pro keypad, chosen on the More screen, computes two inputs and rejects a bad one. */
public class ProKeypadsScreenTest extends AppTest {

	/**
	 * Opens the keypad stack and picks the keypad from the More screen. It then checks that the
	 * chosen keypad's view is now the last child of its parent, the one drawn over its siblings.
	 */
	private static Activity calculatorWith(int keypad) throws Exception {
		Activity calc = launch();
		press(calc, R.id.multi_keypad_stack_button);
		pickOnMoreScreen(calc, R.id.trigonometric_keypad_ctrl, 0, keypad);
		View shown = calc.findViewById(keypad);
		ViewGroup stack = (ViewGroup) shown.getParent();
		assertSame(shown, stack.getChildAt(stack.getChildCount() - 1));
		return calc;
	}

	/** Types the keys, presses = and returns the display, then clears it. */
	private static String compute(Activity calc, int... keys) {
		press(calc, keys);
		press(calc, R.id.equals);
		String shown = text(calc, R.id.standard_input);
		// The display is read before this clear, so the clear only prepares the next entry and
		// does not touch the value returned.
		press(calc, R.id.x_button);
		return shown;
	}

	private static void assertRejected(Activity calc, int... keys) {
		// Without the reset, a dialog left over from an earlier entry would still be the latest
		// one and could pass the assertion by itself.
		ShadowAlertDialog.reset();
		press(calc, keys);
		press(calc, R.id.equals);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		press(calc, R.id.x_button);
	}

	@Test
	public void numbers() throws Exception {
		setPref(R.string.pref_complex, "2");
		Activity calc = calculatorWith(R.id.numbers_keypad_ctrl);
		// 3 entered at angle 90 comes back in rectangular form, since 3·cos 90° = 0 and 3·sin 90°
		// = 3.
		assertEquals("(0;3)", compute(calc, R.id.left_paren, R.id.digit_3, R.id.polar_angle, R.id.digit_9,
				R.id.digit_0, R.id.right_paren));
		// 7 = 2·3 + 1, so mod of 7 by 3 is 1.
		assertEquals("1", compute(calc, R.id.mod, R.id.digit_7, R.id.semi_colon, R.id.digit_3, R.id.right_paren));
		// real with no argument must be refused.
		assertRejected(calc, R.id.real, R.id.right_paren);
	}

	@Test
	public void programmer() throws Exception {
		Activity calc = calculatorWith(R.id.programmer_keypad_ctrl);
		// FF in hex is 255, and 255 + 1 = 256.
		assertEquals("256", compute(calc, R.id.digit_F, R.id.digit_F, R.id.hex, R.id.add, R.id.digit_1));
		// 256 converted back to hex is 100, because 256 = 16².
		press(calc, R.id.digit_2, R.id.digit_5, R.id.digit_6, R.id.equals, R.id.hex, R.id.equals);
		assertEquals("100_h", text(calc, R.id.standard_input));
		press(calc, R.id.x_button);
		assertRejected(calc, R.id.and, R.id.digit_1, R.id.right_paren);
	}

	@Test
	public void matrix() throws Exception {
		Activity calc = calculatorWith(R.id.matrix_keypad_ctrl);
		// open types det([[1;2] and leaves the matrix waiting for either a second row or its
		// closing bracket.
		int[] open = { R.id.determinant, R.id.left_bracket, R.id.left_bracket, R.id.digit_1, R.id.semi_colon,
				R.id.digit_2, R.id.right_bracket };
		int[] second = { R.id.semi_colon, R.id.left_bracket, R.id.digit_3, R.id.semi_colon, R.id.digit_4,
				R.id.right_bracket };
		press(calc, open);
		// The determinant of [[1;2];[3;4]] is 1·4 − 2·3 = −2.
		assertEquals("-2", compute(calc, concat(second, R.id.right_bracket, R.id.right_paren)));
		assertEquals("[[1;0];[0;1]]", compute(calc, R.id.identity, R.id.digit_2, R.id.right_paren));
		// Closed after its first row, the matrix is 1×2, and its determinant must be refused.
		press(calc, open);
		assertRejected(calc, R.id.right_bracket, R.id.right_paren);
	}

	@Test
	public void statistics() throws Exception {
		Activity calc = calculatorWith(R.id.statistics_keypad_ctrl);
		// (1 + 2 + 3 + 4) / 4 = 10 / 4 = 2.5.
		assertEquals("2.5", compute(calc, R.id.mean, R.id.left_brace, R.id.digit_1, R.id.semi_colon, R.id.digit_2,
				R.id.semi_colon, R.id.digit_3, R.id.semi_colon, R.id.digit_4, R.id.right_brace, R.id.right_paren));
		assertEquals("120", compute(calc, R.id.factorial, R.id.digit_5, R.id.right_paren));
		// permutations with the first argument smaller than the second must be refused.
		assertRejected(calc, R.id.permutations, R.id.digit_2, R.id.semi_colon, R.id.digit_5, R.id.right_paren);
	}

	@Test
	public void calculus() throws Exception {
		Activity calc = calculatorWith(R.id.calculus_keypad_ctrl);
		// square holds the quoted expression x^2 and then the variable, each followed by a
		// separator, so the bounds or the point come next.
		int[] square = { R.id.double_quote, R.id.varx, R.id.power, R.id.digit_2, R.id.double_quote, R.id.semi_colon,
				R.id.varx, R.id.semi_colon };
		press(calc, R.id.integral);
		// The integral of x² from 0 to 3 is 3³/3 = 9.
		assertEquals("9", compute(calc, concat(square, R.id.digit_0, R.id.semi_colon, R.id.digit_3, R.id.right_paren)));
		press(calc, R.id.derivative);
		// The derivative of x² is 2x, which is 6 at x = 3.
		assertEquals("6", compute(calc, concat(square, R.id.digit_3, R.id.right_paren)));
		press(calc, R.id.integral);
		// An integral given only one bound must be refused.
		assertRejected(calc, concat(square, R.id.digit_0, R.id.right_paren));
	}

	/**
	 * copyOf returns a new array holding keys and zeros after them; arraycopy then fills those
	 * zeros with more. Neither input array changes.
	 */
	private static int[] concat(int[] keys, int... more) {
		int[] all = java.util.Arrays.copyOf(keys, keys.length + more.length);
		System.arraycopy(more, 0, all, keys.length, more.length);
		return all;
	}
}
