package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.MoreOperatorsController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The Pro More screen opens with every section, and its keypads and operators reach the calculator. */
@RunWith(AppTestRunner.class)
public class MoreOperatorsScreenTest {
	static final int[] SECTIONS = { R.id.powers_logs_section, R.id.measurement_section, R.id.trigonometry_section,
			R.id.number_section, R.id.programmer_section, R.id.complex_section, R.id.probability_section,
			R.id.struct_input_section, R.id.struct_data_section, R.id.struct_math_section, R.id.matrices_section,
			R.id.statistics_section, R.id.calculus_section };

	Activity calc;

	void click(int... ids) {
		for (int id : ids) {
			calc.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String expression() {
		return ((EditText) calc.findViewById(R.id.standard_input)).getText().toString();
	}

	/** Presses More on the keypad in front, starts the More screen, taps a view on it, and hands the result back. */
	Activity more(int keypad, int section, int row) {
		calc.findViewById(keypad).findViewById(R.id.more).performClick();
		ShadowActivity.IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		assertEquals(MoreOperatorsController.class.getName(), started.intent.getComponent().getClassName());
		Activity more = Robolectric.buildActivity(MoreOperatorsController.class, started.intent).setup().get();
		View pick = section == 0 ? more.findViewById(row) : more.findViewById(section).findViewById(row);
		pick.performClick();
		assertTrue(more.isFinishing());
		shadowOf(calc).receiveResult(started.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return more;
	}

	@Test
	public void everySectionOpensAndPicksReachTheCalculator() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		calc = Robolectric.buildActivity(CalculatorController.class, intent).setup().get();
		click(R.id.digit_2, R.id.add, R.id.digit_3, R.id.multi_keypad_stack_button);

		Activity more = more(R.id.trigonometric_keypad_ctrl, 0, R.id.statistics_keypad_ctrl);
		for (int id : SECTIONS) {
			ViewGroup section = (ViewGroup) more.findViewById(id);
			assertTrue(section.getVisibility() == View.VISIBLE && section.getChildCount() > 0);
		}
		View stats = calc.findViewById(R.id.statistics_keypad_ctrl);
		ViewGroup stack = (ViewGroup) stats.getParent();
		assertSame(stats, stack.getChildAt(stack.getChildCount() - 1));

		more(R.id.statistics_keypad_ctrl, R.id.powers_logs_section, 2);
		assertEquals("2+3sqrt(", expression());

		calc.findViewById(R.id.x_button).performClick();
		more(R.id.statistics_keypad_ctrl, R.id.number_section, 14);
		click(R.id.digit_1, R.id.digit_2, R.id.semi_colon, R.id.digit_1, R.id.digit_8, R.id.right_paren, R.id.equals);
		assertEquals("6", expression());
	}
}
