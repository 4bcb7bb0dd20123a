/*
 * Tests the app's network paths against an AppServices instance started for each test with a
 * latest and an oldest version. It covers the version check's dialogs and the events they record,
 * item images fetched into AppData.icons and drawn on the cards, signup through InitialUserSignup
 * with its empty-email, timeout and no-service outcomes, and tracking of a social link. Because
 * these calls run on background threads, the tests wait through the polling helpers of
 * YolasTestSupport instead of asserting at once.
 */
package com.ellafen.yolas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(YolasTestSupport.Runner.class)
public class AppServicesTest extends YolasTestSupport {

	private static final String CRITICAL = "Please upgrade to the latest version to continue using this app.";
	private static final String BENIGN = "There is an optional upgrade to this app available now.";

	@Test
	public void theVersionCheckWarnsAsTheServicesAnswer() throws Exception {
		// Each round starts a service with a different latest and oldest pair and relaunches with
		// the version check on; the dialog expected follows from how the app's version compares
		// with that pair.
		startServices("2.0", "1.5");
		OpeningActivity activity = launch(true, true).get();
		waitForDialog(CRITICAL);
		waitForEvent("Critical Update");
		press(dialog(CRITICAL), DialogInterface.BUTTON_POSITIVE);
		Intent market = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.ellafen.yolas", market.getDataString());
		// The service is stopped before the next round starts its own, so each round answers from
		// a fresh one.
		services.stop();

		startServices("1.4", "1.0");
		launch(true, true);
		waitForDialog(BENIGN);
		waitForEvent("Benign Update");
		services.stop();

		startServices("1.3", "1.0");
		launch(true, true);
		waitForEvent("No Update");
		// launch resets the shown dialogs, so both nulls mean this round showed neither upgrade
		// dialog.
		assertNull(dialog(CRITICAL));
		assertNull(dialog(BENIGN));
	}

	@Test
	public void itemImagesAreFetchedAndDrawnOnTheCards() throws Exception {
		startServices("1.3", "1.0");
		// Clearing the map first means the assertions below prove that this launch fetched the
		// images.
		AppData.icons.clear();
		OpeningActivity activity = launch(true, false).get();

		for (String item : new String[] {"Coffee", "Smoothie", "Dollar", "Bagel", "Lunch"}) {
			// Each item needs four images, keyed by item name plus one of these suffixes.
			for (String size : new String[] {"m", "s", "emptym", "emptys"}) {
				assertNotNull(item + size, AppData.icons.get(item + size));
			}
		}
		// assertSame checks that the card draws the very bitmap stored in the map, not just an
		// equal one.
		assertSame(AppData.icons.get("Coffees"), bitmap(card(activity, 0), 1));
		assertSame(AppData.icons.get("Coffeeemptys"), bitmap(card(activity, 0), 2));
		assertSame(AppData.icons.get("Lunchm"), bitmap(card(activity, 4), 1));
	}

	/**
	 * The index counts ImageViews depth-first from the card, in the order views returns them.
	 */
	private static Bitmap bitmap(View card, int index) {
		return ((BitmapDrawable) views(card, ImageView.class).get(index).getDrawable()).getBitmap();
	}

	@Test
	public void aFilledFormSignsTheUserUp() throws Exception {
		startServices("1.3", "1.0");
		InitialUserSignup signup = Robolectric.buildActivity(InitialUserSignup.class).setup().get();
		((EditText) signup.findViewById(R.id.emailField1)).setText("ann@example.com");
		((EditText) signup.findViewById(R.id.zipcodeField1)).setText("10001");
		signup.findViewById(R.id.ellafenSignupButton).performClick();

		waitForDialog("You're All Signed Up!");
		assertEquals(1, services.users.size());
		String id = services.users.keySet().iterator().next();
		assertTrue(services.users.get(id).contains("\"email\":\"ann@example.com\""));
		// The id saved under "t_mobile_user" must be the key under which the service recorded the
		// user.
		assertEquals(id, signup.getSharedPreferences("data", Context.MODE_PRIVATE).getString("t_mobile_user", ""));
		press(dialog("You're All Signed Up!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(OpeningActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
	}

	@Test
	public void anEmptyEmailIsRefusedAndNothingIsSent() throws Exception {
		startServices("1.3", "1.0");
		InitialUserSignup signup = Robolectric.buildActivity(InitialUserSignup.class).setup().get();
		// Nothing is typed, so the email field is empty when the button is pressed.
		signup.findViewById(R.id.ellafenSignupButton).performClick();

		assertNotNull(dialog("An email address is required."));
		assertTrue(services.users.isEmpty());
	}

	@Test
	public void aSignupWithNoAnswerIn10SecondsTimesOutAndOneWithNoServiceFails() throws Exception {
		// A local socket on port 443 that accepts connections into its backlog but never reads or
		// answers, so the signup request can only time out; no AppServices is started in this
		// test.
		ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		InitialUserSignup signup = Robolectric.buildActivity(InitialUserSignup.class).setup().get();
		try {
			((EditText) signup.findViewById(R.id.emailField1)).setText("ann@example.com");
			signup.findViewById(R.id.ellafenSignupButton).performClick();

			waitForDialog("Timeout. Check your Web Connection!");
			assertNull(dialog("You're All Signed Up!"));
		} finally {
			silent.close();
		}

		// The socket is closed by now, so the second attempt finds no service and fails instead of
		// timing out.
		press(dialog("Timeout. Check your Web Connection!"), DialogInterface.BUTTON_POSITIVE);
		signup.findViewById(R.id.ellafenSignupButton).performClick();
		waitForDialog("Signup failed. Check your Web Connection!");
		assertNull(dialog("You're All Signed Up!"));
	}

	@Test
	public void aSocialLinkIsTrackedAtTheEventsService() throws Exception {
		startServices("1.3", "1.0");
		OpeningActivity activity = launch(true, false).get();
		shadowOf(locationChooser()).clickOnItem(0);
		button(activity.findViewById(R.id.socialMediaLinearLayout), 2).performClick();

		// The match is a substring of the JSON text of all recorded events.
		waitForEvent("\"t_action\":\"Viewed Website\"");
		assertTrue(services.events.toString().contains("\"actionDescription\":\"twitter\""));
	}

	private void waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(message) != null;
			}
		});
	}
}
