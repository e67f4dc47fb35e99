/*
 * Checks that changing a list preference on the settings screen changes how the calculator shows
 * its last result. change replays the real round trip: the menu starts the settings for a result,
 * the calculator is paused and stopped, the settings activity is built from the recorded intent,
 * and a value is set. The settings then finish with RESULT_OK, the result is handed back to the
 * calculator, and the calculator restarts and resumes. The changes in the first test build on each
 * other, so each expected string carries every earlier setting.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.PowerOnePreferencesController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SettingsScreenTest extends AppTest {

	/**
	 * Keys of every list preference whose summary must show a value, default values included.
	 */
	private static final int[] LISTS = { R.string.pref_input_mode, R.string.pref_keyboard, R.string.pref_style,
			R.string.pref_decimal, R.string.pref_real, R.string.pref_fraction, R.string.pref_feet_inch,
			R.string.pref_area, R.string.pref_volume, R.string.pref_integer, R.string.pref_complex,
			R.string.pref_length, R.string.pref_trig_mode, R.string.pref_separator_mode };

	/** Opens the settings from the calculator's menu, picks a value as the list dialog does, and goes back. */
	private static PreferenceActivity change(Activity calc, ActivityController<?> cc, int key, String value) {
		shadowOf(calc).clickMenuItem(R.id.edit_settings);
		IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		assertEquals(PowerOnePreferencesController.class.getName(), started.intent.getComponent().getClassName());
		cc.pause().stop();
		PreferenceActivity settings = Robolectric.buildActivity(PowerOnePreferencesController.class, started.intent)
				.setup().get();
		ListPreference list = (ListPreference) settings.findPreference(calc.getString(key));
		list.setValue(value);
		// The summary must be the entry label that belongs to the chosen value, not the stored
		// value itself.
		assertEquals(list.getEntries()[list.findIndexOfValue(value)], list.getSummary());
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The result is delivered before restart and resume, in the same order a real return from
		// the settings would use.
		shadowOf(calc).receiveResult(started.intent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		cc.restart().resume();
		idle(0);
		return settings;
	}

	@Test
	public void changedSettingsReformatLastResult() throws Exception {
		// The calculator is built from the intent the splash recorded, so it starts the way the
		// splash starts it.
		ActivityController<CalculatorController> cc = Robolectric.buildActivity(CalculatorController.class,
				shadowOf(splash()).getNextStartedActivity()).setup();
		CalculatorController calc = cc.get();
		press(calc, R.id.x_button, R.id.multi_keypad_stack_button, R.id.pi, R.id.arithmetic_button, R.id.equals);
		assertTrue(text(calc, R.id.standard_input).startsWith("3.14159"));

		// The same stored result is shown again in its new format without being entered again.
		PreferenceActivity settings = change(calc, cc, R.string.pref_decimal, "4");
		assertEquals("3.14", text(calc, R.id.standard_input));
		// Every list shows its value, defaults included.
		for (int key : LISTS)
			assertNotNull(calc.getString(key), settings.findPreference(calc.getString(key)).getSummary());

		// The separator change turns the decimal point into a comma on the result already shown.
		change(calc, cc, R.string.pref_separator_mode, "1");
		assertEquals("3,14", text(calc, R.id.standard_input));

		change(calc, cc, R.string.pref_trig_mode, "1");
		press(calc, R.id.x_button, R.id.sine, R.id.arithmetic_button, R.id.digit_3, R.id.digit_0, R.id.right_paren,
				R.id.equals);
		// sin 30 taken in radians is about −0.988, which rounds to two places as −0.99 and is
		// shown with the comma separator.
		assertEquals("-0,99", text(calc, R.id.standard_input));

		press(calc, R.id.x_button, R.id.left_paren, R.id.digit_3, R.id.algebraic_button, R.id.semi_colon,
				R.id.arithmetic_button, R.id.digit_4, R.id.right_paren, R.id.equals);
		// The complex number (3;4) is shown with two decimals and the comma separator.
		assertEquals("(3,00;4,00)", text(calc, R.id.standard_input));
		change(calc, cc, R.string.pref_complex, "3");
		// In polar form, (3;4) has modulus √(9 + 16) = 5 and angle atan(4/3) ≈ 53.13°.
		assertEquals("(5,00@53,13)", text(calc, R.id.standard_input));
	}

	@Test
	public void storedKeyboard500ShowsItsName() throws Exception {
		// The stored value is written before the settings screen is built, so its summary must
		// come from the stored value alone.
		setPref(R.string.pref_keyboard, "500");
		PreferenceActivity settings = Robolectric.buildActivity(PowerOnePreferencesController.class).setup().get();
		assertEquals("Feet and inches", settings.findPreference(settings.getString(R.string.pref_keyboard)).getSummary());
	}
}
