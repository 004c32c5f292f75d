/*
 * Drives the sign-in screens in Robolectric against the test server that BackendTest provides.
 * Each test builds an activity, fills its fields, clicks a button, and then checks one of four
 * things: which activity was started next, the latest dialog or toast, the auth code and username
 * stored through Functions, or the fields the server now holds for an account. Server answers
 * arrive later than the click, so each check on them waits in idleUntil. The tests rely on
 * accounts that already exist on the server: max with password max12345, greta and hans.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.quadavik.app.activities.ForgotPasswordActivity;
import com.quadavik.app.activities.IntroActivity;
import com.quadavik.app.activities.LoginActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ResetPasswordActivity;
import com.quadavik.app.activities.SignupActivity;
import com.quadavik.app.activities.WebViewActivity;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Signing in: intro, log in (password, Facebook, Google), register, forgot and reset password. */
public class SignInTest extends BackendTest {

	/**
	 * setup() takes the activity through create, start, resume and making it visible, so its views
	 * exist and its click listeners are attached before any test types or clicks.
	 */
	static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/**
	 * Throws if the id is missing from the layout or names a view that is not an EditText.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * getNextStartedActivity removes the intent it returns from the shadow's queue, so consecutive
	 * calls walk through the started activities in order; null means nothing is left.
	 */
	static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Reads the newest AlertDialog shown in this test, so a dialog from an earlier step can still
	 * be returned if a later step shows none.
	 */
	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * A field counts as flagged only when its hint colour is exactly Color.RED.
	 */
	static boolean red(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getCurrentHintTextColor() == Color.RED;
	}

	@Test
	public void introOpensLoginSignupAndTheTerms() {
		// The intro screen has three links, and each is checked by the activity it starts.
		IntroActivity intro = open(IntroActivity.class);
		intro.findViewById(R.id.loginButton).performClick();
		assertEquals(LoginActivity.class.getName(), next(intro));
		intro.findViewById(R.id.registerButton).performClick();
		assertEquals(SignupActivity.class.getName(), next(intro));
		// The privacy link carries its address in the url extra. The same intent is then used to
		// build a WebViewActivity, which checks the title that activity shows.
		intro.findViewById(R.id.privacy).performClick();
		Intent page = shadowOf(intro).getNextStartedActivity();
		assertEquals(URLs.getAPIURL_Privacy(), page.getStringExtra("url"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(intro.getString(R.string.intro_privacy), web.getSupportActionBar().getTitle());
	}

	@Test
	public void loginRefusalsShowTheirDialogsAndGoodCredentialsStoreTheUsername() {
		LoginActivity login = open(LoginActivity.class);
		// Clicking with both fields empty must flag both and show no dialog at all, neither a
		// progress dialog nor an error, so no request goes out.
		login.findViewById(R.id.loginButton).performClick();
		assertTrue(red(login, R.id.email) && red(login, R.id.password));
		assertNull(ShadowDialog.getLatestDialog());

		// Each row holds an e-mail, a password and the message expected for them. The server
		// answers WRONG_PASSWORD, ACCOUNT_DELETED and ACCOUNT_BLOCKED in that order, and each
		// answer must reach its own dialog text.
		Object[][] cases = {{"max@example.com", "wrong", R.string.error_login}, {"greta@example.com", "greta12345", R.string.account_deleted},
				{"hans@example.com", "hans12345", R.string.message_blocked_user}};
		for (Object[] c : cases) {
			type(login, R.id.email, (String) c[0]);
			type(login, R.id.password, (String) c[1]);
			login.findViewById(R.id.loginButton).performClick();
			String expected = login.getString((Integer) c[2]);
			// Passing the e-mail as the assertion message makes a failure name the case that
			// broke.
			assertTrue((String) c[0], idleUntil(() -> expected.equals(dialogMessage())));
		}
		// None of the refusals may store a token; an empty auth code stands for signed out.
		assertEquals("", Functions.getAuthCode(context));

		type(login, R.id.email, "anna@example.com");
		type(login, R.id.password, "anna12345");
		login.findViewById(R.id.loginButton).performClick();
		assertTrue(idleUntil(() -> !Functions.getAuthCode(context).isEmpty()));
		assertEquals("anna@example.com", Functions.getUsername(context));
	}

	@Test
	public void facebookAndGoogleSignUpWithTheProviderAccount() {
		// The account given here is what the Facebook sign-in is expected to return. The
		// assertions below find its id and name again on the server account that has the same
		// e-mail.
		LoginManager.giveAccount("fb-77", "Paula", "paula@example.com", "female", "03/04/1995", "Hamburg, Germany");
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.buttonFacebook).performClick();
		assertTrue(idleUntil(() -> !Functions.getAuthCode(context).isEmpty()));
		assertEquals(MainActivity.class.getName(), next(login));
		assertEquals("paula@example.com", Functions.getUsername(context));
		assertEquals("fb-77", server.field("paula@example.com", "facebookUserID"));
		assertEquals("Paula", server.field("paula@example.com", "fullname"));

		// Clears the Facebook token so that the wait at the Google step can only pass once Google
		// sign-in has stored a new one.
		Functions.setAuthCode(context, "");
		GoogleSignInApi.giveAccount("g-88", "Rita", "Rita Roe", "rita@example.com", null);
		login = open(LoginActivity.class);
		login.findViewById(R.id.buttonGoogle).performClick();
		// Google sign-in runs through an activity result. The test answers RESULT_OK and passes
		// the started intent back as the result data.
		Intent started = shadowOf(login).getNextStartedActivity();
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, started);
		assertTrue(idleUntil(() -> !Functions.getAuthCode(context).isEmpty()));
		assertEquals(MainActivity.class.getName(), next(login));
		// The Google user id is kept on the device as well as on the server.
		assertEquals("g-88", Functions.getGoogleUserID(context));
		assertEquals("g-88", server.field("rita@example.com", "googleUserID"));
		assertEquals("Rita", server.field("rita@example.com", "fullname"));
	}

