package com.torsazo.appstore.client2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.controller.NavigationDataCacheController;
import com.torsazo.appstore.server.StoreServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the start: the store stand-in, fresh app singletons, launching
 * the activities that the app starts, and running the main looper while the network answers.
 */
public final class AppHost {

	/** The app's singletons keep their first context and listener; each run starts without them. */
	private static final String[] SINGLETONS = { "api.ApiClient", "controller.LaunchController",
			"controller.NavigationsController", "controller.SearchController", "controller.CollectController",
			"controller.DetailController", "controller.ManageLocalAppsController", "appmanager.AppManagerImpl",
			"download.AppDownloadManager", "usermanager.service.UserInfoManager", "login.AppStoreClientLogic" };

	public static void reset() throws Exception {
		StoreServer.start();
		StoreServer.reset();
		// The JDK reads the hosts file through an interruptible channel: a lookup on an interrupted
		// thread fails, and is cached as failed. The app interrupts its request threads (ApiClient
		// restarts its queue on each call), so the names are looked up here and kept for the run
		// (sun.net.inetaddr.ttl=-1).
		for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file")))) {
			InetAddress.getByName(line.split(" ")[1]);
		}
		NavigationDataCacheController.getInstance().clear();
		// The device's data directory of the app, where its code writes by absolute path.
		new File("/data/data/" + context().getPackageName()).mkdirs();
		for (String name : SINGLETONS) {
			for (Field f : Class.forName("com.torsazo.appstore.client2." + name).getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
						&& f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, the network answering meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on, for the app's delayed messages. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches the intent's activity, with the controller that pauses, stops and destroys it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T launch(Intent intent) {
		return AppHost.<T>controller(intent).get();
	}

	/** Waits for the activity that the given one starts, and launches it with its controller. */
	public static <T extends Activity> ActivityController<T> nextController(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return controller(started[0]);
	}

	/** Waits for the activity that the given one starts, and launches it. */
	public static <T extends Activity> T next(Activity from) {
		return AppHost.<T>nextController(from).get();
	}

	/** The app's launcher intent. */
	public static Intent launcher() {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertNotNull(launcher);
		return launcher;
	}

	/** The activity of the app's launcher intent, run past its one-second delay. */
	public static Activity welcome() {
		Activity welcome = launch(launcher());
		advance(1000);
		return welcome;
	}

	/** The app's start: its launcher intent, the welcome flow, then the main screen with its tabs. */
	public static MainActivity startApp() {
		return next(welcome());
	}
}
