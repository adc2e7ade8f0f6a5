package cc.lanreria.meecomposer.free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Runs the app as the device does for the tests: the main screen loads the sounds first, and the
 * other screens start from the intents it sends.
 */
class AppRunner {
	static void idle() {
		// Runs the tasks already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 10000 ms is the ten-second limit.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// The sleep lets background threads progress between looper runs.
			Thread.sleep(10);
			idle();
		}
	}

	/** Starts the launcher activity and waits for its loading task to show the list. */
	static ActivityMain startMain() throws Exception {
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// scoreAdapter being set marks the loading task as done.
		waitFor(() -> main.scoreAdapter != null);
		return main;
	}

	/** Starts the activity that the given activity asked for last. */
	static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each start can be claimed
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Also fails when a different activity was started.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("no " + type.getSimpleName() + " started");
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}
}
