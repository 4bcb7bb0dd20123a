/*
 * Tests what OpeningActivity draws and starts, using launches from YolasTestSupport with the
 * version check off and no AppServices running. It covers the first-launch welcome and free
 * points, the warning on a phone without five-finger touch, each card kind's texts and images, the
 * arrows that follow scrolling, the signup offer on later launches, the social buttons of the
 * chosen location and the intents they start, the card detail dialogs, and the move to FailScreen
 * when the builder file cannot be found. Card indices follow the builder file, with the logo card
 * skipped by card().
 */
package com.ellafen.yolas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(YolasTestSupport.Runner.class)
public class OpeningActivityTest extends YolasTestSupport {

	@Test
	public void firstLaunchDrawsEveryCardKindAndGivesAPointOnEachCard() throws Exception {
		// Launching without the multitouch feature should bring the compatibility warning along
		// with the welcome dialog.
		OpeningActivity activity = launch(false, false).get();

		assertNotNull(dialog("Thanks for downloading! Here are some free points to get you started!"));
		assertNotNull(dialog("Sorry, but this app requires more Android features than this phone currently has. The stamp will not work as-is, so check back for a compatibility upgrade in the future."));
		SharedPreferences data = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Every one of the five cards starts with exactly one point.
		for (String cardID : new String[] {"1", "2", "3", "4", "5"}) {
			assertEquals(1, data.getInt("Card" + cardID + "AscendingCountPoints", 0));
		}
		// texts leaves Buttons out and lists the other TextViews depth-first, so each list is that
		// card's labels in layout order.
		assertEquals(List.of("Coffee Card", "See Details"), texts(card(activity, 0)));
		assertEquals(List.of("Smoothie Card", "See Details", "1 / 20"), texts(card(activity, 1)));
		assertEquals(2, views(card(activity, 2), ImageView.class).size());
		assertEquals(List.of("Bagel Card"), texts(card(activity, 3)));
		assertEquals(1 + 9 + 1, views(card(activity, 3), ImageView.class).size());
		assertEquals(List.of("prepay"), texts(card(activity, 4)));

		ObservableScrollView scroller = (ObservableScrollView) activity.findViewById(R.id.cardScrollView);
		ImageView up = (ImageView) activity.findViewById(R.id.up_arrow);
		ImageView down = (ImageView) activity.findViewById(R.id.down_arrow);
		// Scrolling goes through ObservableScrollView's listener: away from the top the up arrow
		// is opaque and the down arrow hidden, and back at 0 they swap.
		scroller.scrollTo(0, 40);
		assertEquals(255, up.getImageAlpha());
		assertEquals(0, down.getImageAlpha());
		scroller.scrollTo(0, 0);
		assertEquals(0, up.getImageAlpha());
		assertEquals(255, down.getImageAlpha());
	}

	@Test
	public void laterLaunchWithoutAUserOffersTheSignup() throws Exception {
		// The first launch uses up the first-launch state, so the second launch is seen as a later
		// one.
		launch(true, false);
		OpeningActivity activity = launch(true, false).get();

		assertNull(dialog("Thanks for downloading! Here are some free points to get you started!"));
		assertNull(dialog("Sorry, but this app requires more Android features than this phone currently has. The stamp will not work as-is, so check back for a compatibility upgrade in the future."));
		press(dialog("Get emails about the latest deals!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(InitialUserSignup.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void theChosenLocationDrawsItsOwnSocialIcons() throws Exception {
		OpeningActivity activity = launch(true, false).get();
		LinearLayout social = (LinearLayout) activity.findViewById(R.id.socialMediaLinearLayout);

		// The location chooser is the shown dialog with list items, and item 1's location has
		// exactly two social buttons.
		shadowOf(locationChooser()).clickOnItem(1);
		assertEquals(2, social.getChildCount());
		button(social, 0).performClick();
		assertEquals("tel:5555550199", nextStarted(activity).getDataString());
	}

	@Test
	public void seeDetailsShowsTheCardDetails() throws Exception {
		OpeningActivity activity = launch(true, false).get();

		button(card(activity, 0), 1).performClick();
		// Pressing the button dismisses this dialog before the next card's details are opened.
		press(dialog("Buy ten coffees and the next one is on us."), DialogInterface.BUTTON_POSITIVE);
		button(card(activity, 1), 1).performClick();
		assertNotNull(dialog("Every smoothie fills the bar; a full bar is a free smoothie."));
	}

	@Test
	public void socialLinksAndTheLogoCardReachTheirPages() throws Exception {
		OpeningActivity activity = launch(true, false).get();
		shadowOf(locationChooser()).clickOnItem(0);
		LinearLayout social = (LinearLayout) activity.findViewById(R.id.socialMediaLinearLayout);

		button(social, 0).performClick();
		Intent call = nextStarted(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5555550100", call.getDataString());

		button(social, 1).performClick();
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent is wrapped in a chooser and carried in its EXTRA_INTENT extra.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("downtown@yolas.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		button(social, 2).performClick();
		// The intent OpeningActivity started is used to build NetworkViewer, so the test sees the
		// page its WebView actually loads.
		WebView twitter = (WebView) Robolectric.buildActivity(NetworkViewer.class, nextStarted(activity)).setup().get()
				.findViewById(R.id.contactwebview);
		assertEquals("http://twitter.example/yolasdowntown", shadowOf(twitter).getLastLoadedUrl());
		assertEquals("silly_that_i_have_to_do_this", twitter.getSettings().getUserAgentString());

		// Button 0 of the card list belongs to the logo card, which comes before every builder
		// card.
		button(activity.findViewById(R.id.cardScrollerLinearLayout), 0).performClick();
		WebView website = (WebView) Robolectric.buildActivity(NetworkViewer.class, nextStarted(activity)).setup().get()
				.findViewById(R.id.contactwebview);
		assertEquals("http://www.yolas.example/", shadowOf(website).getLastLoadedUrl());
	}

	@Test
	public void aMissingBuilderFileEndsOnTheFailScreen() throws Exception {
		String appName = AppData.APP_NAME;
		// APP_NAME is static, so it is put back in finally, or the later tests would also find no
		// builder file.
		AppData.APP_NAME = "missing";
		try {
			OpeningActivity activity = launch(true, false).get();
			Intent fail = nextStarted(activity);
			assertEquals(FailScreen.class.getName(), fail.getComponent().getClassName());
			FailScreen failScreen = Robolectric.buildActivity(FailScreen.class, fail).setup().get();
			assertEquals(List.of("Sorry, something went wrong. Please try again later."), texts(failScreen.findViewById(android.R.id.content)));
		} finally {
			AppData.APP_NAME = appName;
		}
	}
}
