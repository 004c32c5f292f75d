/*
 * Presents a login screen with three ways to obtain an auth token: email and password posted to
 * the login API, Facebook login followed by a Graph "me" request, and Google sign-in whose result
 * comes back through onActivityResult. Every route posts a parameter map through Ajax. When the
 * JSON reply has no "error" entry, the username and the "token" value are stored through Functions
 * and MainActivity starts in a cleared task. Otherwise the error code is mapped to a message shown
 * in an alert. Facebook results reach the callback only through mCallbackManager, which onfbClick
 * creates. Google results are recognised by request code 1001.
 */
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
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quadavik.app.R;
import com.quadavik.app.classes.Google;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EditText_Hind;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate takes this activity
 * as the listener for Google API connection failures.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
	Activity activity;
	Context context;
	EditText_Hind editTextEmail, editTextPassword;
	Button loginButton, registerButton;
	ProgressDialog loginDialog;
	/**
	 * Built once in onCreate and used by onGoogleClick to create the sign-in intent; its
	 * connection follows this activity's lifecycle through enableAutoManage.
	 */
	private GoogleApiClient mGoogleApiClient;
	GoogleSignInOptions gso;
	/**
	 * Stays null until the first Facebook click and is replaced on every click; onActivityResult
	 * checks for null so a Google result arriving first does not fail.
	 */
	private CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait only when the boolean resource is set, so devices can
		// differ by resource qualifiers.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_login);

		getSupportActionBar().setTitle(getString(R.string.login));
		// The up arrow this shows is handled in onOptionsItemSelected, which simply finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The SDK is initialised here, before onfbClick first uses LoginManager.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// An ID token, the profile and the email are requested because signinGoogle reads the
		// account id, names, photo URL and email from the result.
		gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
				.requestProfile()
				.requestEmail()
				.build();
		// enableAutoManage(this, this) connects and disconnects the client with the activity's
		// lifecycle and sends unresolved failures to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		// activity is the host for dialogs and Ajax calls, while context (the application context)
		// is used for stored values and toasts.
		activity = this;
		context = getApplicationContext();

		editTextEmail = (EditText_Hind) findViewById(R.id.email);
		editTextEmail.clearComposingText();
		editTextPassword = (EditText_Hind) findViewById(R.id.password);

		loginButton = (Button) findViewById(R.id.loginButton);
		registerButton = (Button) findViewById(R.id.registerButton);

		Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		// Prefills the email with the last stored username, which each successful login path
		// writes through Functions.setUsername.
		editTextEmail.setText(Functions.getUsername(context));

		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentReg = new Intent(LoginActivity.this, SignupActivity.class);
				startActivity(intentReg);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both values are trimmed, so input made only of spaces counts as empty.
				String email = editTextEmail.getText().toString().trim();
				String password = editTextPassword.getText().toString().trim();

				// err counts the empty fields; for example, with both empty err becomes 2, both
				// hints turn red and no request is sent.
				int err = 0;

				if (email.length() == 0) {
					editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
					err++;
				}

				if (password.length() == 0) {
					editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
					err++;
				}

				if (err == 0) {

					// The dialog is indeterminate and is dismissed on success, on a server error
					// and in Retry.
					loginDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
					Functions.hideSoftKeyboard(activity);

					final HashMap<String, String> params = new HashMap<>();
					params.put("user", email);
					params.put("password", password);

					Ajax.with(activity).Url(URLs.getAPIUrl_Login()).Parameter(params).Call(new Ajax.Callback() {
						public void Done(String response, boolean success) throws JSONException {

							// Done declares JSONException, so a reply that is not valid JSON
							// propagates out of this callback instead of being handled here.
							JSONObject responseJsonObj = new JSONObject(response);

							// isNull is true both when "error" is missing and when it is JSON
							// null; either case counts as a successful login.
							if (responseJsonObj.isNull("error")) {

								Functions.setUsername(context, email);
								Functions.setAuthCode(context, responseJsonObj.getString("token"));
								loginDialog.dismiss();

								Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
								// NEW_TASK together with CLEAR_TASK empties the back stack, so
								// Back from MainActivity does not return to this screen.
								mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(mainIntent);

							} else {

								String err_message;

								// Only ACCOUNT_DELETED and ACCOUNT_BLOCKED get their own messages;
								// any other error code shows the generic login error.
								if (responseJsonObj.getString("error").equals("ACCOUNT_DELETED"))
									err_message = getString(R.string.account_deleted);
								else if (responseJsonObj.getString("error").equals("ACCOUNT_BLOCKED"))
									err_message = getString(R.string.message_blocked_user);
								else
									err_message = getString(R.string.error_login);

								// The ContextThemeWrapper applies the DialogLight style, and the
								// single button only closes the alert so the user can edit the
								// fields.
								new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.DialogLight))
										.setTitle(getString(R.string.error))
										.setMessage(err_message)
										.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which)

											{
												// dont do anything
											}
										})
										.show();

								loginDialog.dismiss();
							}

						}

						public void Progress(String msg) {
						}

						// Dismisses the progress dialog so the form can be used again.
						public void Retry() {
							loginDialog.dismiss();
						}
					});

				}
			}
		});

		ImageButton loginFbButton = (ImageButton) findViewById(R.id.buttonFacebook);
		loginFbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onfbClick();

			}
		});

		ImageButton loginGoogleButton = (ImageButton) findViewById(R.id.buttonGoogle);
		loginGoogleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onGoogleClick();

			}
		});

	}

	/**
	 * Request code 1001 is the value onActivityResult compares against to pass the result to
	 * signinGoogle.
	 */
	public void onGoogleClick() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, 1001);
	}

	/**
	 * Called from the Graph callback with the Facebook id and the returned fields. It stops
	 * silently when there is no current Profile. A missing "email" makes getString throw a
	 * JSONException, which the outer catch handles, so no request is sent. Gender, birthday and
	 * location are optional and each falls back to "" inside its own try block.
	 */
	public void signin(final String facebookID, JSONObject graphUser) {

		try {
			Profile profile = Profile.getCurrentProfile();
			if (profile == null)
				return;

			final String fb_email = graphUser.getString("email");

			String fb_gender = "";

			try {
				fb_gender = graphUser.getString("gender");
			} catch (Exception e) {
			}

			String fb_birthday = "";

			try {
				fb_birthday = graphUser.getString("birthday");
			} catch (Exception e) {
			}

			String fb_location = "";
			try {
				// Location is a nested object: {"location":{"name":"X"}} gives "X", while a
				// missing location or missing name leaves "".
				fb_location = graphUser.getJSONObject("location").getString("name");
			} catch (Exception e) {
			}

			final String firstName = profile.getFirstName();
			String country = Locale.getDefault().getCountry();
			final String language = Locale.getDefault().getLanguage();
			String deviceID = Functions.getUniquePsuedoID();

			// The same signup-with-provider endpoint serves Google too; the provider value tells
			// the two apart, and providerUserID carries the Facebook id.
			final HashMap<String, String> params = new HashMap<>();
			params.put("portalID", "102");
			params.put("provider", "facebook");
			params.put("providerUserID", facebookID);
			params.put("viewName", firstName);
			params.put("email", fb_email);
			params.put("gender", fb_gender);
			params.put("location", fb_location);
			params.put("birthday", fb_birthday);
			params.put("deviceID", deviceID);
			params.put("language", language);

			// Unlike the password flow, this path shows no progress dialog, and Retry does
			// nothing.
			Ajax.with(activity).Url(URLs.getAPIUrl_SignupWithProvider()).Parameter(params).Call(new Ajax.Callback() {
				public void Progress(String msg) {
				}

				public void Done(String response, boolean success) throws JSONException {

					JSONObject responseJsonObj = new JSONObject(response);

					if (responseJsonObj.isNull("error")) {

						// The Facebook email becomes the stored username, so it prefills the email
						// field next time.
						Functions.setUsername(context, fb_email);
						Functions.setAuthCode(context, responseJsonObj.getString("token"));

						Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mainIntent);

					} else {

						String err_message;

						if (responseJsonObj.getString("error").equals("ACCOUNT_DELETED"))
							err_message = getString(R.string.account_deleted);
						else if (responseJsonObj.getString("error").equals("ACCOUNT_BLOCKED"))
							err_message = getString(R.string.message_blocked_user);
						else
							err_message = getString(R.string.error_login);

						new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.DialogLight))
								.setTitle(getString(R.string.error))
								.setMessage(err_message)
								.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which)

									{

									}
								})
								.show();
					}

				}

				public void Retry() {
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * A null or unsuccessful result ends the method silently. The first name falls back to the
	 * display name when it is null or the literal text "null". The photo URL is sent only when
	 * present and not matching the fixed URL below; otherwise "image" is "". Gender and birthday
	 * are always sent as empty strings.
	 */
	public void signinGoogle(GoogleSignInResult result) {
		if (result != null) {
			if (result.isSuccess()) {
				final GoogleSignInAccount profile = result.getSignInAccount();

				String country = Locale.getDefault().getCountry();
				final String language = Locale.getDefault().getLanguage();
				final String deviceID = Functions.getUniquePsuedoID();
				String givenName = profile.getGivenName();
				if (givenName == null || givenName.equals("null")) {
					givenName = profile.getDisplayName();
				}
				String imageURL = "";
				if (profile != null && profile.getPhotoUrl() != null) {
					if (!profile.getPhotoUrl().toString().contains("https://lh3.googleusercontent.com/-XdUIqdMkCWA/AAAAAAAAAAI/AAAAAAAAAAA/4252rscbv5M/photo.jpg")) {
						imageURL = profile.getPhotoUrl().toString();
					}
				}
				new Google();

				final HashMap<String, String> params = new HashMap<>();
				params.put("portalID", "102");
				params.put("provider", "google");
				// The Google account id serves as providerUserID and, after success, is also
				// stored through setGoogleUserID.
				params.put("providerUserID", profile.getId());
				params.put("viewName", givenName);
				params.put("email", profile.getEmail());
				params.put("deviceID", deviceID);
				params.put("language", language);
				params.put("gender", "");
				params.put("birthday", "");
				params.put("image", imageURL);


				Ajax.with(activity).Url(URLs.getAPIUrl_SignupWithProvider()).Parameter(params).Call(new Ajax.Callback() {
					public void Progress(String msg) {
					}

					public void Done(String response, boolean success) throws JSONException {

						JSONObject responseJsonObj = new JSONObject(response);

						if (responseJsonObj.isNull("error")) {

							Functions.setUsername(context, profile.getEmail());
							Functions.setAuthCode(context, responseJsonObj.getString("token"));
							Functions.setGoogleUserID(context, profile.getId());

							Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mainIntent);

						} else {

							String err_message;

							if (responseJsonObj.getString("error").equals("ACCOUNT_DELETED"))
								err_message = getString(R.string.account_deleted);
							else if (responseJsonObj.getString("error").equals("ACCOUNT_BLOCKED"))
								err_message = getString(R.string.message_blocked_user);
							else
								err_message = getString(R.string.error_login);

							new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.DialogLight))
									.setTitle(getString(R.string.error))
									.setMessage(err_message)
									.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which)

										{

										}
									})
									.show();
						}

					}

					public void Retry() {
					}
				});
			}
		}
	}

	/**
	 * Creates a fresh CallbackManager and logs out any earlier Facebook session, so the login
	 * prompt starts anew. It then asks for read permissions and registers the callback. The login
	 * result reaches that callback only through onActivityResult forwarding it to
	 * mCallbackManager.
	 */
	private void onfbClick() {

		mCallbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().logOut();

		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_birthday", "user_location", "user_gender"));

		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(final LoginResult loginResult) {

						// The Facebook id and token are stored before the Graph request, so they
						// stay saved even if the later server signin fails.
						AccessToken accessToken = loginResult.getAccessToken();
						final String facebookID = accessToken.getUserId();
						Functions.setFacebookUserID(context, facebookID);
						Functions.setFacebookAccessToken(context, accessToken.getToken());

						// newMeRequest reads the logged-in user, and the fields parameter below
						// limits the reply to the keys that signin reads.
						GraphRequest request = GraphRequest.newMeRequest(
								accessToken,
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(final JSONObject object, GraphResponse response) {
										if (response.getError() != null) {
											Toast.makeText(context, "facebook error", Toast.LENGTH_SHORT).show();
										} else {

											signin(facebookID, object);
										}
									}
								});

						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,name,email,gender,birthday,location");
						request.setParameters(parameters);
						request.executeAsync();

					}

					@Override
					public void onCancel() {
						Toast.makeText(context, "facebook canceled", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onError(FacebookException error) {
						// After an authorization error, any remaining access token is logged out,
						// so the next attempt does not reuse it.
						if (error instanceof FacebookAuthorizationException) {
							if (AccessToken.getCurrentAccessToken() != null) {
								LoginManager.getInstance().logOut();
							}
						}
						Toast.makeText(context, "facebook error", Toast.LENGTH_LONG).show();
					}

				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the Facebook manager, while only results with request code
		// 1001 are treated as Google sign-in results.
		super.onActivityResult(requestCode, resultCode, data);
		if (mCallbackManager != null)
			mCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			signinGoogle(result);
		}
	}

	/**
	 * Connection failures are ignored and show nothing to the user.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow closes this screen; any other item falls through to the
			// superclass.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
