/*
 * Tests the template screens through the UI. open runs the splash and clicks the named row in the
 * template list. row finds a template row by its label, tap clicks that row and returns the dialog
 * it opens, and keys and math press buttons in that dialog; value reads the result back. The
 * helpers are package-visible statics, so TemplateListScreenTest also uses pressEquals and value.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.models.TemplateEditorModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class TemplateScreenTest extends AppTest {

	/**
	 * Rows are matched on the item's toString, exactly and with case. Every matching row is
	 * clicked, and the activity started first is returned.
	 */
	static Activity open(String title) throws Exception {
		splash();
		Activity list = Robolectric.buildActivity(TemplateListController.class).setup().get();
		ListView lv = list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(title))
				shadowOf(lv).performItemClick(i);
		return start(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * Searches depth first for a row_label TextView with exactly this text and returns its parent
	 * as the row. The first match in child order wins, and null means there is none.
	 */
	static View row(View v, String label) {
		if (v.getId() == R.id.row_label && ((TextView) v).getText().toString().equals(label))
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), label);
				if (r != null)
					return r;
			}
		return null;
	}

	static String value(Activity t, String label) {
		return ((TextView) row(t.findViewById(R.id.template_container), label).findViewById(R.id.row_value)).getText().toString();
	}

	/** Taps a row and returns the dialog it opens. */
	static Dialog tap(Activity t, String label) {
		row(t.findViewById(R.id.template_container), label).performClick();
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	/** Presses keys; a key that can be hidden sits in a frame of the same id. */
	static void keys(Dialog d, int... ids) {
		for (int id : ids) {
			// When the id belongs to a frame, its first child is the key that gets clicked.
			View v = d.findViewById(id);
			(v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v).performClick();
		}
		idle(0);
	}

	static void math(Dialog d, String tag) {
		keys(d, R.id.math);
		// The view with the tag is looked up in the latest dialog, which is the popup the math key
		// has just opened.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle(0);
	}

	/** The row's "=" button, which computes on the touch's release. */
	static void pressEquals(Activity t, String label) {
		// Only ACTION_UP is sent, at 0,0, because the button computes on release.
		row(t.findViewById(R.id.template_container), label).findViewById(R.id.equals_button)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String errorShown() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void loanComputesFromKeypadAndSolvesAmountFromPayment() throws Exception {
		Activity t = open("Loan payment");
		assertEquals("Loan payment", text(t, R.id.template_view_name));
		assertEquals("0.00", value(t, "Monthly payment"));

		Dialog d = tap(t, "Loan amount");
		// The dialog opens showing the current amount, and typed digits replace it.
		assertEquals("200,000.00", text(d, R.id.expression));
		keys(d, R.id.digit_1, R.id.digit_5, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.ok_button);
		assertEquals("150,000.00", value(t, "Loan amount"));
		assertEquals("948.10", value(t, "Monthly payment"));

		// the math popup adds to the value shown, so it is cleared first: sqrt(49) is a rate of 7
		d = tap(t, "Interest rate %");
		d.findViewById(R.id.x_button).performClick();
		math(d, "sqrt(");
		keys(d, R.id.digit_4, R.id.digit_9);
		math(d, ")");
		assertEquals("sqrt(49)", text(d, R.id.expression));
		keys(d, R.id.ok_button);
		assertEquals("7", value(t, "Interest rate %"));
		// A rate of 7% raises the payment on 150,000 from 948.10 to 997.95.
		assertEquals("997.95", value(t, "Monthly payment"));

		// a payment solves the amount back (onEnter)
		keys(tap(t, "Monthly payment"), R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.ok_button);
		// A payment of 1,000 solves the loan amount back to 150,307.57.
		assertEquals("150,307.57", value(t, "Loan amount"));
		assertEquals("1,000.00", value(t, "Monthly payment"));

		keys(tap(t, "Interest rate %"), R.id.digit_0, R.id.ok_button);
		// A rate of 0 is refused with its message.
		assertEquals("Rate must be above 0", errorShown());
	}

	/** Picks 31 January 2024 as the From date and 1 March 2024 as the To date. */
	static void pickDates(Activity t) {
		// DatePicker months start at zero, so month 0 is January and month 2 is March.
		Dialog d = tap(t, "From");
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(2024, 0, 31);
		keys(d, R.id.ok_button);
		d = tap(t, "To");
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(2024, 2, 1);
		keys(d, R.id.ok_button);
	}

	@Test
	public void datesAndDayCountList() throws Exception {
		Activity t = open("Days between dates");
		pickDates(t);
		assertEquals("January 31, 2024", value(t, "From"));
		// 2024 is a leap year, so from January 31 to March 1 is 29 + 1 = 30 days.
		assertEquals("30", value(t, "Days"));

		AlertDialog list = (AlertDialog) tap(t, "Day count");
		shadowOf(list.getListView()).performItemClick(1);
		idle(0);
		assertEquals("30/360", value(t, "Day count"));
		// Under 30/360, January 31 counts as day 30, so (3 − 1)·30 + (1 − 30) = 60 − 29 = 31.
		assertEquals("31", value(t, "Days"));
	}

	// On a phone whose language writes other digits, an empty date row stands for today and a
	// picked date is stored in the template's own date form, so the days count with no error. The
	// graphics mode gives the test a sandbox of its own, so the app's classes load under Arabic.
	@Test
	@Config(qualifiers = "ar")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emptyAndPickedDatesCountInArabic() throws Exception {
		Activity t = open("Days between dates");
		// Both dates are empty and stand for today, so the count is 0 and no error dialog appears.
		pressEquals(t, "Days");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("0", value(t, "Days"));
		pickDates(t);
		assertEquals("30", value(t, "Days"));
	}

	@Test
	public void tableRowTakesRowsAndShowsThemBack() throws Exception {
		Activity t = open("Floor area");
		Dialog d = tap(t, "Rooms (length;width ft)");
		assertEquals("12;10\n9;8.5", text(d, R.id.expression));
		d.findViewById(R.id.x_button).performClick();
		// X empties the table first; Enter starts the second row.
		keys(d, R.id.digit_1, R.id.semi_colon, R.id.digit_2, R.id.enter, R.id.digit_3, R.id.semi_colon, R.id.digit_4,
				R.id.ok_button);
		// On the row, table rows are joined by spaces; in the dialog they are separate lines.
		assertEquals("1;2 3;4", value(t, "Rooms (length;width ft)"));
		// The area of the rooms is 1·2 + 3·4 = 14, and the total is 125 + 14 = 139.
		assertEquals("125ft\u00b2", value(t, "Area"));
		assertEquals("14.0", value(t, "Their area ft\u00b2"));
		assertEquals("139.0", value(t, "All rooms ft\u00b2"));
		// a changed input carries through to the total
		keys(tap(t, "Length"), R.id.digit_1, R.id.digit_5, R.id.feet, R.id.ok_button);
		assertEquals("150ft\u00b2", value(t, "Area"));
		assertEquals("164.0", value(t, "All rooms ft\u00b2"));
		assertEquals("1;2\n3;4", text(tap(t, "Rooms (length;width ft)"), R.id.expression));
	}

	@Test
	public void billSplitTextListEqualsButtonAndClear() throws Exception {
		Activity t = open("Bill split");
		// A row with an empty label shows plain text.
		assertEquals("each = bill × (1 + tip%) ÷ people", value(t, ""));
		assertEquals("0.00", value(t, "Each pays"));
		pressEquals(t, "Each pays");
		assertEquals("46.00", value(t, "Each pays"));

		Dialog d = tap(t, "Restaurant");
		((EditText) d.findViewById(R.id.expression)).setText("Chez Nous");
		keys(d, R.id.ok_button);
		assertEquals("Chez Nous", value(t, "Restaurant"));

		shadowOf(((AlertDialog) tap(t, "Service")).getListView()).performItemClick(0);
		idle(0);
		assertEquals("Very good", value(t, "Service"));
		// Picking Very good for Service raises each share from 46.00 to 48.00.
		assertEquals("48.00", value(t, "Each pays"));

		// Clearing resets Service and the computed share, but the restaurant text stays.
		shadowOf(t).clickMenuItem(R.id.clear_template);
		assertEquals("Good", value(t, "Service"));
		assertEquals("46.00", value(t, "Each pays"));
		assertEquals("Chez Nous", value(t, "Restaurant"));
	}

	@Test
	public void currencyConvertsAtStoredRateBothWays() throws Exception {
		splash();
		DatabaseHelper db = DatabaseHelper.getInstance(null);
		// The rate and its date are stored before the template opens, so it reads them when it
		// loads.
		db.setGlobalVariable("gv_EURpD", "0.92");
		db.setGlobalVariable("gv_CurrExRatesDate", "2026-12-14");
		Activity t = open("Currency converter");
		// At 0.92 euros per dollar, 92 euros is 100 dollars, and the fee of 1.38 is 1.5% of 92.
		assertEquals("92.00", value(t, "Euros"));
		assertEquals("1.38", value(t, "Bank fee (euros)"));
		assertEquals("December 14, 2026", value(t, "Rates of"));

		// 46 / 0.92 = 50 dollars, and 1.5% of 46 is 0.69.
		keys(tap(t, "Euros"), R.id.digit_4, R.id.digit_6, R.id.ok_button);
		assertEquals("50.00", value(t, "US dollars"));
		assertEquals("0.69", value(t, "Bank fee (euros)"));
	}

	@Test
	public void badInputIsRefusedWithItsMessage() throws Exception {
		Activity t = open("Floor area");
		Dialog d = tap(t, "Rooms (length;width ft)");
		// Enter and then 3 give an empty first row and a one-column second row, so the table is
		// refused and the dialog stays open.
		keys(d, R.id.enter, R.id.digit_3, R.id.ok_button);
		assertEquals("The table is not valid. Each row needs 2 column(s).", errorShown());
		assertTrue(d.isShowing());

		t = open("Loan payment");
		d = tap(t, "Years");
		// "5+" cannot be parsed, so the error is shown and the dialog stays open.
		keys(d, R.id.digit_5, R.id.add, R.id.ok_button);
		assertEquals("Error: Syntax error", errorShown());
		assertTrue(d.isShowing());

		// no stored exchange rates: nothing is computed
		t = open("Currency converter");
		// With no stored exchange rates, the template shows its message and leaves the result at
		// 0.00.
		assertEquals(t.getString(R.string.template_requires_internet), errorShown());
		assertEquals("0.00", value(t, "Euros"));
	}

	// With 1.234,5 separators the table is parsed as US text after swapping, not before.
	@Test
	public void europeanTableKeepsItsDecimals() throws Exception {
		setPref(R.string.pref_separator_mode, "1");
		Activity t = open("Floor area");
		Dialog d = tap(t, "Rooms (length;width ft)");
		// With this separator setting, the default table shows 8,5 with a decimal comma.
		assertEquals("12;10\n9;8,5", text(d, R.id.expression));
		d.findViewById(R.id.x_button).performClick();
		// The eurodecimal key types the comma.
		keys(d, R.id.digit_1, R.id.eurodecimal, R.id.digit_5, R.id.semi_colon, R.id.digit_2, R.id.ok_button);
		assertEquals("1,5;2", value(t, "Rooms (length;width ft)"));
	}

	// With 1.234,5 separators the number dialog takes typed characters only, and "last" in its style.
	@Test
	public void europeanNumberDialogKeysAndLastValue() throws Exception {
		setPref(R.string.pref_separator_mode, "1");
		Activity t = open("Loan payment");
		Dialog d = tap(t, "Loan amount");
		keys(d, R.id.digit_1, R.id.eurodecimal, R.id.digit_5);
		// The arrow key only moves the cursor, so the expression is unchanged.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("1,5", text(d, R.id.expression));
		// After = and last, the expression is still 1,5, written in the comma style.
		math(d, "=");
		math(d, "last");
		assertEquals("1,5", text(d, R.id.expression));
		keys(d, R.id.ok_button);
		// The amount is shown with comma decimals.
		assertEquals("1,50", value(t, "Loan amount"));
	}

	// A name listed after a longer name that starts the same still gets the onEnter list.
	@Test
	public void onEnterNameAfterLongerNameWithSameStart() throws Exception {
		splash();
		TemplateEditorModel m = new TemplateEditorModel();
		m.setName("Yearly");
		// "\\n" puts a backslash and an n into the equation text, not a line break.
		m.setEquation("Amount:Number amount default:1200\\nMonths:Number months default:12\\n"
				+ "Monthly:Number payment = payment = amount/months\\nYearly:Number pay = pay = 12*amount/months\\n"
				+ "onEnter: amount, payment, pay");
		DatabaseHelper.getInstance(null).saveTemplate("test", m);
		Activity t = open("Yearly");
		// Yearly 2,400 gives 2,400 = 12·amount/12, so Amount is 2,400, and Monthly is 2,400/12 =
		// 200, although "pay" comes after "payment" in the onEnter list.
		keys(tap(t, "Yearly"), R.id.digit_2, R.id.digit_4, R.id.digit_0, R.id.digit_0, R.id.ok_button);
		assertEquals("2,400", value(t, "Amount"));
		assertEquals("200", value(t, "Monthly"));
	}
}
