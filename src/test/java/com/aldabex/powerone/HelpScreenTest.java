/*
 * Opens the help screen from the calculator menu, from the template list and from a direct intent,
 * and checks the HTML it loads into its WebView. page reads Robolectric's record of the last
 * loadDataWithBaseURL call, so after the example toggle it returns the new page. Every page begins
 * with the stylesheet link held in CSS.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.aldabex.powerone.controllers.HelpController;
import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.templates.Template;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpScreenTest extends AppTest {

	/**
	 * The asserts compare from the start of the loaded data, so each expected page begins with
	 * this link.
	 */
	private static final String CSS = "<link rel='stylesheet' type='text/css' href='primary.css' />";

	private static String page(Activity help) {
		return shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void calculatorHelpShowsOverviewThenExamples() throws Exception {
		Activity calc = launch();
		shadowOf(calc).clickMenuItem(R.id.show_help);
		Activity help = start(shadowOf(calc).getNextStartedActivity());
		assertEquals(help.getString(R.string.help), text(help, R.id.help_title));
		assertTrue(page(help).startsWith(CSS + "<section>Calculator</section>Type an expression"));
		press(help, R.id.help_example_toggle);
		assertTrue(page(help).startsWith(CSS + "<section>Arithmetic</section>12+3*4 = 24<br/>"));
	}

	@Test
	public void backFromListHelpReturnsToList() throws Exception {
		// splash runs first so the database is prepared before the list screen reads it.
		splash();
		Activity list = Robolectric.buildActivity(TemplateListController.class).setup().get();
		press(list, R.id.template_help);
		Activity help = start(shadowOf(list).getNextStartedActivity());
		// Back is sent as a down and an up event; the help screen then finishes and starts the
		// list again, as the next assert checks.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		assertEquals(TemplateListController.class.getName(),
				shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void templateMarkupBecomesHtml() throws Exception {
		// Per the expected page: !!Tip!! becomes a section heading, <b> is escaped as &#60;b>, a
		// double \n becomes <p/>, [[text|host]] a link, [[file width]] an image, and only the
		// iphone block is kept.
		Template t = new Template("abc", "Tip", 1,
				"!!Tip!!\\nBill<b>\\n\\nSee [[Site|example.org]] [[pic.png 120]]{ipad_begin}wide{ipad_end}{iphone_begin}narrow{iphone_end}",
				null, "", 0, false, false, false, false);
		Activity help = start(new Intent(RuntimeEnvironment.getApplication(), HelpController.class)
				.putExtra(HelpController.EXTRA_HELP_TYPE, HelpController.HELP_TYPE_TEMPLATE).putExtra("template", t));
		assertEquals(CSS + "<section>Tip</section>Bill&#60;b><p/>See <a href='http://example.org'>Site</a> "
				+ "<img src='pic.png' width='120px'/>narrow", page(help));
		press(help, R.id.help_example_toggle);
		String examples = page(help);
		assertTrue(examples.contains(">" + help.getString(R.string.help_get_started) + "</a>"));
		// With no examples the page ends in the stylesheet link followed by the no_examples text.
		assertTrue(examples.endsWith(CSS + help.getString(R.string.no_examples)));

		// The other size's end marker without its start marker stays as text.
		t = new Template("abd", "Tip", 1, "Tip{ipad_end}", null, "", 0, false, false, false, false);
		help = start(new Intent(RuntimeEnvironment.getApplication(), HelpController.class)
				.putExtra(HelpController.EXTRA_HELP_TYPE, HelpController.HELP_TYPE_TEMPLATE).putExtra("template", t));
		assertEquals(CSS + "Tip{ipad_end}", page(help));
	}
}
