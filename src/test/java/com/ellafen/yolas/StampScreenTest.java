/*
 * Drives StampScreen from the card buttons through to stored results. open() launches
 * OpeningActivity on a phone with five-finger touch, stampScreenFor presses a card button and
 * builds StampScreen from the intent that press started, and stamp() touches the screen with a
 * given number of fingers. Results are read from the "data" preferences, the bottom text, AppData
 * and the recorded events. The tests cover adding a point and redeeming a full card, adding and
 * redeeming prepaid items and their limits, the one-finger refusal, the hour and location gates,
 * and the coupon page. The gates are static, so the @After method turns both off again.
 */
package com.ellafen.yolas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(YolasTestSupport.Runner.class)
public class StampScreenTest extends YolasTestSupport {

	/**
	 * Positions of the cards in the builder file, as card() expects them.
	 */
	private static final int COFFEE = 0, SMOOTHIE = 1, DOLLAR = 2, BAGEL = 3, LUNCH = 4;

	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<OpeningActivity> opening;
	private SharedPreferences data;

	@After
	public void openTheGates() {
		AppData.timeGateActive = false;
		AppData.locationGateActive = false;
	}

	private OpeningActivity open() throws Exception {
		opening = launch(true, false);
		// The same preferences file StampScreen writes its counters to.
		data = opening.get().getSharedPreferences("data", Context.MODE_PRIVATE);
		return opening.get();
	}

	/** Presses a card's button as a customer would and opens the stamp screen it starts. */
	private StampScreen stampScreenFor(int card, int button) {
		button(card(opening.get(), card), button).performClick();
		// Building StampScreen with the started intent opens it just as the card button would.
		return Robolectric.buildActivity(StampScreen.class, nextStarted(opening.get())).setup().get();
	}

	private static void stamp(StampScreen screen, int fingers) {
		touch(screen.findViewById(R.id.frameLayout1), fingers);
	}

	private static String said(StampScreen screen) {
		return ((TextView) screen.findViewById(R.id.stampBottomText)).getText().toString();
	}

	@Test
	public void aFiveFingerStampAddsAPointThatTheCardShowsOnReturn() throws Exception {
		startServices("1.3", "1.0");
		open();
		StampScreen screen = stampScreenFor(SMOOTHIE, 0);
		assertEquals("Smoothie Card", ((TextView) screen.findViewById(R.id.stampTopText)).getText().toString());

		stamp(screen, 5);
		// The first launch gave one point, so one five-finger stamp makes two.
		assertEquals(2, data.getInt("Card2AscendingCountPoints", 0));
		assertEquals(1, (int) AppData.stampScreenBigNumber);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.secondBigStampDigit).getVisibility());
		// The tracking event is sent on a background thread, so the test waits for it before
		// reading the last event.
		waitForEvent("\"t_action\":\"Stamped Card\"");
		String event = services.events.get(services.events.size() - 1);
		assertEquals("addAscendingContinuous", new JSONObject(event).getJSONObject("t_data").getString("actionDescription"));
		assertEquals("Smoothie", new JSONObject(event).getJSONObject("t_data").getString("itemType"));

		screen.finish();
		((LinearLayout) opening.get().findViewById(R.id.cardScrollerLinearLayout)).removeAllViews();
		opening.pause().resume();
		waitForCards(opening.get());
		assertEquals("2 / 20", texts(card(opening.get(), SMOOTHIE)).get(2));
	}

	@Test
	public void aFullCardIsRedeemedBackToZero() throws Exception {
		open();
		// At 9 points the card is full, so the next stamp resets it; the default of -1 shows the
		// key was really written as 0.
		data.edit().putInt("Card4AscendingCountPoints", 9).commit();
		stamp(stampScreenFor(BAGEL, 0), 5);
		assertEquals(0, data.getInt("Card4AscendingCountPoints", -1));
	}

	@Test
	public void prepaidItemsAreAddedAndRedeemedOneAStamp() throws Exception {
		open();
		// On the lunch card, button 1 adds a prepaid item and button 0 redeems one.
		stamp(stampScreenFor(LUNCH, 1), 5);
		assertEquals(1, data.getInt("Card5Prepaid", 0));
		stamp(stampScreenFor(LUNCH, 0), 5);
		assertEquals(0, data.getInt("Card5Prepaid", -1));
	}

	@Test
	public void theGuardsKeepPrepaidWithinTheCard() throws Exception {
		open();
		button(card(opening.get(), LUNCH), 0).performClick();
		// These limits are checked on the opening screen, which shows a dialog instead of starting
		// the stamp screen.
		assertNotNull(dialog("You don't have any prepaid items! Please add some."));
		data.edit().putInt("Card5Prepaid", 16).commit();
		button(card(opening.get(), LUNCH), 1).performClick();
		assertNotNull(dialog("Please redeem some prepaid items before adding more!"));
		// No intent was started by either press, so no stamp screen opened.
		assertNull(nextStarted(opening.get()));
	}

	@Test
	public void oneFingerIsNotTheStamp() throws Exception {
		open();
		StampScreen screen = stampScreenFor(COFFEE, 0);
		stamp(screen, 1);
		// The count is still the one point from the first launch.
		assertEquals(1, data.getInt("Card1AscendingCountPoints", 0));
		assertEquals("Only the store's stamp can give points.", said(screen));
	}

	@Test
	public void stampsAreRefusedOutsideStoreHoursAndAwayFromTheStore() throws Exception {
		open();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		AppData.timeGateActive = true;
		// The store opens an hour from now, so the current hour is outside: at 14 the window is 15
		// to 16, and at 23 it is 0 to 1, where 23 is at or past the close.
		AppData.storeHours = new JSONObject().put("open", (hour + 1) % 24).put("close", (hour + 2) % 24);
		StampScreen screen = stampScreenFor(COFFEE, 0);
		stamp(screen, 5);
		assertEquals("Stamps are only given during store hours.", said(screen));
		assertEquals(1, data.getInt("Card1AscendingCountPoints", 0));

		AppData.timeGateActive = false;
		AppData.locationGateActive = true;
		LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// A 0.01-degree step in latitude is about 1.1 km, beyond the 500 m radius; the later 0.001
		// step is about 111 m, inside it.
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(AppData.storeLocation.getLatitude() + 0.01);
		far.setLongitude(AppData.storeLocation.getLongitude());
		// A GPS fix is set, so whyNotStamp uses it and does not fall back to the network provider.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
		// The same screen can be stamped again because each touch begins with ACTION_DOWN, which
		// clears stampTaken.
		stamp(screen, 5);
		assertEquals("Stamps are only given at the store.", said(screen));
		assertEquals(1, data.getInt("Card1AscendingCountPoints", 0));

		far.setLatitude(AppData.storeLocation.getLatitude() + 0.001);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
		stamp(screen, 5);
		assertEquals(2, data.getInt("Card1AscendingCountPoints", 0));
	}

	@Test
	public void theDollarCardShowsItsCouponPage() throws Exception {
		open();
		StampScreen screen = stampScreenFor(DOLLAR, 0);
		WebView coupon = (WebView) screen.findViewById(R.id.couponWebView);
		assertEquals(View.VISIBLE, coupon.getVisibility());
		assertEquals("http://www.yolas.example/coupon", shadowOf(coupon).getLastLoadedUrl());
		stamp(screen, 5);
		// The coupon screen has no touch listener, so even a five-finger touch leaves the count at
		// 0.
		assertEquals(0, (int) AppData.stampScreenBigNumber);
	}
}
