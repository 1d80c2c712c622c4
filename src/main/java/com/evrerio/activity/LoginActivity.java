/*
 * Runs the sign-in screen: it checks the typed email and password, sends them to a SOAP login
 * task, and on success asks which device type is in use before opening MainActivity and closing
 * itself. The Remember checkbox round-trips through a serialized SavedPassword in app-private
 * storage, read in onCreate and rewritten after each successful login. onResume blocks the screen
 * with a dialog whenever no network is connected. The chosen device type lives in mDevType until
 * startMainActivity hands it to Controller, which MainActivity reads when it builds its tabs.
 */
package com.evrerio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.Utils;
import com.evrerio.server.model.SoapResultLogin;
import com.evrerio.server.soap.IOnAsyncTaskCompleteListener;
import com.evrerio.server.soap.SoapAsyncTaskLogin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends Activity {
	/**
	 * Serialized holder for the remembered sign-in; a new instance has empty strings and a false
	 * flag, so writing one unchanged means nothing is remembered.
	 */
	static class SavedPassword implements Serializable {
		/**
		 * A fixed id lets a file written earlier still be read after the class is rebuilt, as long
		 * as the fields stay compatible.
		 */
		private static final long serialVersionUID = 923132015956748189L;
		String saveEmail = "";
		String savePassword = "";
		boolean shouldSavePassword = false;
	}

	/**
	 * The default email to populate the email field with.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
	/** The app-private file that holds the serialized SavedPassword. */
	private static final String SAVED_PASSWORD_FILE = "SavedPassword";
	/**
	 * Log tag from the runtime class name, which gives the fully qualified LoginActivity name.
	 */
	private final String TAG = this.getClass().getName();
	boolean shouldLayout = true;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private CheckBox savePasswordSetting;
	private Activity mActLogin;
	private String mEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		this.setTitle(R.string.activity_login_label);
		mActLogin = this;

		// Set up the login form.
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// IME_NULL is the id reported for the Enter key, so both the custom login
						// action and Enter submit; returning true consumes the event.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							login();
							return true;
						}
						return false;
					}
				});

		mLoginFormView = findViewById(R.id.login_relativeLayout);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		// The checkbox must be looked up before loadSavedPassword, which ticks it; loading after
		// the email extra is set lets a remembered email replace the extra.
		savePasswordSetting = (CheckBox) findViewById(R.id.checkBox1);
		loadSavedPassword();

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						login();
					}
				});

		findViewById(R.id.forgot_password_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myBrowser = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://vendor.example/Secure/ResetPassword.aspx"));
						startActivity(myBrowser);
					}
				});
		findViewById(R.id.new_user_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myBrowser = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.vendor.example/Mobile/Register.aspx"));
						startActivity(myBrowser);
					}
				});
	}
	
	// 1 = finger device, 2 = wrist device
	private int mDevType = 1;
	/**
	 * Shown only after a successful login; the form stays hidden behind the progress view while it
	 * is open.
	 */
	private void popupDevSelDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.choose_dev);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_dev_select, null);
		builder.setView(view);

		RadioGroup rgDev = (RadioGroup) view.findViewById(R.id.rgDevSel);
		Log.i(TAG, String.format("is obj null? %s", rgDev == null ? "Yes":"No"));
		// Only a change of selection updates mDevType, so leaving the radio group untouched keeps
		// the default of 1.
		rgDev.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbFingerDev:
					mDevType = 1;
					break;
				case R.id.rbWristDev:
					mDevType = 2;
					break;
				default:
					break;
				}
			}});

		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// Continue is the only way out, because the dialog is not cancelable;
						// finishing afterwards removes the login screen so Back from MainActivity
						// does not return to it.
						dlg.dismiss();
							
						startMainActivity();
						finish();
					}
		});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // A null result means no active network at all, so both cases get the same blocking
	    // dialog; it is checked on every resume, not just at startup.
	    if (networkInfo == null || !networkInfo.isConnected()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
					.setMessage(
							"Internet connection is required to run this app, but it is unavailable. Please turn on internet connection and restart this app.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									LoginActivity.this.finish();
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// Touching outside cannot dismiss it; only OK, which finishes the activity, is offered
			// as a button.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			return;
	    }
	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private String mPassword;
	private void login() {

		// loginPreCheck also copies the fields into mEmail and mPassword, which the request below
		// reads.
		if (!loginPreCheck())
			return;
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( mPasswordView.getWindowToken(), 0 );

		mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
		// The form stays hidden until onTaskFailed shows it again; on success it stays hidden
		// while the device dialog is up.
		showProgress(true);
		
		Map<String, String> nvps = new HashMap<String, String>();
        // These keys are the parameter names passed to SoapAsyncTaskLogin.
        nvps.put("UserID", mEmail);
        nvps.put("Password", mPassword);
		IOnAsyncTaskCompleteListener taskCompleteListener = new IOnAsyncTaskCompleteListener<SoapResultLogin>() {
			@Override
			public void onTaskCompleteSuccess(SoapResultLogin res) {
				// A refused login arrives as a result without success.
				if (!res.isSuccess()) {
					// Routing a refusal through onTaskFailed gives refused and failed logins the
					// same UI: the form returns and the password field shows the
					// incorrect-password error.
					onTaskFailed(new Exception("Login refused"));
					return;
				}
				// The stored holder is rewritten only after the server accepts the credentials, so
				// a rejected attempt never changes what is remembered.
				storeSavedPassword();
				popupDevSelDlg();
			}

			@Override
			public void onTaskFailed(Exception e) {
				showProgress(false);
				Log.e(TAG, e.getMessage(), e);
				mPasswordView
						.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		};

		new SoapAsyncTaskLogin(nvps, taskCompleteListener).execute();
	}
	
	/**
	 * Sets field errors and returns false when the form is invalid, and returns true when a login
	 * may be sent.
	 */
	private boolean loginPreCheck(){
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		
		if(mEmail.equals("'"))
		{
			mEmail = "demo@vendor.example";
			mPassword = "DEMO_PASSWORD_PLACEHOLDER";
		}

		// The password is checked before the email, so if both fail the later email check leaves
		// focusView on the email field; for example an empty email and the password "abc" mark
		// both fields and focus the email.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!Utils.isValidEmail(mEmail)) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		// focusView is non-null whenever cancel is true, because every branch that sets cancel
		// also sets it.
		return !cancel;
	}

	/**
	 * Keeps the signed-in email and password while the box is ticked; a clear box stores an empty
	 * holder, which forgets them.
	 */
	private void storeSavedPassword() {
		SavedPassword saved = new SavedPassword();
		// Unticked leaves the holder at its defaults, so the stored file is overwritten with an
		// empty holder rather than deleted.
		if (savePasswordSetting.isChecked()) {
			saved.saveEmail = mEmail;
			saved.savePassword = mPassword;
			saved.shouldSavePassword = true;
		}
		try {
			// MODE_PRIVATE replaces any earlier file, so each successful login leaves exactly one
			// holder stored.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(SAVED_PASSWORD_FILE, Context.MODE_PRIVATE));
			out.writeObject(saved);
			out.close();
		} catch (IOException e) {
			// A write failure is only logged; the login still goes on to the device dialog.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Fills the form from a stored holder whose flag is set; none stored, or one that can't be
	 * read, leaves the form as it is.
	 */
	private void loadSavedPassword() {
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(SAVED_PASSWORD_FILE));
			// On first run the file is missing and openFileInput throws; that case and a file
			// holding another type both fall into the catch below.
			SavedPassword saved = (SavedPassword) in.readObject();
			in.close();
			if (saved.shouldSavePassword) {
				mEmailView.setText(saved.saveEmail);
				mPasswordView.setText(saved.savePassword);
				savePasswordSetting.setChecked(true);
			}
		} catch (Exception e) {
			Log.i(TAG, "No saved password: " + e);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {
		// The status and form views are always set to opposite visibilities, so exactly one of
		// them shows.
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void startMainActivity() {
		// Creates a new Intent object and starts the TabHost activity
		Intent intent = new Intent(this, MainActivity.class);
		// The device type has to be in Controller before MainActivity starts, because its onCreate
		// builds its tabs from it.
		Controller.setDeviceType(mDevType);
		this.startActivity(intent);
	}

}
