/*
 * Shows the stamp screen for the card and action held in the static AppData fields, and turns a
 * touch with enough pointers into one stamp. onCreate fills the title, item image and prompt, then
 * installs a touch listener that calls stamp() at most once per gesture. stamp() asks whyNotStamp
 * for a refusal from the hour and location gates, updates the per-card counters in the "data"
 * SharedPreferences, shows how many stamps this screen has given as two digit images, and submits
 * a tracking task on a background thread. A JSONException from the card data ends on FailScreen,
 * and the "goToDestination" action shows a coupon page with no touch listener at all.
 */
package com.ellafen.yolas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class StampScreen extends Activity {

	/**
	 * Indexed by digit value, so DIGITS[7] is the image for 7; showBigNumber relies on this order.
	 */
	private static final int[] DIGITS = {R.drawable.digit0, R.drawable.digit1, R.drawable.digit2, R.drawable.digit3, R.drawable.digit4,
		R.drawable.digit5, R.drawable.digit6, R.drawable.digit7, R.drawable.digit8, R.drawable.digit9};
	/**
	 * Compared with Location.distanceTo, which measures in meters.
	 */
	private static final Integer STORE_RADIUS_METERS = 500;
	/**
	 * Least number of pointers down at once that counts as the stamp while
	 * AppData.pointCheckActive is set.
	 */
	private static final Integer STAMP_FEET = 5;

	private TextView bottomText;
	/**
	 * Keeps one gesture to one stamp: once set, later events of the same gesture that still have
	 * enough pointers do nothing until the next ACTION_DOWN clears it.
	 */
	private Boolean stampTaken = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(StampScreen.class.toString(), "stamping " + AppData.currentAction);
		setContentView(R.layout.stampscreen);
		// Reset so the first stamp on this screen shows as 01.
		AppData.stampScreenBigNumber = 0;

		findViewById(R.id.shine1).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotateshine1));
		findViewById(R.id.shine2).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotateshine2));
		bottomText = (TextView) findViewById(R.id.stampBottomText);

		try {
			((TextView) findViewById(R.id.stampTopText)).setText(AppData.currentCard.getString("cardDisplayTitle"));
			((ImageView) findViewById(R.id.centerStampImage)).setImageBitmap(AppData.icons.get(AppData.currentCard.getString("itemDisplayName").replace("/", "")+"m"));

			// Returning here skips the prompt and the touch listener, so touches on this screen
			// never stamp.
			if(AppData.currentAction.compareToIgnoreCase("goToDestination")==0){
				WebView couponWebView = (WebView) findViewById(R.id.couponWebView);
				couponWebView.setVisibility(View.VISIBLE);
				couponWebView.loadUrl(AppData.currentCard.getString("destinationURL"));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			forwardToFail();
			return;
		}

		if(AppData.currentAction.compareToIgnoreCase("addPrepaid")==0){
			bottomText.setText("Stamp here to add a prepaid item.");
		}else if(AppData.currentAction.compareToIgnoreCase("redeemPrepaid")==0){
			bottomText.setText("Stamp here to redeem a prepaid item.");
		}else{
			bottomText.setText("Stamp here to get your point.");
		}

		findViewById(R.id.frameLayout1).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
					stampTaken = false;
				}
				// With the point check off, the first event of a gesture stamps. With it on, a
				// five-finger touch sends ACTION_DOWN with one pointer and then pointer-down
				// events with two to five, and only the fifth event reaches stamp().
				if(!AppData.pointCheckActive || event.getPointerCount() >= STAMP_FEET){
					if(!stampTaken){
						stampTaken = true;
						stamp();
					}
				}else if(event.getActionMasked() == MotionEvent.ACTION_UP && !stampTaken){
					bottomText.setText("Only the store's stamp can give points.");
				}
				// Consuming every event keeps the rest of the gesture coming to this listener.
				return true;
			}
		});
	}

	/**
	 * Returns the refusal message to show, or null when stamping may go ahead. The open hour
	 * counts as inside and the close hour as outside: with open 9 and close 17, 16:59 passes and
	 * 17:00 is refused.
	 */
	private String whyNotStamp() throws JSONException {
		if(AppData.timeGateActive){
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if(hour < AppData.storeHours.getInt("open") || hour >= AppData.storeHours.getInt("close")){
				return "Stamps are only given during store hours.";
			}
		}
		if(AppData.locationGateActive){
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The GPS fix is preferred and the network fix is used only when there is none; with
			// neither, the stamp is refused.
			AppData.userLocation = gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(AppData.userLocation == null || AppData.userLocation.distanceTo(AppData.storeLocation) > STORE_RADIUS_METERS){
				return "Stamps are only given at the store.";
			}
		}
		return null;
	}

	private void stamp() {
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each refusal below returns before commit, so nothing is put in the editor and the stored
		// counters stay as they were.
		try {
			String refusal = whyNotStamp();
			if(refusal != null){
				bottomText.setText(refusal);
				return;
			}
			String cardID = AppData.currentCard.getString("cardID");
			Integer cardSize = AppData.currentCard.getInt("cardSize");
			if(AppData.currentAction.compareToIgnoreCase("addPrepaid")==0){
				// Adding is refused once the prepaid count reaches cardSize, which keeps it
				// between 0 and cardSize.
				if(settings.getInt("Card"+cardID+"Prepaid", 0) >= cardSize){
					bottomText.setText("Please redeem some prepaid items before adding more!");
					return;
				}
				Integer prepaid = settings.getInt("Card"+cardID+"Prepaid", 0) + 1;
				editor.putInt("Card"+cardID+"Prepaid", prepaid);
				bottomText.setText("You have " + prepaid + " prepaid.");
			}else if(AppData.currentAction.compareToIgnoreCase("redeemPrepaid")==0){
				// Redeeming is refused at zero, so the count never goes negative.
				if(settings.getInt("Card"+cardID+"Prepaid", 0) == 0){
					bottomText.setText("You don't have any prepaid items!");
					return;
				}
				Integer prepaid = settings.getInt("Card"+cardID+"Prepaid", 0) - 1;
				editor.putInt("Card"+cardID+"Prepaid", prepaid);
				bottomText.setText("Enjoy! You have " + prepaid + " prepaid left.");
			}else{
				// A card already at cardSize is redeemed and reset to 0 by this stamp instead of
				// gaining a point; with cardSize 10, points 9 become 10 ("10 of 10") and the next
				// stamp resets them to 0.
				Integer points = settings.getInt("Card"+cardID+"AscendingCountPoints", 0);
				if(points >= cardSize){
					editor.putInt("Card"+cardID+"AscendingCountPoints", 0);
					bottomText.setText("Card redeemed! Enjoy your " + AppData.currentCard.getString("itemDisplayName") + ".");
				}else{
					editor.putInt("Card"+cardID+"AscendingCountPoints", points + 1);
					bottomText.setText("You have " + (points + 1) + " of " + cardSize + ".");
				}
			}
			// commit writes synchronously, so the counters are stored before the screen moves on.
			editor.commit();

			// Counts successful stamps on this screen, not card points.
			AppData.stampScreenBigNumber++;
			showBigNumber();

			// The tracking task is submitted only after these shared fields are set.
			AppData.t_action = "Stamped Card";
			AppData.t_data.put("actionDescription", AppData.currentAction);
			AppData.t_data.put("itemType", AppData.currentCard.getString("itemDisplayName"));
			AppData.t_data.put("platform", "android");
			ExecutorService tracker = Executors.newSingleThreadExecutor();
			tracker.submit(new EventTracker());
			// shutdown lets the submitted task finish but takes no more work, so the executor's
			// thread ends after this one event.
			tracker.shutdown();
		} catch (JSONException e) {
			e.printStackTrace();
			forwardToFail();
		}
	}

	private void showBigNumber() {
		ImageView firstDigit = (ImageView) findViewById(R.id.firstBigStampDigit);
		ImageView secondDigit = (ImageView) findViewById(R.id.secondBigStampDigit);
		// Tens digit, then units digit: 12 shows DIGITS[1] and DIGITS[2]; above 99 only the last
		// two digits show, so 105 shows 05.
		firstDigit.setImageResource(DIGITS[AppData.stampScreenBigNumber / 10 % 10]);
		secondDigit.setImageResource(DIGITS[AppData.stampScreenBigNumber % 10]);
		findViewById(R.id.stampWhitePlus).setVisibility(View.VISIBLE);
		firstDigit.setVisibility(View.VISIBLE);
		secondDigit.setVisibility(View.VISIBLE);
	}

	private void forwardToFail() {
		// The new-task flag is needed because the activity is started from the application context
		// rather than from this activity.
		startActivity(new Intent(getApplicationContext(), FailScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
