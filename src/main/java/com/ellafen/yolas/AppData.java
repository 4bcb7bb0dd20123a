/*
 * Holds the app's shared state as public static fields that activities and background tasks read
 * and write directly, with no accessors. EventTracker builds its request body from app_id,
 * app_secret, t_mobile_user, t_action and t_data, and InitialUserSignup gathers the signup form
 * into userData.
 */
package com.ellafen.yolas;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppData {
    /**
     * InitialUserSignup sends APP_NAME as product_name in the signup data.
     */
    public static String CURRENT_VERSION = "1.3";
    public static String APP_NAME = "yolas13";

    public static String BASE_URL = "https://appservices.example/AppServices/services/";
    public static JSONObject currentCard;
    /**
     * NetworkViewer reads the link and network keys from this object.
     */
    public static JSONObject currentNetwork;
    public static Integer thisIsZeroUntilFoursquareAndShouldOnlyWorkAtOne = 0;
    public static String foursquareAuthCode = "";
    public static Boolean actuallyShowTheSpinner = true;
    public static String currentAction = "";
    public static String currentLocation = "";
    public static Integer stampScreenBigNumber = 0;
    public static List<Integer> xPoints = new LinkedList<Integer>();
    public static List<Integer> yPoints = new LinkedList<Integer>();

    public static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

    public static Location userLocation;
    /**
     * ellafenSignup fills this with email, gender, dob, zip and app credentials before SignupUser
     * starts.
     */
    public static JSONObject userData = new JSONObject(); 

    /**
     * EventTracker reads this and t_data when its call runs, so set both before submitting the
     * tracker.
     */
    public static String t_action = "";
    public static JSONObject t_data = new JSONObject();
    public static JSONArray cards = new JSONArray();

    public static Boolean isTesting = true;

    public static Boolean timeGateActive = false;
    public static Boolean locationGateActive = false;
    public static Boolean pointCheckActive = false;
    public static Boolean devMode = false;
    public static Boolean shouldGoOnlineToGetCardData = false;
    public static String baseURL = "";
    public static String currentVersion = "";
    public static Number deletionCount = 0;
    public static Number warningCount = 0;
    public static String appName = "";
    public static String appDisplayName = "";
    public static JSONArray socialNetworkLinks = new JSONArray();
    public static String downloadThisAppLink = "";
    public static String twitterHandle = "";
    public static String facebookAppID = "";
    public static Location storeLocation = new Location("");
    public static JSONObject storeHours = new JSONObject();
    public static JSONObject textColor = new JSONObject();
    public static JSONArray locations = new JSONArray();
    public static String foursquareLocationID = "";
    //API KEY INFO
    public static String app_id = "";
    public static String app_secret = "";
    /**
     * signupUser sets this to the user id returned by UserUpdater and also saves it in
     * preferences.
     */
    public static String t_mobile_user = "";
    public static String merchantNamespace = "";
    public static String newBaseURL = "";

}
