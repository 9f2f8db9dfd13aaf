package com.cyrotia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyrotia.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part in the tests: what Android does around the app (permissions granted, services
 * created and bound, time passing for background work), plus a fresh user on the local server.
 */
public final class Host {
	private static final AtomicInteger users = new AtomicInteger();
	private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	static {
		// The app reads the server setting once, when its API classes load.
		TestServer.url();
	}

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Registers a new user on the local server, logs in and stores it as the app does. */
	public static User login() {
		TestServer.url();
		String login = "user" + System.nanoTime() % 1000000 + "x" + users.incrementAndGet();
		String error = ServerAPI.registrationToServer(login, login + "@mail.example", "secret");
		if (error != null) {
			throw new IllegalStateException(error);
		}
		User user = ServerAPI.getUserId(login, "secret", app());
		String stored = Utils.userIsLogged(app(), user);
		if (stored != null) {
			throw new IllegalStateException(stored);
		}
		return user;
	}

	/** Creates the service as Android would and answers bindService for it with its binder. */
	public static <T extends Service> T bind(Class<T> serviceClass) {
		ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
		services.add(controller);
		T service = controller.get();
		Intent intent = new Intent(app(), serviceClass);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), serviceClass), service.onBind(intent));
		return service;
	}

	/** Android ends the log service's process: the app's connections to it are told so. */
	public static void logServiceGone() {
		for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
			if (c instanceof LoggerConnection) {
				c.onServiceDisconnected(new ComponentName(app(), LogService.class));
			}
		}
	}

	/** A logged-in user's main screen with its LogService bound. */
	public static MainActivity startMain() {
		grantPermissions();
		bind(LogService.class);
		MainActivity main = show(MainActivity.class, null);
		idle(200);
		return main;
	}

	/** Creates and shows the activity for the intent, as Android would start it. */
	public static <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		activities.add(controller);
		return controller.setup().get();
	}

	/**
	 * Ends the test's activities and services as Android would on leaving, so that their timers
	 * stop and post nothing into the next test.
	 */
	public static void finish() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			try {
				activities.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the test
			}
		}
		for (ServiceController<?> service : services) {
			try {
				service.destroy();
			} catch (RuntimeException e) {
				// already destroyed by the test
			}
		}
		activities.clear();
		services.clear();
	}

	/** Lets background threads work for a while, running what they post to the main looper. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks finished), or fails. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not reached");
				}
				shadowOf(Looper.getMainLooper()).idle();
				sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity that the given one started last, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + " (got " + intent + ")");
		}
		return show(type, intent);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
