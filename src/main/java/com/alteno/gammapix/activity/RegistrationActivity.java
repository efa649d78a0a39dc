/*
 * Collects a device name and a 16-letter key, reformats and filters the key as it is typed, and
 * posts the registration to a server. buttonNext validates both fields, builds JSON through
 * Registration, shows a progress dialog and starts RegisterTask. Its background thread calls
 * registerJsonWithServer with retries, and onPostExecute dismisses the dialog. It then either
 * stores the result through Settings and forwards to SplashScreenActivity, or shows the collected
 * error messages. If the app is already registered, onCreate skips the form.
 */
package com.alteno.gammapix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alteno.gammapix.R;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.RegistrationResponse;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class RegistrationActivity extends Activity implements TextWatcher, View.OnTouchListener {
	/**
	 * Endpoint that registerJsonWithServer POSTs the packaged payload to.
	 */
	private static final String REGISTRATION_URL = "https://router.example/activate";
	/**
	 * Created in buttonNext and dismissed only by RegisterTask.onPostExecute, so it exists
	 * whenever a task is running.
	 */
	private ProgressDialog mProgressDialog;

    private EditText mNameEditText;
    private EditText mKeyEditText;
    /**
     * Set while afterTextChanged rewrites the key field, because its own clear and append fire
     * afterTextChanged again; the early return stops that recursion.
     */
    private boolean mIsFormatting;
    private TextView mStoreLinkText;



    /**
     * Returns an empty string, rejecting the whole inserted chunk, if any character is neither A-Z
     * nor a hyphen at position 4, 9 or 14 (taken as i + dstart), which are the gaps between groups
     * of four letters. Returning null keeps the input unchanged.
     */
    static InputFilter sLetterFilter = new InputFilter() { // accept only A-Z, and hyphen at the correct position in the keycode
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c >= 'A' && c <= 'Z') { // only allow letters
                    continue; // any other characters should be removed
                } else {
                    if (c == '-') { // allow hyphen at the correct position
                        int index = i + dstart;
                        if (index == 4 || index == 9 || index == 14) {
                            continue;
                        }
                    }
                    return "";
                }
            }
            return null; // keep original
        }
    };
    /**
     * If the inserted text holds a newline, the whole source is returned with every newline
     * removed; otherwise null accepts it unchanged.
     */
    static InputFilter deviceNameInputFilter = new InputFilter() { // remove new line characters from the device name
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,  int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == 10) { // \n character found
                    String strNoNewLine = source.toString().replace("\n", "");
                    return strNoNewLine;
                }
            }
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A registered app sets no layout and no fields; it forwards at once, and
        // registrationSuccessful finishes this activity.
        if (Settings.isAppRegistered(this)) { // already registered
            registrationSuccessful(); // go directly to the main activity
        } else {
            setContentView(R.layout.activity_registration);

            if (Settings.isDeviceDeactivated(this)) {
                showToast(getString(R.string.store_device_deactivated));
            }

            mNameEditText = findViewById(R.id.input_name);
            mKeyEditText = findViewById(R.id.input_key);
            mStoreLinkText = findViewById(R.id.storeLinkText);
            TextView regInstructText = findViewById(R.id.regInstructText);
            if (regInstructText != null) {
                regInstructText.setText( getString(R.string.app_name) + " " + getString(R.string.instructions_registration));
            }

            if (mStoreLinkText != null) {
                mStoreLinkText.setOnTouchListener(this);
            }


            mNameEditText.setFilters(new InputFilter[]{deviceNameInputFilter});

            // Filters run in array order, so AllCaps uppercases letters before sLetterFilter
            // checks for A-Z. The limit of 19 is four groups of four letters plus three hyphens.
            mKeyEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(19), sLetterFilter});
            // Visible-password variation with no suggestions asks the keyboard to enter the key as
            // typed, without suggestions.
            mKeyEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The activity watches the key field itself and inserts hyphens in afterTextChanged.
            mKeyEditText.addTextChangedListener(this);

        }
    }

    /**
     * Forwards to SplashScreenActivity, copying any extras of the launching intent, and finishes
     * so Back does not return to the form.
     */
    private void registrationSuccessful() {
        // Route to main activity
        Intent udpateRequestManagerIntent = new Intent(RegistrationActivity.this,
                SplashScreenActivity.class);

        // pass any intent objects over to SplashScreenActivity
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                udpateRequestManagerIntent.putExtras(extras);
            }
        }
        startActivity(udpateRequestManagerIntent);
        finish();
    }

    /**
     * Long toast, centred vertically, used for messages shown before the activity closes or on
     * start.
     */
    void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
	@SuppressWarnings("unused")
	public void buttonCancel(View v) {
        showToast(getString(R.string.must_register));
        finish();
    }
	
	@SuppressWarnings("unused")
	public void buttonNext(View view) {
        // Both checks run before any return, so both fields can show their errors at once.
        String name = mNameEditText.getText().toString().trim();
        String key =  mKeyEditText.getText().toString().trim();
        boolean error = false;

        if (name.isEmpty()) {
            mNameEditText.setError(getResources().getString(R.string.input_name_error_empty));
            error = true;
        }

        if (key.isEmpty()) {
            mKeyEditText.setError(getResources().getString(R.string.input_key_empty));
            error = true;
        } else if (key.length() < 19) {
            mKeyEditText.setError(getResources().getString(R.string.input_key_short));
            error = true;
        }
        if (! error) {
            Registration registration = new Registration(this, key, name);

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getText(R.string.caption_registering));
            mProgressDialog.setMessage(getText(R.string.reg_progress_start));
            // Non-cancelable, so the form cannot be resubmitted while the task runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            // Now, generate JSON to send to the server.
            String JSON = registration.generate();

            // The raw key and name go to the task so it can store them through
            // Settings.registerApp on success.
            RegisterTask task = new RegisterTask(this, key, name);

            task.execute(JSON);


        }
	}

    /**
     * Returns the response body, with a newline after each line, or an empty string on any
     * exception or non-200 status; callers treat empty as failure. The network I/O blocks the
     * calling thread, which is why it is called from doInBackground.
     */
    public static String registerJsonWithServer( Context context, @NonNull String Json) {
		// Both timeouts are in milliseconds, so 15000 is 15 seconds.
		int secTimeoutLength = 15000;
		String response = "";
	
		try {
			java.util.List<android.support.v4.util.Pair<String, String>> payload = Utilities.packagePayload(context, Json);
            URL url = new URL(RegistrationActivity.REGISTRATION_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				urlConnection.setReadTimeout(secTimeoutLength);
				urlConnection.setConnectTimeout(secTimeoutLength);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
                String data = Utilities.getPostDataString(payload);
                // Fixed-length mode needs the exact byte count, so the length is taken from the
                // same UTF-8 encoding the writer uses.
                urlConnection.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));	
				writer.write(data);
				writer.flush();
				// The body must be fully written and closed before getResponseCode is read.
				writer.close();
				os.close();
				// Read response from server.   If 200 = HTTP_OK then we're all good.
		        try {
					Utilities.Log("Status: " + urlConnection.getResponseCode());
					if (urlConnection.getResponseCode() == 200) {
						BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						try {
							StringBuilder sb = new StringBuilder();
							String line;
							while ((line = br.readLine()) != null) {
							    sb.append(line);
							    sb.append("\n");
							}
							response = sb.toString();
							Utilities.Log("response:" + response);
						} finally {
							br.close();
						}
					} else {
						Utilities.LogDetailed("RegistrationActivity", "registerJsonWithServer", "response code not ok");
					}
				} catch (Exception e) {
					Utilities.LogException("registerJsonWithServer", e);
				}
			} finally {
				// Runs whether the exchange succeeded or threw, so the connection is always
				// released.
				urlConnection.disconnect();
				Utilities.LogDetailed("RegistrationActivity", "registerJsonWithServer", "urlConnection.disconnect()");
			}
		} catch (Exception e) {
			Utilities.LogException("registerJsonWithServer", e);
		}
		return response;
	}


	class RegisterTask extends AsyncTask<String, Void, String> {
		private final String    mKey;
		private final String    mDeviceName;
        private Context mContext;

        public RegisterTask(Context context, String key, String deviceName){
            mContext = context;
            mDeviceName = deviceName;
			mKey = key;
		}
		
		// doInBackground gets perform on a seperate thread from the UI.   
		// The result of doInBackground gets passed to onPostExecute.
		protected String doInBackground(String... params) {
			String response = "";
            // The loop makes the first call, then tests count-- > 0 with an empty response: 2>0
            // and 1>0 allow retries, 0>0 stops, so there are at most three calls. A non-empty
            // response ends the loop early.
            int count = 2; // retries
			Utilities.LogDetailed("RegisterTask", "doInBackground", "registration: " + params[0]);
			do {
				// Uses the outer activity's application context.
				response = registerJsonWithServer(getApplicationContext(), params[0]);
				Utilities.LogDetailed("RegisterTask", "doInBackground", "response: " + response);
			} while (count-- > 0 && response.isEmpty());
			return response;
		}	
		
		protected void onPostExecute(String response) {
			RegistrationResponse r = new RegistrationResponse(response);
			
			// Dismissed before either branch, because both go on to show a dialog or leave the
			// activity.
			mProgressDialog.dismiss();
			if (r.isOk()) {
				long now = System.currentTimeMillis()/1000; // seconds since Jan 1, 1970
				long expiry = r.getExpiry();
				long secondsLeft = expiry - now;
				long fourteenDays = TimeUnit.DAYS.toSeconds(14);

				// Only an expiry more than 14 days past counts as suspect. Expiry 15 days ago:
				// secondsLeft -1296000 plus 1209600 is -86400 < 0, rejected. Expiry 10 days ago:
				// 345600, accepted.
				boolean expirySuspect = secondsLeft + fourteenDays < 0;
				Utilities.LogDetailed("RegisterTask", "onPostExecute","expiry: " + Utilities.unixTimeToDate(expiry) + ", now: " + Utilities.getTimestampNow());
				if (expirySuspect) {
				    showFatalError(getString(R.string.caption_registration_error), getString(R.string.caption_registration_error_key_expired));
                } else {
                    // Settings must record the registration before forwarding, since onCreate
                    // checks Settings.isAppRegistered on the next launch.
                    Settings.registerApp(mContext, mKey, mDeviceName, r.getGroup(), r.getExpiry());
                    registrationSuccessful();
                }
			} else {
				// Each flag that is set appends its message, separated by newlines, so several
				// causes show in one dialog.
				String errMsg = "";

				// Look at each error.  If we get any of them, 
				// we should notify the viewer about each one so we collect them.
                if (r.isNameTaken()) {
                    errMsg += getString(R.string.caption_registration_error_name_taken);
                }

                if (r.isExpired()) {
                    if (!errMsg.isEmpty()) errMsg += "\n";
					errMsg += getString(R.string.caption_registration_error_key_expired);
				}
				
				if (r.isKeyInvalid()) {
					if (!errMsg.isEmpty()) errMsg += "\n";
					errMsg += getString(R.string.caption_registration_error_key_invalid);
				}
				
				if (r.isKeyLimit()) {
					if (!errMsg.isEmpty()) errMsg += "\n";
					errMsg += getString(R.string.caption_registration_error_key_limit);
				}

                if (r.isProductMismatch()) {
                    if (!errMsg.isEmpty()) errMsg += "\n";
                    errMsg += getString(R.string.caption_registration_error_key_mismatch);
                }

                // A missing response replaces any messages collected above with the network error.
                // If no flag is set at all, errMsg stays empty and the dialog has no message text.
                if (r.isNoResponse()) {
                    errMsg = getString(R.string.caption_registration_error_network);
                }

                Utilities.LogDetailed( "RegisterTask", "onPostExecute", "Status = " + r.getStatus());
				showFatalError(getString(R.string.caption_registration_error), errMsg);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// won't be used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
				// won't be used
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mIsFormatting) return;
		
		mIsFormatting = true;
		
		// Hyphens before the cursor are counted before and after reformatting, so the cursor can
		// be shifted by the difference.
		int selectionStart = Selection.getSelectionStart(s);
		String text = s.toString();

		// count the number of hyphens up to selectionStart
		int hyphenCount = 0;
		for (int i = 0, l = text.length(); i < l && i < selectionStart; ++i) {
		    if (text.charAt(i) == '-') ++hyphenCount;
		}

		// generate the text without hyphens
		text = text.replace("-", "");

		int len = text.length();

		// Hyphens go in at indexes 4, 9 and 14 of the growing string, with each offset counting
		// the hyphens already inserted; for example, 13 letters become ABCD-EFGH-IJKL-M.
		if (len >= 5) text = text.substring(0, 4) + "-" + text.substring(4, text.length());
		if (len >= 9) text = text.substring(0, 9) + "-" + text.substring(9, text.length());
		if (len >= 13) text = text.substring(0, 14) + "-" + text.substring(14, text.length());

		// count the number of hyphens up to selectionStart in the formatted text
		int formattedHyphenCount = 0;
		for (int i = 0, l = text.length(); i < l && i < selectionStart; ++i) {
		    if (text.charAt(i) == '-') ++formattedHyphenCount;
		}
		// Example: typing a fifth letter after ABCD gives ABCDE with the cursor at 5 and no
		// hyphens. The formatted ABCD-E has one hyphen before index 5, so the cursor moves to 6.
		int formattedSelectionStart = selectionStart + (formattedHyphenCount - hyphenCount);

		s.clear();
		s.append(text);

		// Clamped to 0..length in case the shift lands outside the new text.
		Selection.setSelection(s, formattedSelectionStart > s.length() ? s.length() : formattedSelectionStart < 0 ? 0 : formattedSelectionStart);

		mIsFormatting = false;
	}

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // ACTION_DOWN opens the store page, and ACTION_UP calls performClick so click listeners
        // and accessibility see a click. Returning true consumes every event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:  // the link is being tapped/touched
                sendStoreWebPageIntent();
                break;

            case MotionEvent.ACTION_UP:
                // performClick will invoke the on-click listeners
                v.performClick(); // this is required for accessibility
                break;
        }
        return true;
    }

    // Store web page
    public void sendStoreWebPageIntent() {
        Uri webpage = Uri.parse(getString(R.string.store_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts only when some activity can handle the URL, so a device without one gets no
        // ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * OK only dismisses the dialog; the form stays, so fields can be corrected and Next pressed
     * again.
     */
    private void showFatalError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title).setIcon(R.drawable.icon);
        // Add the buttons
        builder.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                // User clicked OK . Dismiss
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        builder.create().show();
    }

}
