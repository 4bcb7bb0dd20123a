/*
 * Gives the test classes a shared base: a runner that loads the HTTP client classes from their own
 * jar, a per-test AppServices with its stop in @After, a launch path that sets the phone's
 * features, running task and version-check flag before building OpeningActivity, polling waits
 * that drive the main looper, and helpers that find dialogs, cards, views, texts, buttons and
 * started intents and that send multi-finger touches.
 */
package com.ellafen.yolas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppServices;

/** What the tests share: the host's setup, the stand-in, and finding what the screens draw. */
public abstract class YolasTestSupport {

	/**
	 * The host as the tests run it: httpclient's org.apache.http classes come from its own jar, not
	 * partly from android-all's few, which do not fit them (its SSLSocketFactory breaks https).
	 */
	public static class Runner extends RobolectricTestRunner {

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage keeps every class under org.apache.http. out of Robolectric's
			// instrumenting class loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected AppServices services;

	/**
	 * Must be called before any launch or action that reaches the service.
	 */
	protected void startServices(String latest, String oldest) throws Exception {
		services = new AppServices(latest, oldest);
		services.start();
	}

	@After
	public void stopServices() {
		// Tests that never started a service leave this null.
		if (services != null) {
			services.stop();
		}
	}

	/** Launches OpeningActivity as the phone would, on a phone with 5-finger touch unless told otherwise. */
	protected ActivityController<OpeningActivity> launch(boolean jazzhands, boolean checkVersion) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The multitouch feature is set on every launch, so a false from one test never carries
		// into another launch.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, jazzhands);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, OpeningActivity.class);
		// Anything asking the ActivityManager for running tasks sees OpeningActivity on top.
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		Field check = OpeningActivity.class.getDeclaredField("needsToCheckVersion");
		check.setAccessible(true);
		// The field is static, so it is set with a null target.
		check.set(null, checkVersion);
		// Clears the dialogs of earlier launches, so dialog() only finds those of this launch.
		ShadowDialog.reset();
		ActivityController<OpeningActivity> controller = Robolectric.buildActivity(OpeningActivity.class).setup();
		waitForCards(controller.get());
		return controller;
	}

	/** Waits until ImageDownloader has drawn the logo card and every card. */
	protected void waitForCards(final OpeningActivity activity) throws Exception {
		final LinearLayout cards = (LinearLayout) activity.findViewById(R.id.cardScrollerLinearLayout);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The logo card adds one child, so five builder cards mean six children.
				return cards.getChildCount() == AppData.cards.length() + 1;
			}
		});
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Each pass idles the main looper, so work posted from background threads runs, then
		// sleeps 20 ms; after 20 seconds the assertion fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected void waitForEvent(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matches against the joined text of all recorded events, so any substring of any
				// one event counts.
				return services.events.toString().contains(text);
			}
		});
	}

	/** The showing alert dialog with this message, or null. */
	protected static AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).equals(message)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog locationChooser() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The location chooser is taken to be the first shown dialog that has list items.
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getItems() != null) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** The card at this index in the builder file (the logo card comes first). */
	protected static ViewGroup card(OpeningActivity activity, int index) {
		// Child 0 is the logo card, hence index plus one.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.cardScrollerLinearLayout)).getChildAt(index + 1);
	}

	/**
	 * Collects matches depth-first, each parent before its children, starting with root itself.
	 */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class)) {
			// Button is a TextView, so buttons are left out on purpose.
			if (!(view instanceof Button)) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	protected static Button button(View root, int index) {
		return views(root, Button.class).get(index);
	}

	protected static Intent nextStarted(android.app.Activity activity) {
		// Each call takes the next started intent off the queue and returns null when none is
		// left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Touches the view with this many fingers at once, then lifts them. */
	protected static void touch(View view, int fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 50 + 20 * i;
			coords[i].y = 100;
		}
		// The first finger sends ACTION_DOWN with one pointer; each later one sends
		// ACTION_POINTER_DOWN with its index shifted into the action and all fingers so far as
		// pointers, so five fingers give events with one to five pointers.
		for (int down = 1; down <= fingers; down++) {
			int action = down == 1 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_POINTER_DOWN | ((down - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, down, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// A single ACTION_UP with one pointer ends the gesture; no pointer-up events are sent for
		// the other fingers.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
