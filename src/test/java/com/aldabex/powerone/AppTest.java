/*
 * Gives the screen tests a shared base. Before each test it empties LIFECYCLES and sets the
 * _instance fields of DatabaseHelper and GlobalVariableUtils to null, so the next getInstance
 * builds them again. Tests usually go splash, then launch, then start: each builds activities with
 * Robolectric, keeps the controller of every started screen in LIFECYCLES, and idles the main
 * looper so posted work runs. pickOnMoreScreen needs a calculator that came from start(), because
 * it looks up that activity's controller.
 */
package com.aldabex.powerone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.utils.GlobalVariableUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Base of the screen tests: each test starts from a fresh install, and the app's singletons,
 * which outlive a test in the shared sandbox, are dropped first.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AppTest.ManagedDialogs.class)
public abstract class AppTest {

	/** The lifecycle of each activity that start() made. */
	private static final Map<Activity, ActivityController<? extends Activity>> LIFECYCLES = new HashMap<>();

	/**
	 * Robolectric's own showDialog calls onCreateDialog(id) without the Bundle, which the template
	 * screen does not override; this lets Activity's managed dialogs run as on a device.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The activity this shadow is attached to; Reflector needs it to reach the framework
		 * methods.
		 */
		@RealObject Activity real;

		@ForType(Activity.class)
		interface Framework {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void dismissDialog(int id);
			@Direct void removeDialog(int id);
		}

		/**
		 * Calls the framework showDialog with the Bundle, which goes on to onCreateDialog(id,
		 * args) and the activity's managed-dialog bookkeeping.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(Framework.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			Reflector.reflector(Framework.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(Framework.class, real).removeDialog(id);
		}
	}

	@Before
	public void freshInstall() throws Exception {
		// Controllers from an earlier test must not be found by pickOnMoreScreen, and the static
		// map would otherwise keep their activities referenced.
		LIFECYCLES.clear();
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, GlobalVariableUtils.class }) {
			// Both classes must declare a static field named _instance, or every test fails here
			// with NoSuchFieldException; a null target works because the field is static.
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Stores a setting the way the settings screen does: a string under the key's text. */
	protected static void setPref(int key, String value) {
		Context ctx = RuntimeEnvironment.getApplication();
		// commit writes at once, so a screen started right after this call reads the value.
		ctx.getSharedPreferences(PowerOnePreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(ctx.getString(key), value).commit();
	}

	/** Starts the launcher activity, which prepares the database, and runs its splash delay. */
	protected static Activity splash() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three seconds of looper time lets the delayed start of the next screen fire; launch
		// relies on getNextStartedActivity finding it.
		idle(3);
		return splash;
	}

	/** Starts the app from its launcher activity and returns the screen the splash opens. */
	protected static Activity launch() throws Exception {
		// The splash activity itself is not put in LIFECYCLES; only the screen it opens is.
		return start(shadowOf(splash()).getNextStartedActivity());
	}

	/** Creates, starts and resumes the activity an intent names. */
	protected static Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must be explicit; an implicit
		// one has no component and fails here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> a = Robolectric.buildActivity(cls, intent).setup();
		// Kept so pickOnMoreScreen can later pause, stop, restart and resume this activity.
		LIFECYCLES.put(a.get(), a);
		// Runs work the screen posted while being created or resumed, before the test looks at it.
		idle(0);
		return a.get();
	}

	protected static void idle(int seconds) {
		// idleFor moves the paused looper's clock forward and runs every task due by then; with 0
		// only tasks already due run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Clicks the views with these ids in turn. */
	protected static void press(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
			idle(0);
		}
	}

	/**
	 * Presses More on the given keypad of the calculator, starts the More screen it asks for, taps
	 * a view there (a row of a section, or with section 0 a view by id) and hands the result back.
	 * The calculator is paused and stopped meanwhile, and resumes after the result, as on a device.
	 */
	protected static Activity pickOnMoreScreen(Activity calc, int keypad, int section, int row) throws Exception {
		// The lookup goes keypad first and then its own more view, so the right keypad's button is
		// clicked.
		calc.findViewById(keypad).findViewById(R.id.more).performClick();
		ShadowActivity.IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		// Same order as on a device: the caller pauses, the new screen is created and resumed,
		// then the caller stops.
		LIFECYCLES.get(calc).pause();
		Activity more = start(started.intent);
		LIFECYCLES.get(calc).stop();
		// With section 0, row is itself a view id looked up in the whole screen; otherwise it is
		// looked up inside the section view.
		View pick = section == 0 ? more.findViewById(row) : more.findViewById(section).findViewById(row);
		pick.performClick();
		// The pick must finish the More screen; only then is its result code and data set for the
		// calculator.
		assertTrue(more.isFinishing());
		// receiveResult hands the More screen's result to the calculator's onActivityResult,
		// matched by the intent that started it.
		shadowOf(calc).receiveResult(started.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		// restart then resume brings the calculator back after it has the result, as on a device.
		LIFECYCLES.get(calc).restart().resume();
		idle(0);
		return more;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
