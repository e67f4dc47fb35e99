/*
 * Runs the app's network jobs against a local HTTP server that VendorServer serves from a
 * temporary copy of its data, which tests edit to change the answers between calls. AsyncTasks
 * never run on their own: holdTasks sends each to the tasks queue, and runTasks drains it, idling
 * the main looper after each so results and follow-on tasks run. Tests usually go serve, startApp,
 * then queue or download, and read results from dialogs, the template list and row views.
 * checkBlog instead polls the stored last-check time until it changes or ten seconds pass.
 */
package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldabex.powerone.controllers.HelpController;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controllers.TemplateLibraryController;
import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.SyncLibrary;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.VendorServer;

public class NetworkJobsTest extends AppTest {
	/**
	 * Each test gets a fresh directory, removed afterwards, for the server's data copy.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A concurrent queue, since tasks may be added from any thread while runTasks polls it.
	 */
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private Path data;
	private AutoCloseable server;

	@Before
	public void holdTasks() {
		// Every AsyncTask executed from now on is only added to tasks; nothing runs until
		// runTasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@After
	public void stopServer() throws Exception {
		// server stays null in tests that never call serve.
		if (server != null)
			server.close();
	}

	/** Starts the stand-in on port 80 with a copy of its data, which a test may edit. */
	private void serve() throws Exception {
		Path src = Path.of("stubs/server/data");
		data = tmp.getRoot().toPath();
		// skip(1) drops the root, which walk returns first; a directory comes before its files, so
		// copying it first creates the empty directory they go into.
		try (Stream<Path> files = Files.walk(src).skip(1)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(src.relativize(f).toString()));
		}
		// Port 80 is the default for http, so URLs without a port, like the one queue builds,
		// reach this server.
		server = VendorServer.start(80, data);
	}

	/** Runs the AsyncTasks started so far, and the ones they start, then the main looper. */
	private void runTasks() {
		// Idling first lets looper work that starts tasks run before the queue is read.
		idle(0);
		// A task may queue more; the loop ends only when idling leaves the queue empty.
		for (Runnable r; (r = tasks.poll()) != null; idle(0))
			r.run();
	}

	/** Starts the app, which prepares the database, and runs the tasks it starts. */
	private void startApp() {
		splash();
		runTasks();
	}

	/** Adds templates for this install the way the library page's add links do. */
	private void queue(String... links) throws Exception {
		for (String link : links)
			try (InputStream in = new URL("http://www.vendor.example/library/add?udid=" + PowerOnePreferences.getAppUUID(app) + "&link=" + link).openStream()) {
				in.readAllBytes();
			}
	}

