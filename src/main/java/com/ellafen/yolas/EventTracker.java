/*
 * Posts one event to a fixed endpoint as a JSON body built from the shared AppData fields,
 * packaged as a Callable that an executor can run. call delegates to goOnline, which reads app_id,
 * app_secret, t_mobile_user, t_action and t_data at the moment it runs, so callers must set those
 * fields first. A non-2xx status is only logged, while network and JSON failures propagate out of
 * call as exceptions.
 */
package com.ellafen.yolas;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker implements Callable<Void>{
	
	@Override
    public Void call() throws UnsupportedEncodingException, ClientProtocolException, IOException, JSONException {
       EventTracker.goOnline();
       return null;
    }
	private static void goOnline() throws JSONException, ClientProtocolException, IOException {

        HttpClient httpclient = new DefaultHttpClient();
	    StringBuilder builder = new StringBuilder();
		builder.append("https://events.example/api/event");
		
	    Log.i("",builder.toString());
	    HttpPost httppost = new HttpPost(builder.toString());
	    
	    JSONObject params = new JSONObject();
        params.put("app_id", AppData.app_id);
        params.put("app_secret", AppData.app_secret);
        params.put("t_mobile_user", AppData.t_mobile_user);
        params.put("t_action", AppData.t_action);
        // t_data goes in as a nested JSON object, not as a string.
        params.put("t_data", AppData.t_data);
        
        Log.i("", "theah " + AppData.t_action);
        StringEntity jsonentity = new StringEntity(params.toString(), "UTF-8");

		jsonentity.setContentType("application/json");
		httppost.setHeader("Content-Type", "application/json");
        httppost.setEntity(jsonentity);

        HttpResponse response = httpclient.execute(httppost);

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Any status from 200 to 299 counts as success, e.g. 201 or 204; anything else is logged
        // with the code appended, such as Failed to track event404.
        if(statusCode >= 200 && statusCode<=299) {
	        Log.i("","Tracked Event Successfully!!");

	   } else {
		   String error = "Failed to track event"+statusCode;
			Log.e("",error);
	
		   
	   }
        // Releases the client's connections after the status has been handled.
        httpclient.getConnectionManager().shutdown();
	    
	}
}
