/*
 * Reads the app's bundled JSON configuration into the shared static AppData fields, then builds a
 * scrolling screen of loyalty cards and social links from it. onCreate loads the configuration,
 * may ask the user to pick a location, grants first-launch points and starts a one-time version
 * check. Each onResume starts ImageDownloader, which fetches card icons into AppData.icons on a
 * background thread and then calls populateImages on the UI thread to rebuild every card view.
 * Per-card progress lives in the "data" SharedPreferences under keys built from each card's
 * cardID, and taps record the chosen card in AppData.currentCard before opening another screen or
 * dialog. Version-check and tracking work runs in AsyncTask subclasses that hand off to executors.
 */
package com.ellafen.yolas;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen activity; it also listens to its own ObservableScrollView so it can show or hide the
 * scroll arrows.
 */
public class OpeningActivity extends Activity  implements ScrollViewListener { 

	private static String TAG = "template";
	/**
	 * Static, so it survives activity recreation and the version check runs at most once per
	 * process, not once per onCreate.
	 */
	private static Boolean needsToCheckVersion = true;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; the other ids (1 to 5 and 99)
	 * are written inline there.
	 */
	private static final Integer DETAILS = 8;
	private static final Integer USER_SIGNUP = 9;

	/**
	 * Written by checkUserVersion on the background thread and read in
	 * CheckTheUserVersion.onPostExecute; it stays null when the check times out, fails or returns
	 * an unrecognised answer.
	 */
	private UserVersionChecker.VersionStatus versionStatus = null;
	
