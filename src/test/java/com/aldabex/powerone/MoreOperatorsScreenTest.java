/*
 * Opens the More screen from the calculator through pickOnMoreScreen and checks that every section
 * in SECTIONS is shown and filled, that a chosen keypad is moved to the end of the calculator's
 * keypad stack, and that operators picked there are typed into the calculator. A second test
 * checks that the scroll position survives a pause, stop, restart and resume.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.aldabex.powerone.controllers.MoreOperatorsController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Pro More screen opens with every section, and its keypads and operators reach the calculator. */
public class MoreOperatorsScreenTest extends AppTest {
	/**
	 * Ids of the section views; each must be visible and hold at least one child.
	 */
	static final int[] SECTIONS = { R.id.powers_logs_section, R.id.measurement_section, R.id.trigonometry_section,
			R.id.number_section, R.id.programmer_section, R.id.complex_section, R.id.probability_section,
			R.id.struct_input_section, R.id.struct_data_section, R.id.struct_math_section, R.id.matrices_section,
			R.id.statistics_section, R.id.calculus_section };

	@Test
	public void everySectionOpensAndPicksReachTheCalculator() throws Exception {
		Activity calc = launch();
		// 2+3 is typed first so a picked operator can be seen appended to it.
		press(calc, R.id.digit_2, R.id.add, R.id.digit_3, R.id.multi_keypad_stack_button);

		// Section 0 means the statistics keypad control is found by id on the whole More screen.
		Activity more = pickOnMoreScreen(calc, R.id.trigonometric_keypad_ctrl, 0, R.id.statistics_keypad_ctrl);
		for (int id : SECTIONS) {
			ViewGroup section = (ViewGroup) more.findViewById(id);
			assertTrue(section.getVisibility() == View.VISIBLE && section.getChildCount() > 0);
		}
		View stats = calc.findViewById(R.id.statistics_keypad_ctrl);
		ViewGroup stack = (ViewGroup) stats.getParent();
		// The chosen keypad is now the last child of its parent.
		assertSame(stats, stack.getChildAt(stack.getChildCount() - 1));

		// The pick from powers_logs_section appends sqrt( to 2+3, as the assert checks.
		more = pickOnMoreScreen(calc, R.id.statistics_keypad_ctrl, R.id.powers_logs_section, 2);
		// The More screen checks the radio button of the keypad it was opened from.
		assertEquals(R.id.statistics_keypad_ctrl, ((RadioGroup) more.findViewById(R.id.keypad_choice)).getCheckedRadioButtonId());
		assertEquals("2+3sqrt(", text(calc, R.id.standard_input));

		press(calc, R.id.x_button);
		pickOnMoreScreen(calc, R.id.statistics_keypad_ctrl, R.id.number_section, 14);
		// The number-section operator takes two arguments split by a semicolon; for 12 and 18 it
		// gives 6.
		press(calc, R.id.digit_1, R.id.digit_2, R.id.semi_colon, R.id.digit_1, R.id.digit_8, R.id.right_paren, R.id.equals);
		assertEquals("6", text(calc, R.id.standard_input));
	}

	@Test
	public void scrollerReturnsToItsPlaceWhenTheScreenComesBack() throws Exception {
		Activity calc = launch();
		calc.findViewById(R.id.trigonometric_keypad_ctrl).findViewById(R.id.more).performClick();
		Intent intent = shadowOf(calc).getNextStartedActivityForResult().intent;
		ActivityController<MoreOperatorsController> more = Robolectric.buildActivity(MoreOperatorsController.class, intent)
				.setup();
		idle(0);
		ScrollView scroller = more.get().findViewById(R.id.more_operators_scroller);
		// Scrolled 300 pixels down; the same offset is expected after the lifecycle round trip.
		scroller.scrollTo(0, 300);
		more.pause().stop().restart().resume();
		idle(0);
		assertEquals(300, scroller.getScrollY());
	}
}
