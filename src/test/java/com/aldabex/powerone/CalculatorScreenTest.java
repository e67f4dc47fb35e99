/*
 * Drives the calculator through its keys as a user would and checks the input field, the history
 * and memory lists, the error dialogs and the RPN stack its model holds. Any setting is stored
 * with setPref before launch(), so the screen reads it when it is created. press idles the looper
 * after each click, so the screen has updated before the next key.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldabex.powerone.controllers.CalculatorController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CalculatorScreenTest extends AppTest {

	@Test
	public void splashOpensCalculatorWhoseKeysType() throws Exception {
		Activity calc = launch();
		assertTrue(calc instanceof CalculatorController);
		View seven = calc.findViewById(R.id.digit_7);
		assertTrue(seven instanceof Button);
		assertTrue(seven.isShown());
		// Keys only build the expression as text; nothing is evaluated until equals.
		press(calc, R.id.digit_1, R.id.add, R.id.digit_2);
		assertEquals("1+2", text(calc, R.id.standard_input));
	}

	@Test
	public void computesWithHistoryLastAndMemory() throws Exception {
		Activity calc = launch();
		// Precedence holds: 12+3*4 is 12+12 = 24, so multiply binds before add.
		press(calc, R.id.digit_1, R.id.digit_2, R.id.add, R.id.digit_3, R.id.multiply, R.id.digit_4, R.id.equals);
		assertEquals("24", text(calc, R.id.standard_input));
		// An operator right after a result continues from it, kept in history as last+1: 24+1 =
		// 25.
		press(calc, R.id.add, R.id.digit_1, R.id.equals);
		assertEquals("25", text(calc, R.id.standard_input));

		press(calc, R.id.history_button);
		ListView history = (ListView) calc.findViewById(R.id.history_list);
		// Rows are read from the list's child views, so they must be laid out; row 0 is the newest
		// entry.
		assertEquals("25", rowText(history, 0, R.id.history_list_value));
		assertEquals("last+1", rowText(history, 1, R.id.history_list_value));
		assertEquals("24", rowText(history, 2, R.id.history_list_value));

		press(calc, R.id.memory_toggle);
		ListView memory = (ListView) calc.findViewById(R.id.memory_list);
		// Slot 0 stores the value shown at that moment, 25, which is recalled at the end of the
		// test.
		memory.getChildAt(0).findViewById(R.id.store_button).performClick();
		idle(0);
		// Dividing by zero raises an error dialog and leaves the expression in the field.
		press(calc, R.id.arithmetic_button, R.id.digit_1, R.id.divide, R.id.digit_0, R.id.equals);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("1/0", text(calc, R.id.standard_input));
		error.dismiss();

		// x clears the field; sin(30) gives 0.5, so here the angle is taken in degrees.
		press(calc, R.id.x_button, R.id.multi_keypad_stack_button, R.id.sine, R.id.arithmetic_button,
				R.id.digit_3, R.id.digit_0, R.id.right_paren, R.id.equals);
		assertEquals("0.5", text(calc, R.id.standard_input));

		press(calc, R.id.x_button, R.id.history_button);
		// Tapping the stored row puts its value, 25, back in the field.
		memory.getChildAt(0).performClick();
		idle(0);
		assertEquals("25", text(calc, R.id.standard_input));
	}

	@Test
	public void hardwareKeyboardTypesAndEnterComputes() throws Exception {
		Activity calc = launch();
		EditText input = (EditText) calc.findViewById(R.id.standard_input);
		for (int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER }) {
			// Each key goes through onKeyPreIme as a down and an up event; Enter then evaluates
			// 7*6 = 42.
			input.onKeyPreIme(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			input.onKeyPreIme(key, new KeyEvent(KeyEvent.ACTION_UP, key));
			idle(0);
		}
		assertEquals("42", text(calc, R.id.standard_input));
	}

	@Test
	public void rpnStackOperations() throws Exception {
		// Input mode "1" selects RPN; it is stored before launch so the screen starts in that
		// mode.
		setPref(R.string.pref_input_mode, "1");
		CalculatorController calc = (CalculatorController) launch();
		// Trace: 12 and 3 are entered and 4 is still being typed; multiply gives 3*4 = 12 and add
		// 12+12 = 24, leaving one value.
		press(calc, R.id.digit_1, R.id.digit_2, R.id.rpn_enter, R.id.digit_3, R.id.rpn_enter, R.id.digit_4,
				R.id.multiply, R.id.add);
		assertArrayEquals(new String[] { "24" }, calc.getModel().getRPNStack());

		// One value is too few for add, so a dialog shows and the stack is kept.
		press(calc, R.id.add);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(calc.getString(R.string.not_enough_arguments), text(error, R.id.message));
		error.dismiss();

		// 5/0 is refused with a dialog and both operands stay, so the stack reads 24, 5, 0 with
		// the top last.
		press(calc, R.id.digit_5, R.id.rpn_enter, R.id.digit_0, R.id.rpn_enter, R.id.divide);
		assertEquals("Division by zero", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.message));
		assertArrayEquals(new String[] { "24", "5", "0" }, calc.getModel().getRPNStack());

		press(calc, R.id.rpn_swap);
		assertArrayEquals(new String[] { "24", "0", "5" }, calc.getModel().getRPNStack());
		// saveToMemory(0) takes the top of the stack, which after the swap is 5.
		calc.getModel().saveToMemory(0);
		assertEquals("5", calc.getModel().getMemorySlots()[0]);
		// Two drops remove 5 and 0, leaving 24.
		press(calc, R.id.rpn_drop, R.id.rpn_drop);
		assertArrayEquals(new String[] { "24" }, calc.getModel().getRPNStack());
		// Every finished entry and result goes to history, newest first: 0, 5, then the sum.
		assertEquals("24", calc.getModel().getHistoryElement(2));

		// Switching back to standard input in the settings clears the stack, history and memory.
		setPref(R.string.pref_input_mode, "0");
		// preferencesUpdated runs after the new value is committed, so it sees standard input.
		calc.preferencesUpdated();
		idle(0);
		assertEquals(0, calc.getModel().getRPNStack().length);
		assertNull(calc.getModel().getHistoryElement(0));
		assertNull(calc.getModel().getMemorySlots()[0]);
	}

	@Test
	public void rpnEmptiedEntryAndRecalledValueKeepTheStackInStep() throws Exception {
		setPref(R.string.pref_input_mode, "1");
		setPref(R.string.pref_decimal, "4");
		setPref(R.string.pref_real, "1");
		CalculatorController calc = (CalculatorController) launch();
		// Thirds show as 0.33 and 0.67 but are computed in full, also after an entry emptied with the
		// backspace is ended by Enter or by a swap.
		press(calc, R.id.digit_1, R.id.rpn_enter, R.id.digit_3, R.id.divide, R.id.digit_5, R.id.backspace,
				R.id.rpn_enter, R.id.digit_2, R.id.rpn_enter, R.id.digit_3, R.id.divide, R.id.subtract);
		// Worked: 1/3 - 2/3 = -1/3, shown as -0.33; the 5 typed and erased before Enter adds no
		// value to the stack.
		assertArrayEquals(new String[] { "-0.33" }, calc.getModel().getRPNStack());
		// Here the emptied entry is ended by the swap: the stack 1/3, 2/3 becomes 2/3, 1/3, and
		// 2/3 - 1/3 = 1/3, shown as 0.33.
		press(calc, R.id.rpn_drop, R.id.digit_1, R.id.rpn_enter, R.id.digit_3, R.id.divide, R.id.digit_2,
				R.id.rpn_enter, R.id.digit_3, R.id.divide, R.id.digit_5, R.id.backspace, R.id.rpn_swap, R.id.subtract);
		assertArrayEquals(new String[] { "0.33" }, calc.getModel().getRPNStack());

		// A value taken from history is a finished entry, so the next digit starts a new one.
		press(calc, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4, R.id.rpn_enter, R.id.history_button);
		((ListView) calc.findViewById(R.id.history_list)).getChildAt(0).performClick();
		idle(0);
		// arithmetic_button brings back the digit keys; the 7 then starts a fourth value instead
		// of extending the recalled one.
		press(calc, R.id.arithmetic_button, R.id.digit_7);
		assertArrayEquals(new String[] { "0.33", "1234.00", "1,234", "7" }, calc.getModel().getRPNStack());

		// A swap refused for want of operands also ends the emptied entry: the next digit is new.
		press(calc, R.id.rpn_drop, R.id.rpn_drop, R.id.rpn_drop, R.id.digit_5, R.id.backspace, R.id.rpn_swap);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(calc.getString(R.string.not_enough_arguments), text(error, R.id.message));
		error.dismiss();
		press(calc, R.id.digit_3);
		// The 3 is pushed as its own entry beside 0.33, not joined to a leftover empty one.
		assertArrayEquals(new String[] { "0.33", "3" }, calc.getModel().getRPNStack());
	}

	@Test
	public void feetInchAndFractionKeyboards() throws Exception {
		// The feet, inch and ampersand keys pressed below are on the keyboard this setting picks.
		setPref(R.string.pref_keyboard, "500");
		Activity calc = launch();
		// Worked: 5'3&1/2" + 7&1/4" is 3.5 + 7.25 = 10.75 inches over 5 feet, shown as 5'10&3⁄4".
		press(calc, R.id.digit_5, R.id.feet, R.id.digit_3, R.id.ampersand, R.id.digit_1, R.id.slash, R.id.digit_2,
				R.id.inches, R.id.add, R.id.digit_7, R.id.ampersand, R.id.digit_1, R.id.slash, R.id.digit_4,
				R.id.inches, R.id.equals);
		assertEquals("5'10&3\u20444\"", text(calc, R.id.standard_input));
		// 12 ft × 10 ft = 120 square feet: multiplying two lengths gives an area unit.
		press(calc, R.id.x_button, R.id.digit_1, R.id.digit_2, R.id.feet, R.id.multiply, R.id.digit_1, R.id.digit_0,
				R.id.feet, R.id.equals);
		assertEquals("120ft\u00b2", text(calc, R.id.standard_input));
		// Adding a length to an area is refused with a dialog.
		press(calc, R.id.x_button, R.id.digit_2, R.id.feet, R.id.add, R.id.digit_3, R.id.algebraic_button,
				R.id.square_feet, R.id.equals);
		assertEquals("Units do not match", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.message));

		setPref(R.string.pref_keyboard, "200");
		calc = launch();
		// 1/3 + 1/6 = 2/6 + 1/6 = 3/6, shown reduced to 1⁄2.
		press(calc, R.id.digit_1, R.id.slash, R.id.digit_3, R.id.add, R.id.digit_1, R.id.slash, R.id.digit_6,
				R.id.equals);
		assertEquals("1\u20442", text(calc, R.id.standard_input));
	}

	private static String rowText(ListView list, int row, int id) {
		// Reads a child view of the row, so the list must already have laid that row out.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