	@Test
	public void cancelledProviderSignInChangesNothing() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.buttonFacebook).performClick();
		// No account is given before the click, and the test expects the Facebook flow to end with
		// the canceled toast.
		assertTrue(idleUntil(() -> "facebook canceled".equals(ShadowToast.getTextOfLatestToast())));
		login.findViewById(R.id.buttonGoogle).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		shadowOf(login).receiveResult(started, Activity.RESULT_CANCELED, started);
		// Runs the tasks that are pending on the main thread, so any reaction to the cancelled
		// result has happened before the assertions below.
		ShadowLooper.idleMainLooper();
		assertEquals("", Functions.getAuthCode(context));
		// The Google intent was already taken at the call above, so null here means the cancel
		// started no other screen.
		assertNull(next(login));
	}

	@Test
	public void signupCreatesTheAccountAndOpensMain() {
		SignupActivity signup = open(SignupActivity.class);
		type(signup, R.id.fullname, "Ida");
		type(signup, R.id.email, "ida@example.com");
		type(signup, R.id.password, "ida12345");
		signup.findViewById(R.id.signupButton).performClick();
		assertTrue(idleUntil(() -> !Functions.getAuthCode(context).isEmpty()));
		assertEquals(MainActivity.class.getName(), next(signup));
		assertEquals("ida@example.com", Functions.getUsername(context));
		// The server keeps the password exactly as typed.
		assertEquals("ida12345", server.field("ida@example.com", "password"));
		assertEquals("Ida", server.field("ida@example.com", "fullname"));
	}

	@Test
	public void signupRefusesEmptyFieldsAndATakenAddress() {
		SignupActivity signup = open(SignupActivity.class);
		type(signup, R.id.fullname, "Max");
		// Only the name is filled in. The screen must toast its own message, flag both empty
		// fields and send nothing.
		signup.findViewById(R.id.signupButton).performClick();
		assertEquals(signup.getString(R.string.signup_empty_fields), ShadowToast.getTextOfLatestToast());
		assertTrue(red(signup, R.id.email) && red(signup, R.id.password));
		assertNull(ShadowDialog.getLatestDialog());

		type(signup, R.id.email, "max@example.com");
		type(signup, R.id.password, "other123");
		signup.findViewById(R.id.signupButton).performClick();
		// max already has an account, so the server refuses the sign-up. The check at the end
		// shows that max's password did not change.
		assertTrue(idleUntil(() -> signup.getString(R.string.signup_email_exists).equals(dialogMessage())));
		assertEquals("", Functions.getAuthCode(context));
		assertEquals("max12345", server.field("max@example.com", "password"));
	}

	@Test
	public void forgotPasswordIssuesAResetToken() {
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		type(forgot, R.id.email, "max@example.com");
		forgot.findViewById(R.id.resetButton).performClick();
		// On success the screen closes itself; waiting for isFinishing is also what makes the
		// toast below current.
		assertTrue(idleUntil(forgot::isFinishing));
		assertEquals(forgot.getString(R.string.reset_password_text), ShadowToast.getTextOfLatestToast());
		// The token on the server must carry the reset- prefix and must not be the value
		// reset-max-1.
		assertTrue(server.resetToken("max@example.com").startsWith("reset-"));
		assertFalse(server.resetToken("max@example.com").equals("reset-max-1"));
	}

	@Test
	public void forgotPasswordSendsNothingWhenEmptyAndRefusesAnUnknownAddress() {
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		forgot.findViewById(R.id.resetButton).performClick();
		// An empty address only flags the field, and no dialog means no request.
		assertTrue(red(forgot, R.id.email));
		assertNull(ShadowDialog.getLatestDialog());

		type(forgot, R.id.email, "nobody@example.com");
		forgot.findViewById(R.id.resetButton).performClick();
		assertTrue(idleUntil(() -> forgot.getString(R.string.reset_password_error).equals(ShadowToast.getTextOfLatestToast())));
		// An unknown address keeps the screen open so the user can correct it.
		assertFalse(forgot.isFinishing());
	}

	@Test
	public void resetPasswordSavesTheNewPasswordAndOpensLogin() {
		// The token is stored on the device before the screen is built, so the screen has it from
		// the start.
		Functions.setResetToken(context, server.resetToken("max@example.com"));
		ResetPasswordActivity reset = open(ResetPasswordActivity.class);
		type(reset, R.id.password, "fresh12345");
		type(reset, R.id.password_confirm, "fresh12345");
		reset.findViewById(R.id.reset_button).performClick();
		assertTrue(idleUntil(reset::isFinishing));
		assertEquals(LoginActivity.class.getName(), next(reset));
		assertEquals("fresh12345", server.field("max@example.com", "password"));
		// A used token is cleared on the device after success.
		assertEquals("", Functions.getResetToken(context));
	}

	@Test
	public void resetPasswordUnblocksTheScreenWhenTheServerIsUnreachable() {
		Functions.setResetToken(context, server.resetToken("max@example.com"));
		ResetPasswordActivity reset = open(ResetPasswordActivity.class);
		type(reset, R.id.password, "fresh12345");
		type(reset, R.id.password_confirm, "fresh12345");
		// Inside unreachable the click's request cannot reach the server. The progress dialog
		// taken right after the click must be hidden once the failure is handled, and the screen
		// must stay open.
		unreachable(() -> reset.findViewById(R.id.reset_button).performClick());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(idleUntil(() -> !progress.isShowing()));
		assertFalse(reset.isFinishing());
	}

	@Test
	public void resetPasswordShakesOnBadInputAndRefusesABadToken() {
		// No account holds this token, so the request that finally goes out is refused.
		Functions.setResetToken(context, "reset-wrong");
		ResetPasswordActivity reset = open(ResetPasswordActivity.class);
		EditText password = reset.findViewById(R.id.password), confirm = reset.findViewById(R.id.password_confirm);
		// Three local failures: both fields empty, confirmation empty, and the two fields
		// differing.
		for (String[] c : new String[][]{{"", ""}, {"fresh12345", ""}, {"fresh12345", "fresh54321"}}) {
			password.setText(c[0]);
			confirm.setText(c[1]);
			// Clearing the animation first means a non-null animation after the click can only
			// come from this click's shake.
			password.clearAnimation();
			reset.findViewById(R.id.reset_button).performClick();
			assertNotNull(password.getAnimation());
			// No dialog means the input never reached a request.
			assertNull(ShadowDialog.getLatestDialog());
		}

		// With both fields now equal the request is sent, and only the token can be refused. The
		// password max12345 left on the server confirms nothing was saved.
		confirm.setText("fresh12345");
		reset.findViewById(R.id.reset_button).performClick();
		assertTrue(idleUntil(() -> reset.getString(R.string.reset_password_error).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(reset.isFinishing());
		assertEquals("max12345", server.field("max@example.com", "password"));
	}
}
