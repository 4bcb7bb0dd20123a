/*
 * Drives a signup form: populateSpinners fills the gender and date-of-birth choices, and
 * ellafenSignup copies the form into AppData.userData before starting the SignupUser task.
 * SignupUser shows a progress dialog while signupUser, on the task's worker thread, waits up to
 * ten seconds for UserUpdater and stores the returned user id in the data preferences with
 * signupStatus 2. Back on the UI thread the task reads that status and, when it is 2, shows a
 * success dialog whose button opens OpeningActivity. Timeouts and UserUpdater failures surface as
 * dialogs built by onCreateDialog.
 */
package com.ellafen.yolas;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class InitialUserSignup extends Activity {

	/**
	 * TIMEOUT_TIME is in seconds; TIMEOUT_ERROR and SIGNUP_ERROR are dialog ids, used alongside
	 * the literal ids 10 and 11 in onCreateDialog.
	 */
	private final static Integer TIMEOUT_TIME = 10;
	private final static Integer TIMEOUT_ERROR = 8;
	private final static Integer SIGNUP_ERROR = 12;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialusersignup);
		populateSpinners();
	}

	private void populateSpinners() {
		Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		Spinner monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
		Spinner daySpinner = (Spinner) findViewById(R.id.daySpinner);
		Spinner yearSpinner = (Spinner) findViewById(R.id.yearSpinner);


		List<String> list = new ArrayList<String>();
		// The first entry, no response, is what the gender spinner shows until the user picks
		// another.
		list.add("no response");
		list.add("female");
		list.add("male");
		list.add("other");
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		genderSpinner.setAdapter(dataAdapter);


		List<String> list2 = new ArrayList<String>(12);
		// Months 1 to 9 get a leading zero, giving 01 through 12, so the dob string has
		// fixed-width fields.
		for (int i = 1; i <= 12; i++) {
			if(i<10){
				list2.add("0"+i);
			} else{
				list2.add(""+i);
			}
		}

		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list2);
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		monthSpinner.setAdapter(dataAdapter2);


		List<String> list3 = new ArrayList<String>();
		for (int i = 1; i <= 31; i++) {
			if(i<10){
				list3.add("0"+i);
			} else{
				list3.add(""+i);
			}
			
		}

		ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list3);
		dataAdapter3
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		daySpinner.setAdapter(dataAdapter3);



		List<String> list4 = new ArrayList<String>();
		// Years run from the current year down to 1901, so the first, preselected entry is the
		// current year.
		for (int i = Calendar.getInstance().get(Calendar.YEAR); i >= 1901; i--) {
			list4.add(""+i);
		}

		ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list4);
		dataAdapter4
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		yearSpinner.setAdapter(dataAdapter4);
	}

	/**
	 * Wraps signupUser so that the blocking wait happens off the UI thread, between a progress
	 * dialog and a check of the stored status.
	 */
	private class SignupUser extends AsyncTask<Void, Void, Void> {

		private final ProgressDialog dialog = new ProgressDialog(InitialUserSignup.this);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Signing you up...");
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Void doInBackground(final Void... args) {	
			signupUser();

			return null;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Void unused) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
			// signupStatus is 2 only after signupUser stored a user id; the default 999 applies
			// when it was never written, and then no success dialog appears.
			int status = settings.getInt("signupStatus", 999);
			if (status == 2){
				showDialog(11);
			}

		}

	}
	/**
	 * Submits UserUpdater on a new single-thread executor and blocks the calling thread for its
	 * result, so it must not run on the UI thread.
	 */
	private void signupUser() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> result = executor.submit(new UserUpdater());
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			// Waits up to TIMEOUT_TIME (10) seconds; a slower reply raises TimeoutException. The
			// later get calls return at once because the future has already completed.
			if(result.get(TIMEOUT_TIME, TimeUnit.SECONDS) != null){
				// A result of length 0 or 1 counts as no user: nothing is stored and no status is
				// written.
				if(result.get(TIMEOUT_TIME, TimeUnit.SECONDS).length() > 1){
					executor.shutdown();
					// The id goes to preferences under t_mobile_user with signupStatus 2, and to
					// AppData.t_mobile_user for event tracking.
					editor.putString("t_mobile_user", result.get());
					editor.putInt("signupStatus", 2);
					AppData.t_mobile_user = result.get();
					editor.commit();
				}
			}
			else{
				executor.shutdown();
			}
		} catch (InterruptedException e) {
			// Interruption is only logged; no dialog appears, and onPostExecute still dismisses
			// the progress dialog.
			e.printStackTrace();

		} catch (ExecutionException e) {
			// ExecutionException wraps whatever UserUpdater threw; the user sees the signup-failed
			// dialog.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(SIGNUP_ERROR);
				}
			});
		} catch (TimeoutException e) {
			e.printStackTrace();
			// runs on a worker thread, so the dialog has to be shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(TIMEOUT_ERROR);
				}
			});
		} finally {
			// Runs on every path, including those that already shut the executor down; a second
			// shutdown has no further effect.
			executor.shutdown();
		}

		
	}
	/**
	 * Takes the clicked View. An empty email shows dialog 10 and starts nothing; otherwise it
	 * fills AppData.userData and starts SignupUser.
	 */
	public void ellafenSignup(View v){
		EditText emailField = (EditText) findViewById(R.id.emailField1);
		EditText zipcodeField = (EditText) findViewById(R.id.zipcodeField1);
		Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		Spinner monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
		Spinner daySpinner = (Spinner) findViewById(R.id.daySpinner);
		Spinner yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
		if(emailField.getText().length() == 0){
			showDialog(10);
		} else {
			try{
				AppData.userData.put("email", emailField.getText());
				AppData.userData.put("gender", String.valueOf(genderSpinner.getSelectedItem()));
				// Built as year-month-day from the spinners, e.g. 1990, 03 and 07 give 1990-03-07;
				// the padding comes from populateSpinners.
				AppData.userData.put("dob",
						String.valueOf(yearSpinner.getSelectedItem()) + "-" + 
								String.valueOf(monthSpinner.getSelectedItem())+ "-" +
								String.valueOf(daySpinner.getSelectedItem()));
				AppData.userData.put("zip", zipcodeField.getText());
				AppData.userData.put("platform", "android");
				AppData.userData.put("emailMeMaybe", "1");
				AppData.userData.put("app_id", AppData.app_id);
				AppData.userData.put("app_secret", AppData.app_secret);
				AppData.userData.put("product_name", AppData.APP_NAME);
				Log.i("","heah " + AppData.APP_NAME);
			} catch (JSONException e){
				e.printStackTrace();
				forwardToFail();
			}
			new SignupUser().execute();
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		if(id == TIMEOUT_ERROR || id == SIGNUP_ERROR){
			DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(id == TIMEOUT_ERROR ? "Timeout. Check your Web Connection!" : "Signup failed. Check your Web Connection!")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alert = builder.create();
		} else if (id ==10) {
			DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("An email address is required.")
			.setCancelable(false)
			.setPositiveButton("OK", ignoreListener);
			alert = builder.create();
		} else if (id ==11) {
			DialogInterface.OnClickListener openingListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirming success opens OpeningActivity; this activity is not finished, so
					// it stays on the back stack.
					startActivity(new Intent(InitialUserSignup.this, OpeningActivity.class));
					dialog.cancel();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You're All Signed Up!")
			.setCancelable(false)
			.setPositiveButton("OK", openingListener);
			alert = builder.create();

		}
		return alert;

	}
	/**
	 * Starts FailScreen unless it is already the top activity of the running task, comparing class
	 * names without regard to case, so repeated failures don't stack copies.
	 */
	private void forwardToFail() {
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		Log.i(UserVersionChecker.class.getName(), "fail: " + am.getRunningTasks(1).get( 0 ).topActivity.getClassName());
		String currentActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
		if(currentActivity.compareToIgnoreCase(FailScreen.class.getName()) != 0){
			startActivity(new Intent(getApplicationContext(), FailScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
