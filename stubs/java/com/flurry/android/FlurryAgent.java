package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here. It holds only the two calls
 * the app makes, and records and sends nothing.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
