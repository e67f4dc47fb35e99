package com.aldabex.powerone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.aldabex.powerone.controllers.CalculatorController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CalculatorScreenTest {
	@Test
	public void splashOpensCalculatorWhoseKeysType() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(CalculatorController.class.getName(), intent.getComponent().getClassName());

		Activity calc = Robolectric.buildActivity(CalculatorController.class, intent).setup().get();
		View seven = calc.findViewById(R.id.digit_7);
		assertTrue(seven instanceof Button);
		assertTrue(seven.isShown());
		assertNotNull(calc.findViewById(R.id.expression));

		for (int id : new int[] { R.id.digit_1, R.id.add, R.id.digit_2 }) {
			calc.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1+2", ((EditText) calc.findViewById(R.id.standard_input)).getText().toString());
	}
}
