/*
 * Signs up the user by posting AppData.userData as UTF-8 JSON to BASE_URL plus "user" and
 * returning the trimmed response body. Any status outside 200 to 299 raises ServiceException, and
 * the finally block shuts the client's connection manager down whether the request returns or
 * throws. Being a Callable, it can be submitted to an executor and its result or exception read
 * from the Future.
 */
package com.ellafen.yolas;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserUpdater implements Callable<String>{

	@Override
	public String call() throws ClientProtocolException, IOException, ServiceException {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(AppData.BASE_URL + "user");
		Log.i("", "signing up at " + AppData.BASE_URL + "user");

		StringEntity jsonentity = new StringEntity(AppData.userData.toString(), "UTF-8");
		jsonentity.setContentType("application/json");
		httppost.setHeader("Content-Type", "application/json");
		httppost.setEntity(jsonentity);

		try {
			HttpResponse response = httpclient.execute(httppost);

			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode < 200 || statusCode > 299) {
				throw new ServiceException("Failed to sign up user " + statusCode);
			}
			return EntityUtils.toString(response.getEntity()).trim();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
