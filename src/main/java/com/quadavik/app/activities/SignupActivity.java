package com.quadavik.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration with name, e-mail and password. Like LoginActivity, the returned token is stored
 * and MainActivity opens; an empty field or a refused address shows a message.
 */
public class SignupActivity extends AppCompatActivity {
	Activity activity;
	Context context;
	EditText_Hind editTextFullname, editTextEmail, editTextPassword;
	Button signupButton;
	ProgressDialog signupDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_signup);

		getSupportActionBar().setTitle(getString(R.string.signup_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		context = getApplicationContext();

		editTextFullname = (EditText_Hind) findViewById(R.id.fullname);
		editTextEmail = (EditText_Hind) findViewById(R.id.email);
		editTextPassword = (EditText_Hind) findViewById(R.id.password);

		signupButton = (Button) findViewById(R.id.signupButton);
		signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String fullname = editTextFullname.getText().toString().trim();
				String email = editTextEmail.getText().toString().trim();
				String password = editTextPassword.getText().toString().trim();

				int err = 0;

				if (fullname.length() == 0) {
					editTextFullname.setHintTextColor(Color.parseColor("#FF0000"));
					err++;
				}

				if (email.length() == 0) {
					editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
					err++;
				}

				if (password.length() == 0) {
					editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
					err++;
				}

				if (err > 0) {
					Toast.makeText(context, getString(R.string.signup_empty_fields), Toast.LENGTH_LONG).show();
				} else {

					signupDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
					Functions.hideSoftKeyboard(activity);

					final HashMap<String, String> params = new HashMap<>();
					params.put("portalID", "102");
					params.put("fullname", fullname);
					params.put("email", email);
					params.put("password", password);
					params.put("deviceID", Functions.getUniquePsuedoID());
					params.put("language", Locale.getDefault().getLanguage());

					Ajax.with(activity).Url(URLs.getAPIURL_Signup()).Parameter(params).Call(new Ajax.Callback() {
						public void Done(String response, boolean success) throws JSONException {

							JSONObject responseJsonObj = new JSONObject(response);

							signupDialog.dismiss();

							if (responseJsonObj.isNull("error")) {

								Functions.setUsername(context, email);
								Functions.setAuthCode(context, responseJsonObj.getString("token"));

								Intent intentReg = new Intent(SignupActivity.this, MainActivity.class);
								intentReg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intentReg);

							} else {

								String err_message;

								if (responseJsonObj.getString("error").equals("EMAIL_EXISTS"))
									err_message = getString(R.string.signup_email_exists);
								else
									err_message = getString(R.string.signup_error);

								new AlertDialog.Builder(new ContextThemeWrapper(SignupActivity.this, R.style.DialogLight))
										.setTitle(getString(R.string.error))
										.setMessage(err_message)
										.setPositiveButton(getString(R.string.try_again), null)
										.show();
							}

						}

						public void Progress(String msg) {
						}

						public void Retry() {
							signupDialog.dismiss();
						}
					});

				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
