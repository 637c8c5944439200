/*
 * Signs a user in from a username and password form, optionally remembering the credentials in the
 * private "UserInfo" preferences. onCreate restores the checkbox and any saved fields, and
 * saveLoginButtonOnClick records the checkbox choice. loginButtonOnClick checks the input, picks a
 * server from the password prefix and calls the login endpoint through WebService. The reply comes
 * back through a ServiceCallback that posts itself to handler, and its run method reports errors
 * or stores the parsed user in App.User before opening DashBoardActivity.
 */
package com.calmeren.adamlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.Response.ErrorResponse;
import com.calmeren.models.UserInfo;
import com.calmeren.services.ServiceCallback;
import com.calmeren.services.WebService;
import com.google.gson.Gson;

public class LoginActivity extends Activity {

	EditText usernameEditText;
	EditText passowrdEditText;
	CheckBox saveButton;
	Context context;
	ProgressDialog progressDialog;

	/**
	 * Created along with the activity, so posted callbacks run on the thread that built the
	 * activity and may touch its views.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passowrdEditText = (EditText) findViewById(R.id.passwordEditText);
		saveButton = (CheckBox) findViewById(R.id.saveButton);

		context = this;
		Typeface tf = Typeface.createFromAsset(getAssets(), "Fonts/ARIALBD.TTF");

		((TextView) findViewById(R.id.txtVersion)).setTypeface(tf);

		((TextView) findViewById(R.id.txtVersion)).setText(R.string.versionName);

		// Shown and then dismissed at once, so that loginButtonOnClick can show the same dialog
		// again while the request runs.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_text));
		progressDialog.dismiss();

		SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// The stored "saveButton" flag, false by default, both restores the checkbox and decides
		// whether the saved fields refill the form.
		saveButton.setChecked(settings.getBoolean("saveButton", false));
		if (settings.getBoolean("saveButton", false)) {
			usernameEditText.setText(settings.getString("userName", ""));
			passowrdEditText.setText(settings.getString("password", ""));
		}

	}

	public void loginButtonOnClick(View arg0) {
		if (usernameEditText.getText().length() == 0 || passowrdEditText.getText().length() == 0) {
			App.MessageBox(this, getString(R.string.login_message_username_password_empty));
			return;
		}

		App.Log(saveButton.isChecked());
		SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The name and password are kept only when the user asks to be remembered
		if (saveButton.isChecked()) {
			editor.putString("userName", usernameEditText.getText().toString());
			editor.putString("password", passowrdEditText.getText().toString());
		}
		// With the box unchecked, this commit writes nothing new; saved credentials are cleared by
		// saveLoginButtonOnClick instead.
		editor.commit();

		String password = passowrdEditText.getText().toString();
		// The server is reset to production first, so a prefix from an earlier attempt doesn't
		// carry over. The prefix is only checked when the password is longer than four characters:
		// "dev_abc" becomes "abc" on the dev server, while a bare "dev_" is sent unchanged to
		// production.
		App.SetProductServer();
		// A "dev_" or "stg_" prefix on the password selects the target server
		if (password.length() > 4) {
			String pre_prefix = password.substring(0, 4);
			if (pre_prefix.equals("dev_")) {
				App.Log("isdev");
				password = password.substring(4);
				App.SetDevServer();
			}
			if (pre_prefix.equals("stg_")) {
				App.Log("isdev");
				password = password.substring(4);
				App.SetStgServer();
			}
		}

		progressDialog.show();

		// The password, with any prefix removed, goes through App.Md5, and the username is
		// URI-encoded before both fill the LoginApiUrl format.
		WebService.callGetWS(String.format(App.LoginApiUrl, App.Md5(password), Uri.encode(usernameEditText.getText().toString())), new ServiceCallback() {

			@Override
			public void finishCalling(int _statusCode, String _data) {
				// Keeps the result on the callback and posts the callback itself, so run handles
				// the result on handler's thread.
				statusCode = _statusCode;
				response = _data;
				handler.post(this);
			}

			@Override
			public void run() {
				progressDialog.dismiss();

				// A status of -1 shows the response text itself as the message, while 0 shows the
				// generic failure string.
				if (statusCode == -1) {
					App.MessageBox(context, response);

				} else if (statusCode == 0) {
					App.MessageBox(context, getString(R.string.login_message_fail));

				} else if (statusCode == 200) {
					try {
						Gson gson = new Gson();
						UserInfo userInfo = gson.fromJson(response, UserInfo.class);
						App.User = userInfo;
						App.Log(userInfo.id);

						Intent intent = new Intent(context, DashBoardActivity.class);
						startActivity(intent);
						// Finishing removes the login screen, so back navigation from the
						// dashboard doesn't return to it.
						finish();
					} catch (Exception e) {
						App.MessageBox(context, getString(R.string.error_parse_data));
					}
				} else if (statusCode == 403) {
					App.MessageBox(context, "Got 403 error");
				}

				else {
					// Any other status is read as an ErrorResponse body; if parsing fails, the
					// generic parse-error message is shown.
					try {
						Gson gson = new Gson();
						ErrorResponse errRes = gson.fromJson(response, ErrorResponse.class);
						App.MessageBox(context, errRes.message);
					} catch (Exception e) {
						App.MessageBox(context, getString(R.string.error_parse_data));
					}
				}
			}
		});

	}

	public void saveLoginButtonOnClick(View v) {
		App.Log(saveButton.isChecked());
		SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("saveButton", saveButton.isChecked());

		// Unchecking wipes the saved credentials; checking saves none until the next login attempt
		// writes them.
		if (!saveButton.isChecked()) {
			editor.putString("userName", "");
			editor.putString("password", "");
		}

		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

}
