/*
 * Test helper that stands in for Android around the app. It keeps one instance per service class:
 * bind calls reach that instance's binder, and started intents go to its onStartCommand through
 * pump. launch finds a screen by its launcher entry, starts it and pumps. waitFor pumps repeatedly
 * until a condition holds. rowTitles lays a screen's list out and reads its row titles.
 */
package com.ixbelix.hitss.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: screens start from their launcher entries, and every
 * service the app starts or binds is created once and then handed each intent, as the system would.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so binds and starts for one class reach the same object.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Increases with each delivered start, so every onStartCommand gets its own id, as the system
	 * would give.
	 */
	private int startId;

	AppHost() {
		// A fresh process: no receiver of an earlier test's screens hears this test's broadcasts.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		// Every data source prepares at once with a 10 s duration unless a test says otherwise.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The screens bind the player with several intents and the cache with a plain one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder(AudioService.class));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), binder(AudioCacheService.class));
	}

	private IBinder binder(Class<? extends Service> cls) {
		// The binder comes from the shared instance, so a bound screen and later started intents
		// reach the same service.
		return service(cls).onBind(new Intent(app, cls));
	}

	/** The one running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> cls) {
		Service service = services.get(cls.getName());
		if (service == null) {
			// create() runs only onCreate; starts are delivered later by pump.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
		}
		return (S) service;
	}

	/** Starts the screen whose launcher entry names the given class, as the home screen would. */
	@SuppressWarnings("unchecked")
	<A extends Activity> ActivityController<A> launch(String simpleName, Intent extras) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		for (ResolveInfo entry : entries) {
			// Matching on "." plus the name keeps "MainActivity" from matching
			// "OtherMainActivity".
			if (entry.activityInfo.name.endsWith("." + simpleName)) {
				Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
				if (extras != null) {
					intent.putExtras(extras);
				}
				Class<A> cls = (Class<A>) Class.forName(entry.activityInfo.name);
				ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
				// Services started while the screen was created get their intents before the test
				// goes on.
				pump();
				return controller;
			}
		}
		throw new ClassNotFoundException("no launcher entry for " + simpleName);
	}

	/** Hands every started service intent to its service, then runs what the main thread has queued. */
	void pump() {
		ShadowApplication shadow = shadowOf(app);
		// At most 50 deliveries per call, so services that keep starting each other can't hold the
		// test forever.
		for (int round = 0; round < 50; round++) {
			// Work queued on the main thread runs before each delivery, so intents it starts are
			// seen in this round.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null) {
				return;
			}
			if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				continue; // Robolectric lists the screens' plain cache bind among the starts
			}
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Pumps until the condition holds; fails after the time-out. */
	void waitFor(String what, BooleanSupplier condition) {
		// Wall-clock limit of 10 s, because conditions may wait on the app's own worker threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The pause gives background threads time to post their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The title lines of the rows the screen shows now. */
	static List<String> rowTitles(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// A fixed exact size makes the RecyclerView create and bind the rows that fit, so only
		// those titles are read.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		return titles;
	}
}
