/*
 * Tests for the template list and the editor. They cover opening a template from the calculator's
 * menu and reopening it at the next start, the restart prompt after a crash, reordering by drag
 * with the order stored as positions, and a drag's write that waits behind a save. They also cover
 * the editor's checks, the filter, deletion, and an edit that survives recreation. Filtering and
 * database writes complete off the main thread, so awaitRows and awaitPosition poll for up to five
 * seconds before they assert.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.database.DatabaseHelper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TemplateListScreenTest extends AppTest {
	/**
	 * Every test begins by running splash(), so the screens built afterwards find what it sets up.
	 */
	@Before
	public void splashPreparesDatabase() {
		splash();
	}

	// The filter runs on its own thread and publishes on the main looper.
	private static void awaitRows(ListView list, int rows) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The do-while sleeps and idles the main looper at least once, even when the count already
		// matches, so a pending publish is applied. After the deadline, the assertion reports the
		// count that was actually reached.
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (list.getCount() != rows && System.currentTimeMillis() < end);
		assertEquals(rows, list.getCount());
	}

	private static String rowName(ListView list, int i) {
		// getView with a null convertView builds a fresh row from the adapter's data, so this
		// reads the adapter, not whatever is on screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.template_name)).getText().toString();
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}

	@Test
	public void menuOpensChosenTemplateWhichTheNextStartReopens() throws Exception {
		Activity calc = launch();
		shadowOf(calc).clickMenuItem(R.id.choose_template);
		Activity screen = start(shadowOf(calc).getNextStartedActivity());
		ListView list = list(screen);
		assertEquals(6, list.getCount());
		assertEquals("Days between dates", rowName(list, 2));
		// The click records the start of the template screen; its intent is used to build the
		// screen just below.
		shadowOf(list).performItemClick(2);
		// leaving the template normally clears the crash flag
		Robolectric.buildActivity(TemplateController.class, shadowOf(screen).getNextStartedActivity()).setup().pause();

		// A fresh start opens the template used last and shows its name.
		Activity again = launch();
		assertEquals("Days between dates", text(again, R.id.template_view_name));

		// the app died inside the template (no pause): the next start asks to start over
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(splash).clearNextStartedActivities(); // starts recorded by earlier screens
		idle(3);
		AlertDialog crashed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.crashed_message), text(crashed, R.id.message));
		// While the crash prompt is shown, nothing has been started yet; the calculator starts
		// only after the positive answer.
		assertNull(shadowOf(splash).getNextStartedActivity());
		crashed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(CalculatorController.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Drags a row by its handle onto another row. */
	private static void drag(ListView list, int from, int to) {
		// getChildAt counts visible children, which match adapter positions only while the list is
		// not scrolled, as with these first rows.
		View src = list.getChildAt(from), dest = list.getChildAt(to);
		// The touch lands one pixel inside the left edge of the drag icon, so it starts on the
		// handle rather than elsewhere in the row.
		float x = src.findViewById(R.id.template_drag_icon).getLeft() + 1;
		// Both y values are the vertical middles of the source and target rows.
		float y = src.getTop() + src.getHeight() / 2f, y2 = dest.getTop() + dest.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y2, 0));
	}

	private static void awaitPosition(DatabaseHelper db, String permalink, int position) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The write happens off the main thread, so the stored position is polled every 10 ms for
		// up to five seconds.
		while (db.getTemplate(permalink).getPosition() != position && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(position, db.getTemplate(permalink).getPosition());
	}

	@Test
	public void dragOnHandleMovesTemplateAndStoresOrder() throws Exception {
		Activity screen = Robolectric.buildActivity(TemplateListController.class).setup().get();
		ListView list = list(screen);
		// Dropped on its own place, the row stays and shows again when the list redraws.
		drag(list, 2, 2);
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).getVisibility());
		// Moving row 1 to row 3 shifts the rows between up by one, so Bill split, which was at 3,
		// is now at 2.
		drag(list, 1, 3);
		assertEquals("Loan payment", rowName(list, 3));
		assertEquals("Bill split", rowName(list, 2));

		DatabaseHelper db = DatabaseHelper.getInstance(screen);
		// Positions are stored as ten times the row index: the row now at index 3 gets 30 and the
		// row at index 2 gets 20.
		awaitPosition(db, "6727b3884c", 30);
		assertEquals(20, db.getTemplate("d32deb9db1").getPosition());

		// In a filtered list the item keeps its shown neighbour in the full list.
		EditText filter = screen.findViewById(R.id.template_list_filter);
		filter.setText("when");
		awaitRows(list, 3);
		assertEquals("Bill split", rowName(list, 1));
		// In the filtered list, Bill split is dropped on the row shown after it.
		drag(list, 1, 2);
		assertEquals("Bill split", rowName(list, 2));
		screen.findViewById(R.id.clear_filter_button).performClick();
		// In the full list, Bill split now follows Currency converter, the neighbour it was
		// dropped on, so it sits at index 5 and is stored as 50, while index 4 is stored as 40.
		awaitRows(list, 6);
		assertEquals("Currency converter", rowName(list, 4));
		assertEquals("Bill split", rowName(list, 5));
		awaitPosition(db, "d32deb9db1", 50);
		assertEquals(40, db.getTemplate("9149edb85e").getPosition());
	}

	// The app's tasks run one after another, so the write of a drag's order can wait behind
	// another; a template saved meanwhile does not lose that order.
	@Test
	public void dragOrderIsStoredWhenATemplateIsSavedBeforeItIsWritten() throws Exception {
		Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
		// The app's tasks are put in this queue instead of being run, so the drag's write is still
		// pending when the new template is saved.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<TemplateListController> lists = Robolectric.buildActivity(TemplateListController.class).setup();
		drag(list(lists.get()), 1, 3);
		press(lists.get(), R.id.add_template_button);
		lists.pause();
		Activity editor = start(shadowOf(lists.get()).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.template_name)).setText("Tip split");
		((EditText) editor.findViewById(R.id.template_equation)).setText("Bill:Number bill default:80");
		press(editor, R.id.save_button);
		// Tasks run in the order they were queued, and the main looper idles after each one, so
		// every result is delivered before the next task runs.
		for (Runnable r; (r = tasks.poll()) != null; idle(0))
			r.run();
		assertEquals(30, DatabaseHelper.getInstance(editor).getTemplate("6727b3884c").getPosition());
	}

	/** OK on the notice that the template was deleted opens the calculator, which stops the screen. */
	private static void okOnDeleted(ActivityController<TemplateController> screen) {
		// The notice must be the deleted-template message; OK must start the calculator, after
		// which the screen is paused and stopped as if the calculator covered it.
		AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.get().getString(R.string.template_deleted_msg), text(deleted, R.id.message));
		deleted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(CalculatorController.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		screen.pause().stop();
	}

	@Test
	public void editorRefusesBadSourceSavesGoodOneThatOpensComputesFiltersAndDeletes() throws Exception {
		ActivityController<TemplateListController> lists = Robolectric.buildActivity(TemplateListController.class).setup();
		Activity screen = lists.get();
		// Pausing the list after Add starts the editor mirrors leaving the list, and
		// lists.resume() later brings it back.
		press(screen, R.id.add_template_button);
		lists.pause();
		Activity editor = start(shadowOf(screen).getNextStartedActivity());
		View save = editor.findViewById(R.id.save_button);
		// Save is enabled from the start; without a name it explains and stays open.
		assertTrue(save.isEnabled());
		save.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
		assertEquals(editor.getString(R.string.name_required), message.getText().toString());

		((EditText) editor.findViewById(R.id.template_name)).setText("Tip split");
		EditText source = editor.findViewById(R.id.template_equation);
		source.setText("Bill:Number bill default:80\nTip:Numbr tip readonly = bill*0.15");
		save.performClick();
		assertFalse(editor.isFinishing());
		message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
		assertEquals("Syntax error: line 2: unknown type 'Numbr'", message.getText().toString());

		source.setText("Bill:Number bill default:80\nTip:Number tip readonly = bill*0.15");
		save.performClick();
		assertTrue(editor.isFinishing());
		// A good save finishes the editor and starts the new template's screen.
		Activity t = start(shadowOf(editor).getNextStartedActivity());
		assertEquals("Tip split", text(t, R.id.template_view_name));
		TemplateScreenTest.pressEquals(t, "Tip");
		// 80 · 0.15 = 12.
		assertEquals("12", TemplateScreenTest.value(t, "Tip"));

		// Back to the list
		lists.resume();
		ListView list = list(screen);
		// Seven rows: the six from before plus the saved template, which is listed last.
		awaitRows(list, 7);
		assertEquals("Calculator", rowName(list, 0));
		assertEquals("Tip split", rowName(list, 6));
		View clear = screen.findViewById(R.id.clear_filter_button);
		// The clear button stays invisible while the filter is empty.
		assertEquals(View.INVISIBLE, clear.getVisibility());

		// Names, descriptions and examples match; the calculator always stays.
		EditText filter = screen.findViewById(R.id.template_list_filter);
		// Matching ignores case, and the Calculator row stays in every result.
		filter.setText("SPLIT");
		awaitRows(list, 3);
		assertEquals("Bill split", rowName(list, 1));
		// "borrow" matches Loan payment through its description or examples, not its name.
		filter.setText("borrow");
		awaitRows(list, 2);
		assertEquals("Loan payment", rowName(list, 1));
		filter.setText("zzz");
		awaitRows(list, 1);
		assertEquals("Calculator", rowName(list, 0));
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		awaitRows(list, 7);
		assertEquals(View.INVISIBLE, clear.getVisibility());

		// Only the user's template offers Delete; it asks first, then leaves the list.
		filter.setText("tip");
		awaitRows(list, 3);
		// The built-in row refuses the long click; only the user's template at row 2 accepts it.
		assertFalse(list.getChildAt(1).performLongClick());
		assertTrue(list.getChildAt(2).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		idle(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the template \"Tip split\"?", text(confirm, R.id.message));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes the row from the filtered list and the template from the database.
		awaitRows(list, 2);
		assertEquals(6, DatabaseHelper.getInstance(screen).getTemplates().size());

		// Its screen, made again, says so and opens the calculator. Back there shows the screen,
		// which says so again, and a template saved meanwhile does not crash it.
		ActivityController<TemplateController> gone = Robolectric.buildActivity(TemplateController.class, t.getIntent()).setup();
		okOnDeleted(gone);
		gone.restart().resume();
		okOnDeleted(gone);
		// Saving another template while that screen exists must not crash it; the count returns to
		// seven.
		editor = Robolectric.buildActivity(TemplateEditorController.class).setup().get();
		((EditText) editor.findViewById(R.id.template_name)).setText("Tip");
		((EditText) editor.findViewById(R.id.template_equation)).setText("Bill:Number bill default:80");
		press(editor, R.id.save_button);
		assertEquals(7, DatabaseHelper.getInstance(screen).getTemplates().size());
	}

	// Edits kept through a re-creation (rotation) still ask to be saved on Back.
	@Test
	public void editorStillAsksToSaveAfterRecreation() {
		ActivityController<TemplateEditorController> editor = Robolectric.buildActivity(TemplateEditorController.class).setup();
		((EditText) editor.get().findViewById(R.id.template_name)).setText("Draft");
		// Recreation keeps the typed name, and Back then asks about saving instead of finishing.
		editor.recreate();
		assertEquals("Draft", text(editor.get(), R.id.template_name));
		editor.get().onBackPressed();
		assertFalse(editor.get().isFinishing());
		assertEquals(editor.get().getString(R.string.template_modified_prompt), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.message));
	}
}
