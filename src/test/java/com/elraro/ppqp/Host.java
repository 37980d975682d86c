package com.elraro.ppqp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.elraro.core.utils.SharedPreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part that Robolectric leaves to its caller: runs the main looper while the app's
 * threads work, creates the BindService that the app binds, and starts the activities it asks for.
 */
public class Host {
	/**
	 * Clears what the app keeps from one run to the next in this JVM (its statics and settings), and
	 * mounts the device's external storage.
	 */
	public static void reset() {
		// The tests write and read files under external storage, so it is mounted before each one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ClientApplication.mHasShowExpiredDialog = false;
		ClientApplication.mExpireTime = null;
		for (String key : new String[] { "exec_time", "exec_flag", "initdata" }) {
			SharedPreferencesUtils.removeSharedPref(RuntimeEnvironment.getApplication(), key);
		}
	}

	/** Sets up the real BindService and hands its binder to the app's bind call, as Android does. */
	public static BindService bindService() {
		BindService service = Robolectric.setupService(BindService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindService.class);
		// Maps the bind intent to the real service's binder; without it the app's bind call would
		// receive no binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(RuntimeEnvironment.getApplication(), BindService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper, with its clock, until the condition holds or 15 s have passed. */
	public static boolean pump(BooleanSupplier condition) {
		// 150 rounds of 100 ms of looper time plus 100 ms of wall-clock sleep, so at most about 15
		// s of both.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// idleFor only moves the looper's clock; the sleep gives the app's background
				// threads (HTTP, files) real time to work.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and reports the condition as not met.
				return false;
			}
		}
		return false;
	}

	/** The next activity intent the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of the class and gives its intent. */
	public static Intent nextStarted(Class<?> cls) {
		return next(intent -> intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()));
	}

	/** Waits for the app to ask Android for an activity with the action and gives its intent. */
	public static Intent nextStarted(String action) {
		return next(intent -> action.equals(intent.getAction()));
	}

	private static Intent next(Predicate<Intent> wanted) {
		Intent[] found = new Intent[1];
		assertTrue("no such activity started", pump(() -> {
			Intent intent;
			// Intents that don't match are taken off the queue and dropped, so later nextStarted
			// calls never see them.
			while (found[0] == null && (intent = nextStarted()) != null) {
				found[0] = wanted.test(intent) ? intent : null;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Starts the activity of the intent as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component; an action-only intent throws NullPointerException here.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
