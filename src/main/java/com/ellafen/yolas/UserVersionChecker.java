/*
 * Asks the service about this app's version with a GET to BASE_URL plus "version", passing the app
 * name and current version as UTF-8 URL-encoded query values, and returns the trimmed response
 * body. Any status outside 200 to 299 raises ServiceException, and the connection manager is shut
 * down in finally whether the request returns or throws.
 */
package com.ellafen.yolas;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserVersionChecker implements Callable<String>{

	public enum VersionStatus { CRITICAL, BENIGN, NO_UPDATE }

	@Override
	public String call() throws ClientProtocolException, IOException, ServiceException {

		HttpClient httpclient = new DefaultHttpClient();
		StringBuilder builder = new StringBuilder();
		builder.append(AppData.BASE_URL + "version");
		// URLEncoder escapes characters such as "&" and spaces, so a value cannot split the query
		// string.
		builder.append("?app=" + URLEncoder.encode(AppData.APP_NAME, "UTF-8"));
		builder.append("&version=" + URLEncoder.encode(AppData.CURRENT_VERSION, "UTF-8"));

		Log.i("", builder.toString());
		try {
			HttpResponse response = httpclient.execute(new HttpGet(builder.toString()));

			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode < 200 || statusCode > 299) {
				throw new ServiceException("Failed to check version " + statusCode);
			}
			return EntityUtils.toString(response.getEntity()).trim();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
