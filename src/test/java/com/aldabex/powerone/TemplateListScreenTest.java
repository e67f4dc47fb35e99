package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controllers.TemplateListController;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TemplateListScreenTest extends AppTest {
	@Before
	public void splashPreparesDatabase() {
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	// The filter runs on its own thread and publishes on the main looper.
	private static void awaitRows(ListView list, int rows) throws InterruptedException {
		long end = SystemClock.uptimeMillis() + 5000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (list.getCount() != rows && SystemClock.uptimeMillis() < end);
		assertEquals(rows, list.getCount());
	}

	private static String rowName(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.template_name)).getText().toString();
	}

	@Test
	public void editorSavesTemplateThatListShowsAndFilters() throws Exception {
		Activity editor = Robolectric.buildActivity(TemplateEditorController.class).setup().get();
		View save = editor.findViewById(R.id.save_button);
		// Save is enabled from the start; without a name it explains and stays open.
		assertTrue(save.isEnabled());
		save.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
		assertEquals(editor.getString(R.string.name_required), message.getText().toString());

		((EditText) editor.findViewById(R.id.template_name)).setText("Tip split");
		((EditText) editor.findViewById(R.id.template_equation)).setText("Bill:Number bill default:80\nTip:Number tip readonly = bill*0.15");
		save.performClick();
		assertTrue(editor.isFinishing());

		Activity screen = Robolectric.buildActivity(TemplateListController.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		awaitRows(list, 2);
		assertEquals("Calculator", rowName(list, 0));
		assertEquals("Tip split", rowName(list, 1));
		View clear = screen.findViewById(R.id.clear_filter_button);
		assertEquals(View.INVISIBLE, clear.getVisibility());

		// A filter that matches nothing keeps only the calculator.
		((EditText) screen.findViewById(R.id.template_list_filter)).setText("zzz");
		awaitRows(list, 1);
		assertEquals("Calculator", rowName(list, 0));
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();
		awaitRows(list, 2);
		assertEquals(View.INVISIBLE, clear.getVisibility());
	}
}
