/*
 * The only checks are that no step throws and that the PNG is written. The class of the screen is
 * read from the intent the splash recorded, so the picture follows whichever screen the splash
 * chooses.
 */
package com.aldabex.powerone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, with Robolectric as the host: MainActivity shows the
 * splash, the main looper runs through the splash delay, the screen the splash started is
 * launched, and a PNG of it is written to the path given by -Dstart.png (target/start.png by
 * default), which is printed.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The clock of the paused main looper is moved past the splash delay. If it stopped short,
		// no start would be recorded, next would be null, and getComponent would throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		// Running the pending layout gives the decor view its size. With a width or height of
		// zero, createBitmap would throw.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
	}
}
