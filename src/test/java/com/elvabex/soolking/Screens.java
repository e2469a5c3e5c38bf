package com.elvabex.soolking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts player screens and runs the playlist manager intents they start, since Robolectric does
 * not run started services by itself.
 */
final class Screens {
	private Screens() {
	}

	/**
	 * Starts the screen and runs the manager requests it makes until none is left.
	 */
	static <T extends Activity> T start(Class<T> screen) {
		final T activity = Robolectric.buildActivity(screen).setup().get();
		runManagers();
		return activity;
	}

	/**
	 * Runs each started playlist manager intent through the manager's onHandleIntent and delivers
	 * the broadcasts it sends, until the next started service is no playlist manager.
	 */
	static void runManagers() {
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Delivers posted work first, so services the screen starts are queued before peeking.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Stops at the first other service and leaves it, and all after it, queued.
		while ((intent = application.peekNextStartedService()) != null &&
			intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
			// Taken off the queue before running, so services this manager starts come after it.
			application.getNextStartedService();
			Robolectric.buildIntentService(manager(intent), intent).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Class<? extends IntentService> manager(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
