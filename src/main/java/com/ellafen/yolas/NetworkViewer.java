/*
 * Shows the social network page named by AppData.currentNetwork in a WebView with JavaScript on
 * and caching off, keeping a loading dialog up until a page finishes. The address comes from the
 * link key, and a network value equal to twitter, ignoring case, gets a custom user agent. A
 * JSONException here is only logged.
 */
package com.ellafen.yolas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

@SuppressLint("SetJavaScriptEnabled")
public class NetworkViewer extends Activity {

	private WebView webView;
    private ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer);

		dialog = new ProgressDialog(NetworkViewer.this);
		dialog.setMessage("Loading...");
		dialog.show();

        this.webView = (WebView) this.findViewById(R.id.contactwebview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
        try {
			webView.loadUrl(AppData.currentNetwork.getString("link"));
			if(AppData.currentNetwork.getString("network").compareToIgnoreCase("twitter") == 0){
				webView.getSettings().setUserAgentString("silly_that_i_have_to_do_this");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.webView.setWebViewClient(new HelloWebViewClient());

        
	}
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {

			// onPageFinished can fire for several pages; the isShowing check makes every call
			// after the first dismissal a no-op.
			if (NetworkViewer.this.dialog.isShowing()) {
				NetworkViewer.this.dialog.dismiss();
			}
		}
	}
}
