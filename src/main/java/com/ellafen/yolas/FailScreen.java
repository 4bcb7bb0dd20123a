/*
 * Displays the failure layout; forwardToFail starts it when building signup data throws.
 */
package com.ellafen.yolas;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FailScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.i(FailScreen.class.toString(), "failscreen going on" );
		setContentView(R.layout.failscreen);
	}
}