	private static List<String> rows(View v, List<String> out) {
		// Walks the view tree depth first; each row_label yields "label value", with the row_value
		// from the same parent.
		if (v.getId() == R.id.row_label)
			out.add(((TextView) v).getText() + " " + ((TextView) ((View) v.getParent()).findViewById(R.id.row_value)).getText());
		else if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount(); i++)
				rows(g.getChildAt(i), out);
		return out;
	}

	private static String rows(Activity a) {
		// Rows are joined with | in view order, the form the asserts compare.
		return String.join("|", rows(a.findViewById(R.id.template_container), new ArrayList<>()));
	}

	private static String message() {
		// Reads the newest alert; if none was shown, getLatestAlertDialog gives null and this
		// throws.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString();
	}

	private Activity open(String permalink) throws Exception {
		Template t = DatabaseHelper.getInstance(app).getTemplate(permalink);
		// Both the permalink and the stored template are put in the intent.
		Activity a = start(new Intent(app, TemplateController.class).putExtra("permalink", permalink).putExtra("template", t));
		// Runs the tasks the screen starts on opening, such as fetching the rates shown in its
		// rows.
		runTasks();
		return a;
	}

	private void download(String... links) throws Exception {
		queue(links);
		// The sync gets the same install id that queue put in the add links.
		new SyncLibrary().execute(app, PowerOnePreferences.getAppUUID(app), false, true);
		runTasks();
	}

	/** The names the list shows after the bundled templates. */
	private static List<String> names(Activity list) {
		ListView lv = list.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		// Starts after the bundled templates, counted from the comma list in template_list;
		// getView with no recycled view builds each row, so no layout is needed.
		for (int i = list.getString(R.string.template_list).split(",").length; i < lv.getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.template_name)).getText().toString());
		return out;
	}

	/** Done on the library page opened from the list; returns the list it starts. */
	private Activity libraryDone() throws Exception {
		// With this extra, Done on the library page finishes it and starts the list, as the next
		// lines check.
		Activity lib = start(new Intent(app, TemplateLibraryController.class).putExtra(TemplateLibraryController.EXTRA_FROM_TEMPLATE_LIST, true));
		press(lib, R.id.library_done);
		assertTrue(lib.isFinishing());
		Activity list = start(shadowOf(lib).getNextStartedActivity());
		// Runs whatever tasks the new list starts before it is returned.
		runTasks();
		return list;
	}

	/** Edits a data file of the running stand-in: each pair of texts is a replacement. */
	private void edit(String file, String... fromTo) throws Exception {
		Path f = data.resolve(file);
		// Pairs are applied in order and each replaces every occurrence; an odd count throws
		// ArrayIndexOutOfBoundsException.
		String text = Files.readString(f);
		for (int i = 0; i < fromTo.length; i += 2)
			text = text.replace(fromTo[i], fromTo[i + 1]);
		Files.writeString(f, text);
	}

	@Test
	public void libraryDoneAddsQueuedTemplates() throws Exception {
		serve();
		startApp();
		// Two permalinks are queued for this install; Done must bring both.
		queue("7d41b9e0c5", "a83f2c6d19");
		Activity list = libraryDone();
		assertEquals("2 new templates were downloaded.", message());
		assertEquals(List.of("Tip and split", "Loan payment"), names(list));
	}

	@Test
	public void helpUpdateBringsRevisedTemplate() throws Exception {
		serve();
		startApp();
		download("7d41b9e0c5");
		// The server's copy now has a new title and date, so the update can be seen in the list.
		edit("library/7d41b9e0c5.txt", "Tip and split", "Tip, total and split", "2024-03-12", "2025-01-02");
		Activity list = Robolectric.buildActivity(TemplateListController.class).setup().get();
		press(list, R.id.template_help);
		ActivityController<HelpController> help = Robolectric.buildActivity(HelpController.class, shadowOf(list).getNextStartedActivity());
		press(help.setup().get(), R.id.help_update_button);
		assertTrue(help.get().isFinishing());
		// The finished help screen is taken down before the update's tasks run; the result dialog
		// and new name are then checked.
		help.pause().stop().destroy();
		runTasks();
		assertEquals("1 template was updated.", message());
		assertEquals(List.of("Tip, total and split"), names(list));
	}

	@Test
	public void currencyConvertsAtServerRate() throws Exception {
		serve();
		startApp();
		download("e1c0a7f3b2");
		Activity t = open("e1c0a7f3b2");
		// At a rate of 0.9312, 100 US dollars gives 93.12 euros.
		assertEquals("US dollars 100.00|Euros 93.12|Rates of May 1, 2024", rows(t));
		// The new rate 0.95 should give 95.00 once refreshed.
		edit("rates.txt", "EUR 0.9312", "EUR 0.95");
		press(t, R.id.refresh_button);
		runTasks();
		assertEquals("US dollars 100.00|Euros 95.00|Rates of May 1, 2024", rows(t));
	}

	/** The view of the row with this label. */
	private static View row(Activity a, String label) {
		ArrayList<View> labels = new ArrayList<>();
		// Matches views whose text contains label, ignoring case, so the label must be unique; the
		// first match's parent is the row.
		a.findViewById(R.id.template_container).findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
		return (View) labels.get(0).getParent();
	}

	@Test
	public void emailCarriesResults() throws Exception {
		serve();
		startApp();
		download("7d41b9e0c5");
		Activity t = open("7d41b9e0c5");
		// A single ACTION_UP touch event is sent to the row's equals button to compute that row.
		row(t, "Each pays").findViewById(R.id.equals_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		press(t, R.id.email_button);
		Intent chooser = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("PowerOne results: Tip and split", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Html.toHtml turns the styled body back into HTML so the bold labels can be matched.
		String html = Html.toHtml((Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertTrue(html.contains("<b>Bill:</b> 80.00<br>") && html.contains("<b>Each pays:</b> 46.00</p>"));
		// The template shares its code, so the .p1t file goes along.
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached file is JSON: an array whose first object carries the template title.
		assertEquals("Tip and split", new JSONArray(Files.readString(Path.of(file.getPath()))).getJSONObject(0).getString("title"));
	}

	@Test
	public void libraryShareAttachesP1tThatImportOpens() throws Exception {
		startApp();
		Activity editor = Robolectric.buildActivity(TemplateEditorController.class).setup().get();
		((EditText) editor.findViewById(R.id.template_name)).setText("Floor ²");
		((EditText) editor.findViewById(R.id.template_equation)).setText("useUnits\nLength:Number len mode:Measurement default:12'6\"\n"
				+ "Width:Number wid mode:Measurement default:10'\nArea ft²:Number area mode:Measurement readonly = len*wid");
		// Saving adds the template; it is then the last one getTemplates returns.
		press(editor, R.id.save_button);
		List<Template> all = DatabaseHelper.getInstance(app).getTemplates();
		String link = all.get(all.size() - 1).getPermalink();
		Activity t = open(link);
		String rows = rows(t);
		press(t, R.id.email_button);
		// Item 1 of the sharing choice is the library submission, as the address and subject below
		// show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "library@vendor.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Template for the library: Floor ²", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.getPath().endsWith("/Floor ².p1t"));

		// On an install without the template, opening the file imports it and shows it.
		DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("delete from tmps where permalink = ?", new Object[] { link });
		// ACTION_VIEW on the .p1t uri opens the importer, whose tasks then run.
		Activity imp = Robolectric.buildActivity(FileImportActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
		runTasks();
		Activity opened = start(shadowOf(imp).getNextStartedActivity());
		runTasks();
		assertEquals("Floor ²", text(opened, R.id.template_view_name));
		// The imported template shows the same rows as before sharing.
		assertEquals(rows, rows(opened));
	}

	// The feed's English day and month names are read the same on a phone in another language. The
	// graphics mode gives the test a sandbox of its own, so the app's classes load under German.
	@Test
	@Config(qualifiers = "de")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void freshNewsRaisesNotification() throws Exception {
		serve();
		Files.writeString(data.resolve("feed.txt"), "date: 2025-01-10 09:00\ncategory: News\ntitle: Old news\n\n"
				+ "date: 2025-02-01 12:30\ncategory: Tips\ntitle: Fresh tip\n");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		checkBlog();
		assertEquals(0, shadowOf(nm).size());
		// The first feed had a News entry older than the last check and a newer entry in Tips
		// only, and raised nothing; this appended entry is as new and also in News, and raises
		// one.
		Files.writeString(data.resolve("feed.txt"), "date: 2025-02-01 12:30\ncategory: Tips\ncategory: News\ntitle: Fresh news\n\n", StandardOpenOption.APPEND);
		checkBlog();
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_title), n.tickerText.toString());
	}

	/** Starts the app with the blog last checked at 06:00 UTC on 1 Feb 2025, and waits for the check. */
	private void checkBlog() throws Exception {
		// Stored before the launch so the check compares feed entries against this time.
		long last = Instant.parse("2025-02-01T06:00:00Z").toEpochMilli();
		PowerOnePreferences.setLastBlogCheck(app, last);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(3);
		// Waits up to ten seconds, in 20 ms steps, for the check to store a new time.
		for (long end = System.currentTimeMillis() + 10000; PowerOnePreferences.getLastBlogCheck(app, last) == last && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// A stored time still unchanged after the wait fails the test.
		assertNotEquals(last, PowerOnePreferences.getLastBlogCheck(app, last));
	}

	@Test
	public void withoutServerNothingIsDownloaded() throws Exception {
		startApp();
		Activity list = libraryDone();
		// Without a server, Done shows no dialog and adds nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of(), names(list));
		// A template with rates, when the rates could not be fetched.
		serve();
		download("e1c0a7f3b2");
		// Closing after the download leaves the template stored but its rates unreachable.
		server.close();
		open("e1c0a7f3b2");
		assertEquals(app.getString(R.string.template_requires_internet), message());
	}

	@Test
	public void badAnswersChangeNothing() throws Exception {
		serve();
		startApp();
		download("e1c0a7f3b2");
		Activity t = open("e1c0a7f3b2");
		// Broken data files make the stand-in answer with an error page.
		Files.writeString(data.resolve("rates.txt"), "EUR 0,95\n");
		press(t, R.id.refresh_button);
		runTasks();
		assertEquals("US dollars 100.00|Euros 93.12|Rates of May 1, 2024", rows(t));
		queue("7d41b9e0c5");
		// This template file is incomplete, so Done adds nothing and shows no dialog; the list
		// keeps only the currency template.
		Files.writeString(data.resolve("library/7d41b9e0c5.txt"), "title: Tip\n");
		Activity list = libraryDone();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("Dollars to euros"), names(list));
	}
}