	/**
	 * Configuration must be loaded first, because the location chooser reads AppData.locations and
	 * the bonus step reads AppData.cards. A JSON or I/O failure sends the user to FailScreen, but
	 * the version check and scroll listener setup below still run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		setContentView(R.layout.main);
		try {
			setStaticVariablesFromBuilderJSON();

			// With exactly one location, setStaticVariablesFromBuilderJSON has already stored it
			// as the default, so the chooser appears only when there are two or more.
			if(AppData.locations.length()>1){
				showLocationChooser();
			}
			
			giveBonusIfFirstTime();

		} catch (JSONException e) {
			e.printStackTrace();
			forwardToFail();
		} catch (IOException e) {
			e.printStackTrace();
			forwardToFail();
		}

		// The flag is cleared right after the task is started, so later onCreate calls in the same
		// process skip the check even if this one fails.
		if(needsToCheckVersion){
			new CheckTheUserVersion().execute();    
			needsToCheckVersion = false;
		}
		
		// Registers this activity as the scroll callback so onScrollChanged can toggle the arrow
		// images.
		ObservableScrollView s = (ObservableScrollView)this.findViewById(R.id.cardScrollView);
		s.setScrollViewListener(this);
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect on the output; the result is
	 * the full encoded image in memory.
	 */
	public byte[] getByteArray(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	/**
	 * Decodes the whole array as one image; BitmapFactory returns null when the bytes are not a
	 * decodable image.
	 */
	public Bitmap getBitmap(byte [] bitmap) {
		return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
	}

	// BLUE and GREEN bytes should be swapped
	void swapGB(int[] src, int[] dest)
	{
		// Alpha and red are kept through the 0xFFFF0000 mask, and the low two bytes trade places,
		// so a pixel 0xAARRGGBB becomes 0xAARRBBGG. dest must be at least as long as src.
		for ( int i = 0; i < src.length; ++i )
			dest[i] = (src[i] & 0xFFFF0000) | ((src[i] & 0xFF) << 8) | ((src[i] & 0xFF00) >> 8);
	}

	// RED and BLUE bytes should be swapped
	void swapRB(int[] src, int[] dest)
	{
		// Alpha and green are kept through the 0xFF00FF00 mask, and bytes 0 and 2 trade places, so
		// 0xAARRGGBB becomes 0xAABBGGRR.
		for ( int i = 0; i < src.length; ++i )
			dest[i] = (src[i] & 0xFF00FF00) | ((src[i] & 0xFF) << 16) | ((src[i] & 0xFF0000) >> 16);
	}

	// RED and GREEN bytes should be swapped
	void swapRG(int[] src, int[] dest)
	{
		// Alpha and blue are kept through the 0xFF0000FF mask, and bytes 1 and 2 trade places, so
		// 0xAARRGGBB becomes 0xAAGGRRBB.
		for ( int i = 0; i < src.length; ++i )
			dest[i] = (src[i] & 0xFF0000FF) | ((src[i] & 0xFF00) << 8) | ((src[i] & 0xFF0000) >> 8);
	}

	/**
	 * Fetches the URL's content as a stream and decodes it straight into the shared AppData.icons
	 * map under fileName. It blocks on network I/O, so callers must run it off the UI thread, as
	 * ImageDownloader does.
	 */
	public void DownloadFromUrl(String imageURL, String fileName) throws IOException {

		URL url = new URL(imageURL);

		InputStream is = (InputStream)url.getContent();
		// If the response is not a decodable image, decodeStream returns null and that null is
		// stored under the key.
		AppData.icons.put(fileName, BitmapFactory.decodeStream(is));
		is.close();

	}

	/**
	 * Fills AppData.icons with four images per card that has an itemImageURL. An IOException on
	 * any download propagates out and leaves the remaining cards unfetched.
	 */
	private void downloadImagesIfNecessary() throws JSONException, ClassNotFoundException, IOException {

		for(int i = 0; i<AppData.cards.length(); i++){
			Log.i("", "i can count to "+AppData.cards.length()+" and i'm as far as "+i);
			
			if(AppData.cards.getJSONObject(i).has("itemImageURL")){
				// Only the "m" key is checked as the marker that all four variants are cached, and
				// "/" is removed from the display name so it can be part of a key. For example, a
				// card named "A/B" uses the keys "ABm", "ABs", "ABemptym" and "ABemptys".
				if (!AppData.icons.containsKey(AppData.cards.getJSONObject(i).getString("itemDisplayName").replace("/", "")+"m")) {

					// The four suffixes line up with the four keys that populateImages reads: full
					// and empty versions at medium ("m") and small ("s") size.
					DownloadFromUrl(AppData.cards.getJSONObject(i).getString("itemImageURL")+"/m", AppData.cards.getJSONObject(i).getString("itemDisplayName").replace("/", "")+"m");
					DownloadFromUrl(AppData.cards.getJSONObject(i).getString("itemImageURL")+"/s", AppData.cards.getJSONObject(i).getString("itemDisplayName").replace("/", "")+"s");
					DownloadFromUrl(AppData.cards.getJSONObject(i).getString("itemImageURL")+"/empty/m", AppData.cards.getJSONObject(i).getString("itemDisplayName").replace("/", "")+"emptym");
					DownloadFromUrl(AppData.cards.getJSONObject(i).getString("itemImageURL")+"/empty/s", AppData.cards.getJSONObject(i).getString("itemDisplayName").replace("/", "")+"emptys");

				}
			}
		}

	} 
	
	/**
	 * Loads the asset named AppData.APP_NAME + ".txt" as one JSON object and copies each key that
	 * is present into AppData. Keys that are absent leave the existing AppData value unchanged. It
	 * also settles which location is current and loads that location's social links.
	 */
	private void setStaticVariablesFromBuilderJSON() throws IOException, JSONException{
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		// An empty string means no signup is stored, which giveBonusIfFirstTime treats as "offer
		// the signup dialog".
		AppData.t_mobile_user = settings.getString("t_mobile_user", "");

		// The buffer is sized from available() and filled by a single read, so the asset is
		// decoded as one string in the platform default charset.
		InputStream file = this.getAssets().open(AppData.APP_NAME+".txt");
		int size = file.available();
		byte[] buffer = new byte[size];
		file.read(buffer);
		file.close();

		String existence = new String(buffer);
		// the builder data holds the app secret, so only its length is logged
		Log.i("", "existence "+existence.length());

		JSONObject doesIt = new JSONObject(existence);

		if(doesIt.has("isTesting")==true){
			AppData.isTesting = doesIt.getBoolean("isTesting");
			Log.i("", "isTesting");
			Log.i("", "isTesting "+AppData.isTesting);
		}
		if(doesIt.has("timeGateActive")==true){
			AppData.timeGateActive = doesIt.getBoolean("timeGateActive");
		}
		if(doesIt.has("locationGateActive")==true){
			AppData.locationGateActive = doesIt.getBoolean("locationGateActive");
		}
		if(doesIt.has("pointCheckActive")==true){
			AppData.pointCheckActive = doesIt.getBoolean("pointCheckActive");
		}
		if(doesIt.has("baseURL")==true){
			AppData.baseURL = doesIt.getString("baseURL");
		}
		
		if(doesIt.has("currentVersion")==true){
			AppData.currentVersion = doesIt.getString("currentVersion");
		}
		if(doesIt.has("deletionCount")==true){
			AppData.deletionCount = doesIt.getInt("deletionCount");
		}
		if(doesIt.has("locations")==true){
			AppData.locations = doesIt.getJSONArray("locations");

		}
		// A single configured location overwrites whatever defaultLocation was saved earlier and
		// becomes current right away.
		if(AppData.locations.length()==1){
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("defaultLocation", AppData.locations.getString(0));
			AppData.currentLocation = AppData.locations.getString(0);
			editor.commit();
		}

		// A saved default location, whether chosen earlier or forced by the single-location step
		// above, selects the per-location object keyed by that location's name. That object's
		// socialNetworkLinks and twitterHandle are loaded only when it exists.
		if(settings.getString("defaultLocation", "").compareToIgnoreCase("")!=0){
			AppData.currentLocation = settings.getString("defaultLocation", "");
			if(doesIt.has(AppData.currentLocation)){
			AppData.socialNetworkLinks = doesIt.getJSONObject(AppData.currentLocation).getJSONArray("socialNetworkLinks");
			AppData.twitterHandle = doesIt.getJSONObject(AppData.currentLocation).getString("twitterHandle");
			}
		}
		if(doesIt.has("warningCount")==true){
			AppData.warningCount = doesIt.getInt("warningCount");
		}
		if(doesIt.has("appName")==true){
			AppData.appName = doesIt.getString("appName");
		}
		if(doesIt.has("appDisplayName")==true){
			AppData.appDisplayName = doesIt.getString("appDisplayName");
		}
		if(doesIt.has("downloadThisAppLink")==true){
			AppData.downloadThisAppLink = doesIt.getString("downloadThisAppLink");
		}
		if(doesIt.has("merchantNamespace")==true){
			AppData.merchantNamespace = doesIt.getString("merchantNamespace");
		}
		if(doesIt.has("app_id")==true){
			AppData.app_id = doesIt.getString("app_id");
		}
		if(doesIt.has("app_secret")==true){
			AppData.app_secret = doesIt.getString("app_secret");
		}
		if(doesIt.has("newBaseURL")==true){
			AppData.newBaseURL = doesIt.getString("newBaseURL");
		}
		if(doesIt.has("foursquareLocationID")==true){
			AppData.foursquareLocationID = doesIt.getString("foursquareLocationID");
		}
		if(doesIt.has("facebookAppID")==true){
			AppData.facebookAppID = doesIt.getString("facebookAppID");
		}
		if(doesIt.has("cardTitleTextColor")==true){
			// Stored as an object whose "a", "r", "g" and "b" entries populateImages later reads
			// to colour card text.
			AppData.textColor = doesIt.getJSONObject("cardTitleTextColor");
		}
		if(doesIt.has("storeLocation")==true){
			// storeLocation is updated in place, so it must already exist in AppData before this
			// runs.
			AppData.storeLocation.setLatitude(doesIt.getJSONObject("storeLocation").getDouble("lat"));
			AppData.storeLocation.setLongitude(doesIt.getJSONObject("storeLocation").getDouble("lon"));
		}
		if(doesIt.has("storeHours")==true){
			AppData.storeHours = doesIt.getJSONObject("storeHours");
		}

		if(doesIt.has("shouldGoOnlineToGetCardData")==true){
			AppData.shouldGoOnlineToGetCardData = doesIt.getBoolean("shouldGoOnlineToGetCardData");
		}

		// Cards come from this file only when online loading is off. Otherwise AppData.cards keeps
		// whatever value it already had.
		if(AppData.shouldGoOnlineToGetCardData == false){
			if(doesIt.has("cards")==true){
				AppData.cards = doesIt.getJSONArray("cards");
			}
		}

	}

	/**
	 * Runs on every return to the screen, so images are checked and all cards redrawn each time,
	 * which picks up point changes made on StampScreen.
	 */
	@Override
	public void onResume(){
		super.onResume();
		// Devices that do not report tracking of five or more simultaneous touches get dialog 99,
		// because the stamp screen needs that feature.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
		{
			Log.i("does has the jasshands?", "it does have the jazzhands!");
		}else{
			Log.i("does has the jazzhands?", "not has no jazzhands");
			showDialog(99);
		}
		// Card views are rebuilt in this task's onPostExecute, after the icons they use have been
		// downloaded.
		new ImageDownloader().execute();    
	}

	/**
	 * Rebuilds the whole card list from AppData.cards. Every card is a 280 by 105 dp FrameLayout
	 * whose children stack in order over a "box" background, with a full-size transparent Button
	 * taking taps. Card types that match no branch below show only the empty box.
	 */
	private void populateImages() throws JSONException{
		
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		
		FrameLayout webCardLayout;
		LinearLayout ll;// will be used to create other layouts
		FrameLayout cardLayout;
		LinearLayout layout;
		LinearLayout lowerLL;
		LinearLayout upperLL;
		ViewGroup leftLL;
		LinearLayout middleLL;
		LinearLayout rightLL;

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.cardScrollerLinearLayout);
		// Clears the previous build, so repeated calls from onResume do not pile up duplicate
		// cards.
		parentLayout.removeAllViews();

		// The first entry is always the website card. Its button opens the last entry of
		// socialNetworkLinks through goToWebsite.
		webCardLayout = new FrameLayout(this);
		webCardLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(280), dpToPx(105)));
		parentLayout.addView(webCardLayout);

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setImageResource(R.drawable.box);
		webCardLayout.addView(imageView);

		ImageView imageViewLogo = new ImageView(this);
		imageViewLogo.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageViewLogo.setImageResource(R.drawable.logo);
		webCardLayout.addView(imageViewLogo);
		
		Button websiteButton = new Button(this);
		websiteButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		websiteButton.setBackgroundColor(Color.TRANSPARENT);
		websiteButton.setText(AppData.appDisplayName);
		websiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToWebsite();
			}


		});
		webCardLayout.addView(websiteButton);

		// The branch is chosen in order: cardType addAscendingVariable, then cardDisplayType
		// CONTINUOUS for any cardType, then cardType DollarLoyaltyCard, addAscending and prepay.
		// So an addAscendingVariable card never reaches the continuous layout.
		for(int x =0; x<AppData.cards.length(); x++){

			// Click handlers do not capture this object. They read the index back from the button
			// tag and look the card up in AppData.cards at click time.
			final JSONObject cardBeingDrawn = AppData.cards.getJSONObject(x);

			cardLayout = new FrameLayout(this);
			cardLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(280), dpToPx(105)));
			parentLayout.addView(cardLayout);

			ImageView imageViewCard = new ImageView(this);
			imageViewCard.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageViewCard.setImageResource(R.drawable.box);
			cardLayout.addView(imageViewCard);

			if(cardBeingDrawn.getString("cardType").compareToIgnoreCase("addAscendingVariable")==0){

				Button ascendingCountButton = new Button(this);
				ascendingCountButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ascendingCountButton.setBackgroundColor(Color.TRANSPARENT);
				// The tag holds the card index x as an Integer, which the listener casts back.
				ascendingCountButton.setTag(x);
				ascendingCountButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
						} catch (JSONException e) {
							e.printStackTrace();
							forwardToFail();
						}
						AppData.currentAction = "addAscendingVariable";
						goToStampScreen();
					}


				});
				cardLayout.addView(ascendingCountButton);
				// Stamps earned so far on this card. The default of 0 applies to cards that were
				// never bonused or stamped.
				Integer currentAddAscendingVariablePoints = settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"AscendingCountPoints", 0);

				layout = new LinearLayout(this);
				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				cardLayout.addView(layout);

				ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(10)));
				layout.addView(ll);

				// With details present, the title shares a 40 dp row with a "See Details" link,
				// weighted 2 to 1. The 5 dp base widths are small and mostly filled by the
				// weights.
				if(cardBeingDrawn.has("cardDisplayDetails")){
					ll = new LinearLayout(this);
					ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.addView(ll);

					TextView description = new TextView(this);
					description.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.WRAP_CONTENT, 2));
					description.setText(cardBeingDrawn.getString("cardDisplayTitle"));
					// Each channel is read as an integer and multiplied by 255, so a value of 1
					// gives 255 and 0 gives 0; a fractional value such as 0.5 is truncated to 0 by
					// getInt first.
					description.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					description.setGravity(Gravity.CENTER_HORIZONTAL);
					ll.addView(description);

					leftLL = new FrameLayout(this);
					leftLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					ll.addView(leftLL);

					TextView detailsButtonText = new TextView(this);
					detailsButtonText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					detailsButtonText.setText("See Details");
					detailsButtonText.setTextColor(0xff004B89);
					detailsButtonText.setGravity(Gravity.CENTER_HORIZONTAL);
					leftLL.addView(detailsButtonText);

					Button detailsButton = new Button(this);
					detailsButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					detailsButton.setBackgroundColor(Color.TRANSPARENT);
					detailsButton.setTag(x);
					detailsButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
							} catch (JSONException e) {
								e.printStackTrace();
								forwardToFail();
							}
							// showDialog caches a dialog per id after its first creation. Removing
							// it first forces onCreateDialog to run again and show the newly
							// selected card's cardDisplayDetails.
							removeDialog(DETAILS);
							showDialog(DETAILS);
						}


					});
					leftLL.addView(detailsButton);


				}else{
					TextView description = new TextView(this);
					description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					description.setText(cardBeingDrawn.getString("cardDisplayTitle"));
					description.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					description.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.addView(description);
					
				}

				// A second full-size layer below the title area holds the stamp grid and the
				// reward image; a 30 dp spacer pushes it down.
				upperLL = new LinearLayout(this);
				upperLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				upperLL.setOrientation(LinearLayout.VERTICAL);
				upperLL.setGravity(Gravity.CENTER_HORIZONTAL);
				cardLayout.addView(upperLL);

				ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(30)));
				upperLL.addView(ll);

				middleLL = new LinearLayout(this);
				middleLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				middleLL.setOrientation(LinearLayout.HORIZONTAL);
				middleLL.setGravity(Gravity.CENTER);
				
				upperLL.addView(middleLL);

				// cardSize is split into a top row and a bottom row. For example, 7 gives top 4
				// and bottom 3, and 10 gives 5 and 5. A negative size matches neither branch, so
				// both stay 0 and no stamps are drawn.
				Integer top = 0;
				Integer bottom = 0;
				if(cardBeingDrawn.getInt("cardSize")%2 == 1){
					top = (cardBeingDrawn.getInt("cardSize")+1)/2;
					bottom = (cardBeingDrawn.getInt("cardSize")-1)/2;
				}
				else if(cardBeingDrawn.getInt("cardSize")%2 == 0){
					top = cardBeingDrawn.getInt("cardSize")/2;
					bottom = top;
				}


				// Each loop pass adds one vertical column holding stamp y on top and, while y <=
				// bottom, stamp y + top below it. So with top 5, the columns read 1/6, 2/7 and so
				// on.
				for(int y=1; y<=top.intValue(); y++){
					lowerLL = new LinearLayout(this);
					lowerLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), ViewGroup.LayoutParams.MATCH_PARENT));
					lowerLL.setOrientation(LinearLayout.VERTICAL);
					middleLL.addView(lowerLL);


					ImageView imageViewStamp = new ImageView(this);
					imageViewStamp.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));
					// A stamp shows the filled small icon when the point count reaches its number.
					// For example, 6 points on a size-10 card fill the whole top row and only
					// stamp 6 in the bottom row.
					if(currentAddAscendingVariablePoints >= y){
						imageViewStamp.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"s"));
					}else{
						imageViewStamp.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptys"));
					}

					lowerLL.addView(imageViewStamp);

					if(y <= bottom){
						ImageView imageViewStampLower = new ImageView(this);
						imageViewStampLower.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));
						if(currentAddAscendingVariablePoints >= y+top){
							imageViewStampLower.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"s"));
						}else{
							imageViewStampLower.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptys"));
						}

						lowerLL.addView(imageViewStampLower);
					}
				}


				ImageView imageViewItem = new ImageView(this);
				imageViewItem.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(70), dpToPx(70)));
				// The reward image turns full at 10 or more points, whatever the card's cardSize
				// is.
				if(settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"AscendingCountPoints", 0) >= 10){
					imageViewItem.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"m"));
				}else{
					imageViewItem.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptym"));
				}


				middleLL.addView(imageViewItem);

			}
			else if(cardBeingDrawn.optString("cardDisplayType").compareToIgnoreCase("CONTINUOUS")==0){
				// Same tap handling as the variable card, but the action string tells StampScreen
				// to add on the continuous scale.
				Button ascendingCountButton = new Button(this);
				ascendingCountButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ascendingCountButton.setBackgroundColor(Color.TRANSPARENT);
				ascendingCountButton.setTag(x);
				ascendingCountButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
						} catch (JSONException e) {
							e.printStackTrace();
							forwardToFail();
						}
						AppData.currentAction = "addAscendingContinuous";
						goToStampScreen();
					}


				});
				cardLayout.addView(ascendingCountButton);

				// The progress fraction is points over cardSize. For example, 3 of 12 gives 0.25.
				Integer local = settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"AscendingCountPoints", 0);
				Integer max = cardBeingDrawn.getInt("cardSize");
				Float ratio = ((float) local / (float) max);

				layout = new LinearLayout(this);
				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				cardLayout.addView(layout);

				ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(10)));
				layout.addView(ll);

				if(cardBeingDrawn.has("cardDisplayDetails")){
					ll = new LinearLayout(this);
					ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.addView(ll);

					TextView description = new TextView(this);
					description.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.WRAP_CONTENT, 2));
					description.setText(cardBeingDrawn.getString("cardDisplayTitle"));
					description.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					Log.i("", "19881988");
					description.setGravity(Gravity.CENTER_HORIZONTAL);
					ll.addView(description);

					leftLL = new FrameLayout(this);
					leftLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					ll.addView(leftLL);

					TextView detailsButtonText = new TextView(this);
					detailsButtonText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					detailsButtonText.setText("See Details");
					detailsButtonText.setTextColor(0xff004B89);
					detailsButtonText.setGravity(Gravity.CENTER_HORIZONTAL);
					leftLL.addView(detailsButtonText);

					Button detailsButton = new Button(this);
					detailsButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					detailsButton.setBackgroundColor(Color.TRANSPARENT);
					detailsButton.setTag(x);
					detailsButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
							} catch (JSONException e) {
								e.printStackTrace();
								forwardToFail();
							}
							removeDialog(DETAILS);
							showDialog(DETAILS);
						}


					});
					leftLL.addView(detailsButton);


				}else{
					TextView description = new TextView(this);
					description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					description.setText(cardBeingDrawn.getString("cardDisplayTitle"));
					description.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					description.setGravity(Gravity.CENTER_HORIZONTAL);
					Log.i("", "19871987");
					layout.addView(description);
					
				}

				upperLL = new LinearLayout(this);
				upperLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				upperLL.setOrientation(LinearLayout.VERTICAL);
				upperLL.setGravity(Gravity.CENTER_HORIZONTAL);
				cardLayout.addView(upperLL);

				ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(30)));
				upperLL.addView(ll);

				FrameLayout rl = new FrameLayout(this);
				// The bar area is 183 dp of track plus 50 dp extra for the moving icon.
				rl.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(183+50), ViewGroup.LayoutParams.MATCH_PARENT));
				upperLL.addView(rl);

				
				ImageView imageViewBarBg = new ImageView(this);
				imageViewBarBg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageViewBarBg.setImageBitmap(getFromName("bar_bg"));
				rl.addView(imageViewBarBg);			
				
				ImageView imageViewBarFill = new ImageView(this);
				imageViewBarFill.setScaleType(ImageView.ScaleType.FIT_XY);
				// The fill width is 25 dp of base plus the track share. At a ratio of 0.25 that is
				// 25 + 45.75, truncated to 70 dp before density scaling.
				imageViewBarFill.setLayoutParams(new FrameLayout.LayoutParams(dpToPx((int) (25+183*ratio)), dpToPx(31), Gravity.CENTER_VERTICAL));
				imageViewBarFill.setImageBitmap(getFromName("bar_fill"));
				rl.addView(imageViewBarFill);
				
				ImageView imageViewBarFrame = new ImageView(this);
				imageViewBarFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageViewBarFrame.setImageBitmap(getFromName("bar_frame"));
				rl.addView(imageViewBarFrame);
				
				ImageView imageViewBarLeftCap = new ImageView(this);
				imageViewBarLeftCap.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(19), ViewGroup.LayoutParams.MATCH_PARENT));
				imageViewBarLeftCap.setImageBitmap(getFromName("bar_cap_left"));
				rl.addView(imageViewBarLeftCap);
				
				
				middleLL = new LinearLayout(this);
				middleLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				middleLL.setOrientation(LinearLayout.HORIZONTAL);
				middleLL.setGravity(Gravity.LEFT|Gravity.CENTER);
				
				rl.addView(middleLL);

				// Below half, the icon sits at the end of the fill with the "points / size" text
				// to its right.
				if(ratio.floatValue()<.5){
					lowerLL = new LinearLayout(this);
					lowerLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx((int) (183*ratio)), ViewGroup.LayoutParams.MATCH_PARENT));
					middleLL.addView(lowerLL);

					ImageView imageViewRoot = new ImageView(this);
					imageViewRoot.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), dpToPx(50)));
					imageViewRoot.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"m"));

					middleLL.addView(imageViewRoot);
					
					TextView stat = new TextView(this);
					stat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					stat.setText(local +" / "+ max);
					stat.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					stat.setGravity(Gravity.CENTER_HORIZONTAL);
					
					middleLL.addView(stat);
				}else{
					TextView stat = new TextView(this);
					stat.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(80), ViewGroup.LayoutParams.WRAP_CONTENT));
					stat.setText(local +" / "+ max);
					stat.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
					stat.setGravity(Gravity.CENTER_HORIZONTAL);
					
					// At half or more, the 80 dp text goes before the icon, so the spacer is 80 dp
					// shorter to keep the icon at the fill end. At a ratio of 0.75 that is 137.25
					// minus 80, giving 57 dp.
					lowerLL = new LinearLayout(this);
					lowerLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx((int) (183*ratio-80)), ViewGroup.LayoutParams.MATCH_PARENT));
					middleLL.addView(lowerLL);

					middleLL.addView(stat);
					
					ImageView imageViewRoot = new ImageView(this);
					imageViewRoot.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), dpToPx(50)));
					imageViewRoot.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"m"));

					middleLL.addView(imageViewRoot);
				}

			}//end of else if card type is continuous
			else if(cardBeingDrawn.getString("cardType").compareToIgnoreCase("DollarLoyaltyCard")==0){
				
								
				// getFromName returns null when no drawable has the name, in which case the image
				// view stays empty.
				ImageView coupon = new ImageView(this);
				coupon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				coupon.setImageBitmap(getFromName("coupon"));

				cardLayout.addView(coupon);
				
				Button ascendingCountButton = new Button(this);
				ascendingCountButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ascendingCountButton.setBackgroundColor(Color.TRANSPARENT);
				ascendingCountButton.setText(cardBeingDrawn.getString("cardDisplayTitle"));
				ascendingCountButton.setTag(x);
				ascendingCountButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
						} catch (JSONException e) {
							e.printStackTrace();
							forwardToFail();
						}
						AppData.currentAction = "goToDestination";
						goToStampScreen();
					}


				});
				cardLayout.addView(ascendingCountButton);
				
			}
			else if(cardBeingDrawn.getString("cardType").compareToIgnoreCase("addAscending")==0){

				// The layout matches addAscendingVariable, but without a details link, and
				// everything sits in one layer below a 10 dp spacer.
				Integer currentAddAscendingVariablePoints = settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"AscendingCountPoints", 0);

				layout = new LinearLayout(this);
				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				cardLayout.addView(layout);

				ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(10)));
				layout.addView(ll);


				TextView description = new TextView(this);
				description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				description.setText(cardBeingDrawn.getString("cardDisplayTitle"));
				description.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
				description.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(description);
				
				upperLL = new LinearLayout(this);
				upperLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				upperLL.setOrientation(LinearLayout.HORIZONTAL);
				upperLL.setGravity(Gravity.CENTER);
				layout.addView(upperLL);

				Integer top = 0;
				Integer bottom = 0;
				if(cardBeingDrawn.getInt("cardSize")%2 == 1){
					top = (cardBeingDrawn.getInt("cardSize")+1)/2;
					bottom = (cardBeingDrawn.getInt("cardSize")-1)/2;
				}
				else if(cardBeingDrawn.getInt("cardSize")%2 == 0){
					top = cardBeingDrawn.getInt("cardSize")/2;
					bottom = top;
				}


				for(int y=1; y<=top.intValue(); y++){
					lowerLL = new LinearLayout(this);
					lowerLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), ViewGroup.LayoutParams.MATCH_PARENT));
					lowerLL.setOrientation(LinearLayout.VERTICAL);
					upperLL.addView(lowerLL);

					ImageView imageViewStamp = new ImageView(this);
					imageViewStamp.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));
					if(currentAddAscendingVariablePoints >= y){
						imageViewStamp.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"s"));
					}else{
						imageViewStamp.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptys"));
					}

					lowerLL.addView(imageViewStamp);

					if(y <= bottom){
						ImageView imageViewStampLower = new ImageView(this);
						imageViewStampLower.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));
						if(currentAddAscendingVariablePoints >= y+top){
							imageViewStampLower.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"s"));
						}else{
							imageViewStampLower.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptys"));
						}

						lowerLL.addView(imageViewStampLower);
					}
				}


				ImageView imageViewItem = new ImageView(this);
				imageViewItem.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(70), dpToPx(70)));
				if(settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"AscendingCountPoints", 0) >= 10){
					imageViewItem.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"m"));
				}else{
					imageViewItem.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"emptym"));
				}


				upperLL.addView(imageViewItem);

				// Adding a button to the parent layout so the button can be clicked
				Button ascendingCountButton = new Button(this);
				ascendingCountButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ascendingCountButton.setBackgroundColor(Color.TRANSPARENT);
				ascendingCountButton.setTag(x);
				ascendingCountButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
						} catch (JSONException e) {
							e.printStackTrace();
							forwardToFail();
						}
						AppData.currentAction = "addAscending";
						goToStampScreen();
					}


				});
				cardLayout.addView(ascendingCountButton);



			}//end of add ascending card type
			else if(cardBeingDrawn.getString("cardType").compareToIgnoreCase("prepay")==0){
				
				// A horizontal strip laid out left to right: 50 dp spacer, 90 dp item image, 50 dp
				// spacer, perforation, 17 dp spacer, then a column with a plus icon over the word
				// "prepay".
				layout = new LinearLayout(this);
				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER);
				cardLayout.addView(layout);


				leftLL = new LinearLayout(this);
				leftLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), ViewGroup.LayoutParams.MATCH_PARENT));
				layout.addView(leftLL);

				ImageView imageViewItem = new ImageView(this);
				imageViewItem.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(90), dpToPx(90)));
				imageViewItem.setImageBitmap(AppData.icons.get(cardBeingDrawn.getString("itemDisplayName").replace("/", "")+"m"));
				layout.addView(imageViewItem);

				middleLL = new LinearLayout(this);
				middleLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), ViewGroup.LayoutParams.MATCH_PARENT));
				layout.addView(middleLL);

				ImageView imageViewPerforation = new ImageView(this);
				imageViewPerforation.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(4), ViewGroup.LayoutParams.MATCH_PARENT));
				imageViewPerforation.setImageResource(R.drawable.perforation);
				layout.addView(imageViewPerforation);

				rightLL = new LinearLayout(this);
				rightLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(17), ViewGroup.LayoutParams.MATCH_PARENT));
				layout.addView(rightLL);

				upperLL = new LinearLayout(this);
				upperLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(50), ViewGroup.LayoutParams.MATCH_PARENT));
				upperLL.setOrientation(LinearLayout.VERTICAL);
				layout.addView(upperLL);

				lowerLL = new LinearLayout(this);
				lowerLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20)));
				upperLL.addView(lowerLL);

				ImageView imageViewPlus = new ImageView(this);
				imageViewPlus.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
				imageViewPlus.setImageResource(R.drawable.plus);
				upperLL.addView(imageViewPlus);

				TextView prepay = new TextView(this);
				prepay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				prepay.setText("prepay");
				prepay.setTextColor(Color.argb(AppData.textColor.getInt("a") * 255, AppData.textColor.getInt("r") * 255, AppData.textColor.getInt("g") * 255, AppData.textColor.getInt("b") * 255));
				prepay.setGravity(Gravity.CENTER_HORIZONTAL);
				upperLL.addView(prepay);

				// A second layer overlays the prepaid count as two digit images placed after a 45
				// dp offset.
				middleLL = new LinearLayout(this);
				middleLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				middleLL.setOrientation(LinearLayout.HORIZONTAL);
				cardLayout.addView(middleLL);

				leftLL = new LinearLayout(this);
				leftLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(45), ViewGroup.LayoutParams.MATCH_PARENT));
				middleLL.addView(leftLL);

				rightLL = new LinearLayout(this);
				rightLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(79)));
				rightLL.setGravity(Gravity.BOTTOM);
				middleLL.addView(rightLL);

				ImageView imageViewPlus1 = new ImageView(this);
				imageViewPlus1.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), dpToPx(30)));
				imageViewPlus1.setImageResource(R.drawable.plus1);
				rightLL.addView(imageViewPlus1);
				
				rightLL = new LinearLayout(this);
				rightLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(31), dpToPx(81)));
				rightLL.setGravity(Gravity.BOTTOM);
				middleLL.addView(rightLL);

				ImageView imageViewDigit = new ImageView(this);
				imageViewDigit.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(33), dpToPx(44)));
				// The stored prepaid count is shown as tens and units digit images. For example,
				// 37 loads "digit3" and "digit7". A count of 100 or more asks for a name such as
				// "digit10", which getFromName returns as null when no such drawable exists.
				imageViewDigit.setImageBitmap(getFromName("digit"+settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"Prepaid", 0)/10));
				rightLL.addView(imageViewDigit);

				rightLL = new LinearLayout(this);
				rightLL.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(31), dpToPx(79)));
				rightLL.setGravity(Gravity.BOTTOM);
				middleLL.addView(rightLL);

				ImageView imageViewDigit1 = new ImageView(this);
				imageViewDigit1.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(33), dpToPx(44)));
				imageViewDigit1.setImageBitmap(getFromName("digit"+settings.getInt("Card"+cardBeingDrawn.getString("cardID")+"Prepaid", 0)%10));
				rightLL.addView(imageViewDigit1);



				rightLL = new LinearLayout(this);
				rightLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				rightLL.setOrientation(LinearLayout.HORIZONTAL);
				cardLayout.addView(rightLL);
				
				// The top layer splits the card into two tap areas: redeem on the left, 190 dp
				// wide, and add on the right, 100 dp wide.
				Button redeemPrepaidButton = new Button(this);
				redeemPrepaidButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(190), ViewGroup.LayoutParams.MATCH_PARENT));
				redeemPrepaidButton.setBackgroundColor(Color.TRANSPARENT);
				redeemPrepaidButton.setText(cardBeingDrawn.getString("itemDisplayName"));
				redeemPrepaidButton.setTag(x);
				redeemPrepaidButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);

						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
							AppData.currentAction = "redeemPrepaid";

							// Redeeming with a count of 0 shows dialog 4 instead of opening
							// StampScreen.
							if(settings.getInt("Card"+AppData.currentCard.getString("cardID")+"Prepaid", 0) == 0){
								showDialog(4);
							}else{
								goToStampScreen();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							forwardToFail();
						}


					}


				});
				rightLL.addView(redeemPrepaidButton);
				
				Button addPrepaidButton = new Button(this);
				addPrepaidButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(100), ViewGroup.LayoutParams.MATCH_PARENT));
				addPrepaidButton.setBackgroundColor(Color.TRANSPARENT);
				addPrepaidButton.setTag(x);
				addPrepaidButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);

						try {
							AppData.currentCard = AppData.cards.getJSONObject((Integer) v.getTag());
							AppData.currentAction = "addPrepaid";
						
						// Adding is refused once the count exceeds cardSize minus 5. For example,
						// with cardSize 20, a count of 16 or more shows dialog 5.
						if(settings.getInt("Card"+AppData.currentCard.getString("cardID")+"Prepaid", 0) > AppData.currentCard.getInt("cardSize")-5){
							showDialog(5);
						}else{
							goToStampScreen();
						}
						} catch (Exception e) {
							forwardToFail();
						}


					}


				});
				rightLL.addView(addPrepaidButton);



			}
		}

		// Social links are redrawn on every rebuild, after the cards.
		this.putTogetherSocialNetworkLinks();

	}

	/**
	 * Rebuilds the social icon row from AppData.socialNetworkLinks. The loop stops before the last
	 * entry, which is reserved for the website card; an array with one entry or none produces no
	 * icons.
	 */
	public void putTogetherSocialNetworkLinks() throws JSONException{

		LinearLayout socialLL = (LinearLayout) findViewById(R.id.socialMediaLinearLayout);
		socialLL.removeAllViews();

		for(int z =0; z<AppData.socialNetworkLinks.length()-1; z++){

			final JSONObject networkBeingDrawn = AppData.socialNetworkLinks.getJSONObject(z);

			FrameLayout socialLayout = new FrameLayout(this);
			socialLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44), 1));
			socialLL.addView(socialLayout);


			ImageView imageViewSocial = new ImageView(this);
			imageViewSocial.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), Gravity.CENTER));
			// Each icon is looked up by the drawable name "icon_" plus the entry's network value.
			imageViewSocial.setImageBitmap(getFromName("icon_"+networkBeingDrawn.getString("network")));
			socialLayout.addView(imageViewSocial);

			Button SocialButton = new Button(this);
			SocialButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			SocialButton.setBackgroundColor(Color.TRANSPARENT);
			SocialButton.setText(networkBeingDrawn.getString("network"));
			// The tag is an index into the array, which is read again at click time, so a location
			// change that replaces the array is picked up after this row is rebuilt.
			SocialButton.setTag(z);
			SocialButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						AppData.currentNetwork = AppData.socialNetworkLinks.getJSONObject((Integer) v.getTag());
						goToNetwork();
					} catch (JSONException e) {
						e.printStackTrace();
						forwardToFail();
					}
				}


			});
			socialLayout.addView(SocialButton);

		}

	}
	
	/**
	 * Shows a list dialog of the configured locations. Picking one sets AppData.currentLocation
	 * and reloads that location's links. The pick does not write defaultLocation to preferences.
	 */
	private void showLocationChooser() throws JSONException {


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Your Location");

		// The list keeps the JSON array's order, so the dialog's "which" index maps straight back
		// into AppData.locations.
		List<String> locationsList = new ArrayList<String>();

		for(int i = 0; i<AppData.locations.length(); i++){
			locationsList.add(AppData.locations.getString(i));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, locationsList);
		
		OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				try {
					AppData.currentLocation = AppData.locations.getString(which);
					updateLinksForLocation();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}


		};
		builder.setAdapter(dataAdapter, listener);

		builder.show();


	}
	
	/**
	 * Reads the configuration asset again only to fetch socialNetworkLinks for
	 * AppData.currentLocation. If that location has no entry, the previous links are kept, but the
	 * icon row is still rebuilt.
	 */
	private void updateLinksForLocation() throws IOException, JSONException{
		InputStream file = this.getAssets().open(AppData.APP_NAME+".txt");
		int size = file.available();
		byte[] buffer = new byte[size];
		file.read(buffer);
		file.close();

		String existence = new String(buffer);
		// the builder data holds the app secret, so only its length is logged
		Log.i("", "existence "+existence.length());

		JSONObject doesIt = new JSONObject(existence);

		if(doesIt.has(AppData.currentLocation)){
		AppData.socialNetworkLinks = doesIt.getJSONObject(AppData.currentLocation).getJSONArray("socialNetworkLinks");
		}
		
		this.putTogetherSocialNetworkLinks();
	}

	/**
	 * StampScreen works from the AppData.currentCard and AppData.currentAction values set by the
	 * caller just before this call.
	 */
	private void goToStampScreen(){
		Intent myIntent = new Intent(this, StampScreen.class);
		startActivity(myIntent);
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest whole pixel. For
	 * example, 44 dp at density 1.5 gives 66 px.
	 */
	private int dpToPx(int dp)
	{
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Loads a drawable by its resource field name through reflection. Any failure, including an
	 * unknown name, is swallowed, and the method returns null.
	 */
	private Bitmap getFromName(String name) {

		Bitmap bm = null;

		try {

			int id = getFieldValue(name, R.drawable.class);

			InputStream is = getResources().openRawResource(id);

			bm = BitmapFactory.decodeStream(is);
			is.close();

		} catch (Throwable t) {

		}
		return bm;
	}

	/**
	 * Reads a static int field of the given class by name, such as R.drawable's resource ids.
	 * Names that are not declared throw NoSuchFieldException.
	 */
	public int getFieldValue(String name, Class<?> cl)

	throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

		Field field = cl.getDeclaredField(name);

		// For a static field the object argument of getInt is ignored, so passing the Class works.
		return field.getInt(cl);

	}

	/**
	 * Runs UserVersionChecker on its own thread and waits up to 10 seconds for its answer. The
	 * first character sets versionStatus: 'C' gives CRITICAL, 'B' gives BENIGN and 'N' gives
	 * NO_UPDATE. A null answer, another character, a timeout or a thrown exception leaves the
	 * field unchanged. The wait blocks, so this is called only from
	 * CheckTheUserVersion.doInBackground.
	 */
	private void checkUserVersion(){

		ExecutorService ex = Executors.newSingleThreadExecutor();

		Future<String> result = ex.submit(new UserVersionChecker());
		try {
			// Once the first get returns, the future is complete, so the later get calls in this
			// chain return the same value at once.
			if(result.get(10, TimeUnit.SECONDS) == null){
				ex.shutdown();
			}else if(result.get(10, TimeUnit.SECONDS).charAt(0) == 'C'){
				ex.shutdown();
				versionStatus = UserVersionChecker.VersionStatus.CRITICAL;
			}else if(result.get(10, TimeUnit.SECONDS).charAt(0) == 'B'){
				ex.shutdown();
				versionStatus = UserVersionChecker.VersionStatus.BENIGN;
			}else if(result.get(10, TimeUnit.SECONDS).charAt(0) == 'N'){
				ex.shutdown();
				versionStatus = UserVersionChecker.VersionStatus.NO_UPDATE;
			}else{
				ex.shutdown();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the exception paths, so the executor's thread is
			// always released.
			ex.shutdown();
		}

	}

	/**
	 * Opens FailScreen in a new task, which is needed when starting from the application context.
	 * It does so only if FailScreen is not already the top activity, so repeated failures do not
	 * stack copies.
	 */
	private void forwardToFail(){
		ActivityManager am =(ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		Log.i("general fail", "fail: "+am.getRunningTasks(1).get(0).topActivity.getClassName());
		String className = am.getRunningTasks(1).get(0).topActivity.getClassName();


		// The name comparison ignores case and checks the full class name of the top activity.
		if(className.compareToIgnoreCase(FailScreen.class.getName())!=0){
			startActivity(new Intent(getApplicationContext(),
					FailScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

	}

	/**
	 * On first launch, gives every card one point and shows the welcome dialog. On later launches
	 * with no stored signup, it offers the signup dialog instead.
	 */
	private void giveBonusIfFirstTime() throws JSONException {

		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);

		// 999 is the "never set" default. After the first run the key holds 1, so this branch runs
		// only once per install unless preferences are cleared.
		if(settings.getInt("IsFirstTime", 999)==999){

			SharedPreferences.Editor editor = settings.edit();

			for(int x =0; x<AppData.cards.length(); x++){

				final JSONObject cardBeingBonused = AppData.cards.getJSONObject(x);
				// Overwrites any existing count for each card with exactly 1.
				editor.putInt("Card"+cardBeingBonused.getString("cardID")+"AscendingCountPoints", 1);

			}
			editor.putInt("IsFirstTime",1);
			showDialog(1);
			editor.commit();
		}else if(settings.getString("t_mobile_user", "").compareToIgnoreCase("")==0){
			// Prompts for signup while t_mobile_user is still empty. It is skipped on the first
			// launch, which shows the welcome dialog instead.
			showDialog(USER_SIGNUP);
		}


	}


	/**
	 * Builds each dialog once per id; showDialog then reuses the cached instance until
	 * removeDialog is called. Dialog 2, the critical update, has only an upgrade button and cannot
	 * be cancelled, while dialog 3 also offers "Remind Me Later". Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		OnClickListener upgradeListener;


		if(id==1){
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Thanks for downloading! Here are some free points to get you started!")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alertDialog = builder.create();
		}else if(id==2){
			upgradeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.downloadThisAppLink));
					startActivity(browserIntent);

					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Please upgrade to the latest version to continue using this app.")
			.setCancelable(false)
			.setPositiveButton("Go To Android Market", upgradeListener);
			alertDialog = builder.create();
		}else if(id==3){
			upgradeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.downloadThisAppLink));
					startActivity(browserIntent);

					dialog.cancel();
				}
			};

			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("There is an optional upgrade to this app available now.")
			.setCancelable(false)
			.setPositiveButton("Go To Android Market", upgradeListener)
			.setNegativeButton("Remind Me Later", ignoreListener);
			alertDialog = builder.create();
		}else if(id == 4){ //no prepaid
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("You don't have any prepaid items! Please add some.")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alertDialog = builder.create();
		}else if(id == 5){ //before too many prepaid
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Please redeem some prepaid items before adding more!")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alertDialog = builder.create();
		}else if(id == DETAILS){ 
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			try {
				// The message is read from the card selected most recently. If it has no
				// cardDisplayDetails, the app goes to FailScreen and the dialog is still created,
				// without a message.
				builder.setMessage(AppData.currentCard.getString("cardDisplayDetails"))
				.setCancelable(false)
				.setPositiveButton("OK", ignoreListener);
			} catch (JSONException e) {
				e.printStackTrace();
				forwardToFail();
			}
			alertDialog = builder.create();
		}else if(id==USER_SIGNUP){
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			
			OnClickListener signupListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(getApplicationContext(),
							InitialUserSignup.class));
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Get emails about the latest deals!")
			.setCancelable(false)
			.setPositiveButton("Signup", signupListener)
			.setNegativeButton("Remind Me Later", ignoreListener);
			alertDialog = builder.create();
		}else if(id == 99){
			OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Sorry, but this app requires more Android features than this phone currently has. The stamp will not work as-is, so check back for a compatibility upgrade in the future.")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alertDialog = builder.create();
		}else{
			alertDialog = null;
		}
		return alertDialog;
	}

	/**
	 * Opens the channel in AppData.currentNetwork and records a tracking event. A "phone" entry
	 * dials its link, an "email" entry opens a send chooser, and any other entry opens
	 * NetworkViewer.
	 */
	private void goToNetwork() throws JSONException{
		Log.i("", "about to go to a network... ");
		if(AppData.currentNetwork.getString("network").compareToIgnoreCase("phone")==0){

			// ACTION_CALL dials at once, so the link must be a "tel:" URI that Uri.parse accepts.
			Intent sIntent = new Intent(Intent.ACTION_CALL, Uri.parse(AppData.currentNetwork.getString("link")));
			startActivity(sIntent);
		}
		else if(AppData.currentNetwork.getString("network").compareToIgnoreCase("email")==0){
			// The link is used as the single recipient address, and the user picks the mail app
			// from a chooser.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {AppData.currentNetwork.getString("link")});
			startActivity(Intent.createChooser(emailIntent, "Send Email..."));

			AppData.t_action = "Sent Email";
			try {
				AppData.t_data.put("actionDescription", "");
				AppData.t_data.put("itemType", "");
				AppData.t_data.put("platform", "android");
				new EventTrack().execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Email logs its own "Sent Email" event and returns early so the "Viewed Website"
			// event below is not also sent.
			return;
		}
		else{

			startActivity(new Intent(this, NetworkViewer.class));
		}

		// The shared tracking fields are filled in before EventTrack starts. Phone and web links
		// both record "Viewed Website" with the network name as the description.
		AppData.t_action = "Viewed Website";
		try {
			AppData.t_data.put("actionDescription", AppData.currentNetwork.getString("network"));
			AppData.t_data.put("itemType", "");
			AppData.t_data.put("platform", "android");
			new EventTrack().execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog while checkUserVersion blocks on a worker thread. It then shows the
	 * matching upgrade dialog and records a tracking event on the UI thread.
	 */
	private class CheckTheUserVersion extends AsyncTask<Void, Void, Void> {

		/**
		 * Built with the activity as context when the task object is created, so this task must be
		 * created while the activity is alive.
		 */
		private final ProgressDialog dialog = new ProgressDialog(OpeningActivity.this);

		public CheckTheUserVersion(){

		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Checking your app version...");
			dialog.show();
			Log.i(OpeningActivity.class.toString(), "checking version");
		}


		@Override
		protected Void doInBackground(final Void... args) {

			// Runs the blocking, up to 10 second, wait here rather than on the UI thread.
			checkUserVersion();
			Log.i("checking user version", String.valueOf(versionStatus));
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// A null status, meaning a timeout, failure or unknown answer, skips both the dialogs
			// and the tracking.
			if(versionStatus != null){
			
			try{
				// BENIGN shows the optional upgrade dialog 3 and CRITICAL the blocking dialog 2.
				// NO_UPDATE only tracks, and the default branch tracks "Failed To Check" for any
				// other enum value.
				switch (versionStatus) {
				case BENIGN:
					showDialog(3);
					AppData.t_action = "Version Check";
					try {
						AppData.t_data.put("actionDescription", "Benign Update");
						AppData.t_data.put("itemType", "");
						AppData.t_data.put("platform", "android");
						new EventTrack().execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case CRITICAL:
					showDialog(2);
					AppData.t_action = "Version Check";
					try {
						AppData.t_data.put("actionDescription", "Critical Update");
						AppData.t_data.put("itemType", "");
						AppData.t_data.put("platform", "android");
						new EventTrack().execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case NO_UPDATE:
					AppData.t_action = "Version Check";
					try {
						AppData.t_data.put("actionDescription", "No Update");
						AppData.t_data.put("itemType", "");
						AppData.t_data.put("platform", "android");
						new EventTrack().execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					AppData.t_action = "Version Check";
					try {
						AppData.t_data.put("actionDescription", "Failed To Check");
						AppData.t_data.put("itemType", "");
						AppData.t_data.put("platform", "android");
						new EventTrack().execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
				forwardToFail();
			}
		}
		}

	}

	/**
	 * Submits EventTracker to a fresh single-thread executor and returns without waiting for it.
	 */
	private void trackTheEvent(){
		Log.i("", "almost execute tracking");
		ExecutorService ex = Executors.newSingleThreadExecutor();
		ex.submit(new EventTracker());
		// shutdown lets the submitted task finish but accepts no new work, so the thread exits
		// once tracking ends.
		ex.shutdown();
		Log.i("", "just execute tracking");
	}

	/**
	 * Only moves the executor hand-off off the UI thread; the pre- and post-execute steps just
	 * log.
	 */
	private class EventTrack extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.i("", "pre execute tracking");
		}

		@Override
		protected Void doInBackground(final Void... args) {
			trackTheEvent();
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			Log.i("", "post execute tracking");

		}

	}
	
	/**
	 * Records a web view event, then opens the last socialNetworkLinks entry, the one the icon row
	 * leaves out, in NetworkViewer. An empty links array throws JSONException here, which is only
	 * logged, and nothing opens.
	 */
	private void goToWebsite(){
		

		AppData.t_action = "Viewed Website";
		try {
			AppData.t_data.put("actionDescription", "web");
			AppData.t_data.put("itemType", "");
			AppData.t_data.put("platform", "android");
			new EventTrack().execute();

			AppData.currentNetwork = AppData.socialNetworkLinks.getJSONObject(AppData.socialNetworkLinks.length()-1);
			startActivity(new Intent(this, NetworkViewer.class));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arrow visibility depends only on the current vertical scroll offset; the listener arguments
	 * are not used.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		ImageView upArrow = (ImageView) findViewById(R.id.up_arrow);
		ImageView downArrow = (ImageView) findViewById(R.id.down_arrow);
		// The up arrow is hidden at the very top, where scrollY is 0, and shown anywhere else.
		if (scrollView.getScrollY()==0) {
			upArrow.setAlpha(0);
		} else {
			upArrow.setAlpha(255);
		}

		// The down arrow is shown only at the top and hidden as soon as the list has scrolled by
		// any amount.
		if(scrollView.getScrollY()>0) {
			downArrow.setAlpha(0);
		} else {
			downArrow.setAlpha(255);
		}
	}

	/**
	 * Shows "Loading..." while icons download on a background thread, then rebuilds the card views
	 * on the UI thread.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Void> {

		private final ProgressDialog dialog = new ProgressDialog(OpeningActivity.this);

		public ImageDownloader(){

		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.show();
			Log.i(OpeningActivity.class.toString(), "checking images");
		}


		/**
		 * Download errors are only logged, so onPostExecute still runs. Cards whose icons failed
		 * then show empty images, since AppData.icons has no bitmap under their keys.
		 */
		@Override
		protected Void doInBackground(final Void... args) {
			try {
				downloadImagesIfNecessary();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				// View creation must happen on the UI thread, which is where onPostExecute runs. A
				// JSON error while building cards sends the user to FailScreen.
				populateImages();
			} catch (JSONException e) {
				e.printStackTrace();
				forwardToFail();
			}
		}

	}
	
}
