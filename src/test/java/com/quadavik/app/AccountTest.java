/*
 * Drives the account screens under Robolectric against a live server. openAccount signs in, puts
 * the own profile into the static MainActivity.user the way the main screen does, and builds
 * AccountActivity; open then taps one of its rows and builds whatever activity that tap started.
 * Each test checks the screen and also the server, reading the profile back with me() or logging
 * in. idleUntil waits for asynchronous replies, and actions wrapped in unreachable are the ones
 * whose requests are meant to fail.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quadavik.app.activities.AccountActivity;
import com.quadavik.app.activities.ChangePasswordActivity;
import com.quadavik.app.activities.DeleteAccountActivity;
import com.quadavik.app.activities.EditAboutMeActivity;
import com.quadavik.app.activities.EditFullnameActivity;
import com.quadavik.app.activities.InterestsActivity;
import com.quadavik.app.activities.IntroActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.RowLayout;
import com.quadavik.app.util.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Account: name, about me, interests, notifications, password, deletion, language. */
public class AccountTest extends BackendTest {
	/**
	 * Set by openAccount; stays null in tests that never call it.
	 */
	String token;
	/**
	 * Kept so tests can drive the lifecycle (pause, resume) and open can read the intents it
	 * starts.
	 */
	ActivityController<AccountActivity> account;

	/** Signs in with the own profile loaded, as the main screen does, and opens AccountActivity. */
	AccountActivity openAccount(String email) throws Exception {
		// signIn stores the auth code in preferences, and the token is read back from there.
		signIn(email);
		token = Functions.getAuthCode(context);
		// The account screens read the signed-in user from this static field and finish when it is
		// null, as editScreensCloseWithoutASignedInUser shows.
		MainActivity.user = ProfileTest.profile(token, 0);
		account = Robolectric.buildActivity(AccountActivity.class).setup();
		return account.get();
	}

	/** Taps a row of the account list and starts the screen it asks for. */
	<T extends Activity> T open(Class<T> screen, int row) {
		account.get().findViewById(row).performClick();
		// getNextStartedActivity consumes the intent, so each call to open takes the next one;
		// building with it passes its extras along.
		return Robolectric.buildActivity(screen, shadowOf(account.get()).getNextStartedActivity()).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Fetches from the server, so assertions see what was saved rather than the local
	 * MainActivity.user.
	 */
	User me() throws Exception {
		return ProfileTest.profile(token, 0);
	}

	String login(String email, String password) throws Exception {
		// The raw reply is returned as text, so tests match substrings such as "token" or an error
		// code.
		return ProfileTest.post(URLs.getAPIUrl_Login(), "user", email, "password", password).toString();
	}

	@Test
	public void editNameAndAboutMe() throws Exception {
		AccountActivity a = openAccount("max@example.com");
		var name = open(EditFullnameActivity.class, R.id.accountFullname);
		assertEquals("Max", text(name, R.id.editText));
		// The digit is a blocked character, so "Maximilian 2" becomes "Maximilian "; the stored
		// "Maximilian" shows the trailing space is trimmed on save.
		type(name, R.id.editText, "Maximilian 2");   // the name filter drops the digit
		name.findViewById(R.id.saveButton).performClick();
		assertTrue(idleUntil(name::isFinishing));
		assertEquals("Maximilian", me().fullname);
		// The name row only shows the new value after a pause and resume.
		account.pause().resume();
		assertEquals("Maximilian", text(a, R.id.accountFullname));

		a.findViewById(R.id.accountAboutMe).performClick();
		// About me is started for a result, so the result is handed back by hand further down with
		// receiveResult.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		var about = Robolectric.buildActivity(EditAboutMeActivity.class, asked.intent).setup().get();
		assertEquals("Coffee, bikes and long walks.", text(about, R.id.editText));
		// The trailing space is expected to be trimmed: "Cyclist. " is stored as "Cyclist.".
		type(about, R.id.editText, "Cyclist. ");
		about.findViewById(R.id.saveButton).performClick();
		assertTrue(idleUntil(about::isFinishing));
		assertEquals("Cyclist.", me().aboutMe);
		shadowOf(a).receiveResult(asked.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
		assertEquals("Cyclist.", text(a, R.id.accountAboutMe));
	}

	@Test
	public void emptyNameIsNotSavedAndAboutMeStopsAt150() throws Exception {
		openAccount("max@example.com");
		var name = open(EditFullnameActivity.class, R.id.accountFullname);
		// Whitespace counts as empty: nothing is saved, the hint turns the primary color and the
		// screen stays open.
		type(name, R.id.editText, "  ");
		name.findViewById(R.id.saveButton).performClick();
		assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), ((EditText) name.findViewById(R.id.editText)).getCurrentHintTextColor());
		assertFalse(name.isFinishing());
		assertEquals("Max", me().fullname);

		var about = open(EditAboutMeActivity.class, R.id.accountAboutMe);
		// Text set in code still passes the field's filters, so 200 characters are cut to 150.
		type(about, R.id.editText, "a".repeat(200));
		assertEquals(150, text(about, R.id.editText).length());
	}

	@Test
	public void editScreensCloseWithoutASignedInUser() {
		// MainActivity.user is null, as after the process was restored on one of these screens
		assertTrue(Robolectric.buildActivity(EditAboutMeActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(EditFullnameActivity.class).setup().get().isFinishing());
		signIn("max@example.com");
		// signIn alone does not fill MainActivity.user, so the interests screen still finishes.
		assertTrue(Robolectric.buildActivity(InterestsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void failedSavesKeepTheScreensOpenAndTheValuesUnchanged() throws Exception {
		openAccount("max@example.com");
		// Each open consumes one started intent, so the three screens come from three separate
		// taps on the same account list.
		Activity[] screens = {open(EditFullnameActivity.class, R.id.accountFullname),
				open(EditAboutMeActivity.class, R.id.accountAboutMe), open(InterestsActivity.class, R.id.accountInterests)};
		type(screens[0], R.id.editText, "Moritz");
		type(screens[1], R.id.editText, "Unsaved text");
		// All three saves are clicked inside unreachable, so every request fails; finishRequests
		// then lets them complete.
		unreachable(() -> { for (Activity screen : screens) screen.findViewById(R.id.saveButton).performClick(); });
		assertTrue(finishRequests());
		for (Activity screen : screens) assertFalse(screen.isFinishing());
		assertEquals("Max", MainActivity.user.fullname);
		assertEquals("Coffee, bikes and long walks.", MainActivity.user.aboutMe);
		// A failed save shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void interestsToggleAndSave() throws Exception {
		openAccount("max@example.com");
		var screen = open(InterestsActivity.class, R.id.accountInterests);
		RowLayout row = screen.findViewById(R.id.interests);
		assertEquals(6, row.getChildCount());
		int active = ContextCompat.getColor(context, R.color.colorPrimary);
		TextView sport = (TextView) row.getChildAt(0), music = (TextView) row.getChildAt(1);
		assertEquals("Sport", sport.getText().toString());
		// Max starts with Sport chosen (primary color) and Music not.
		assertEquals(active, sport.getCurrentTextColor());
		assertNotEquals(active, music.getCurrentTextColor());
		// Music is added and Sport removed, leaving Music (2) and Max's other interest (3); the
		// saved list comes back in ID order.
		music.performClick();
		sport.performClick();
		assertEquals(active, music.getCurrentTextColor());
		assertNotEquals(active, sport.getCurrentTextColor());
		screen.findViewById(R.id.saveButton).performClick();
		assertTrue(idleUntil(screen::isFinishing));
		assertEquals(context.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		User saved = me();
		assertEquals(2, saved.userInterests.size());
		assertEquals(2, saved.userInterests.get(0).ID);
		assertEquals(3, saved.userInterests.get(1).ID);
	}

	@Test
	public void notificationSettingsAreSaved() throws Exception {
		AccountActivity a = openAccount("max@example.com");
		a.findViewById(R.id.accountNotifications).performClick();
		// The settings appear in the same activity once loaded, so the test waits for a checkbox
		// to exist.
		assertTrue(idleUntil(() -> a.findViewById(R.id.checkBoxNotificationsViews) != null));
		CheckBox views = a.findViewById(R.id.checkBoxNotificationsViews), mails = a.findViewById(R.id.checkBoxEMailMessages);
		assertFalse(views.isChecked());
		assertTrue(mails.isChecked());
		views.performClick();
		mails.performClick();
		// Each checkbox saves on its own click, so two clicks give two toasts.
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2));
		assertTrue(MainActivity.user.userNotifications.notificationNewViewOnProfile);
		assertFalse(MainActivity.user.userNotifications.emailNewPrivateMessage);
		User saved = me();
		assertTrue(saved.userNotifications.notificationNewViewOnProfile);
		assertFalse(saved.userNotifications.emailNewPrivateMessage);
		// Back returns from the settings to the account list within the same activity.
		a.onBackPressed();
		assertTrue(idleUntil(() -> a.findViewById(R.id.accountFullname) != null && a.findViewById(R.id.checkBoxNotificationsViews) == null));
	}

	@Test
	public void aNotificationSettingTheServerDidNotGetTurnsBack() throws Exception {
		AccountActivity a = openAccount("max@example.com");
		a.findViewById(R.id.accountNotifications).performClick();
		assertTrue(idleUntil(() -> a.findViewById(R.id.checkBoxNotificationsViews) != null));
		CheckBox views = a.findViewById(R.id.checkBoxNotificationsViews);
		// The request for this click fails, so the box turns back unchecked, the user object stays
		// unchanged and no toast is shown.
		unreachable(() -> views.performClick());
		assertTrue(idleUntil(() -> !views.isChecked()));
		assertFalse(MainActivity.user.userNotifications.notificationNewViewOnProfile);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void changePassword() throws Exception {
		openAccount("max@example.com");
		var screen = open(ChangePasswordActivity.class, R.id.accountChangePassword);
		type(screen, R.id.editTextPassword, "max12345");
		type(screen, R.id.editTextNewPassword, "newpass1");
		type(screen, R.id.editTextNewRetypePassword, "newpass1");
		screen.findViewById(R.id.changePasswordButton).performClick();
		assertTrue(idleUntil(screen::isFinishing));
		assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
		assertTrue(login("max@example.com", "newpass1").contains("token"));
		assertTrue(login("max@example.com", "max12345").contains("WRONG_PASSWORD"));
	}

	@Test
	public void deleteAccount() throws Exception {
		openAccount("max@example.com");
		var screen = open(DeleteAccountActivity.class, R.id.accountDeleteAccount);
		type(screen, R.id.editTextPassword, "max12345");
		screen.findViewById(R.id.deleteAccountButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
		assertEquals(IntroActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", Functions.getAuthCode(context));
		assertNull(MainActivity.user);
		assertTrue(login("max@example.com", "max12345").contains("ACCOUNT_DELETED"));
	}

	@Test
	public void wrongPasswordsShowTheServersMessage() throws Exception {
		openAccount("max@example.com");
		var change = open(ChangePasswordActivity.class, R.id.accountChangePassword);
		// Empty fields send nothing, so the two toasts counted below come from the two server
		// answers only.
		change.findViewById(R.id.changePasswordButton).performClick();   // empty fields send nothing: one answer below
		type(change, R.id.editTextPassword, "wrong");
		type(change, R.id.editTextNewPassword, "newpass1");
		type(change, R.id.editTextNewRetypePassword, "newpass1");
		change.findViewById(R.id.changePasswordButton).performClick();
		assertTrue(idleUntil(() -> "The old password is wrong.".equals(ShadowToast.getTextOfLatestToast())));
		type(change, R.id.editTextPassword, "max12345");
		// The old password is now right but the new ones differ, which gives the mismatch message.
		type(change, R.id.editTextNewRetypePassword, "newpass2");
		change.findViewById(R.id.changePasswordButton).performClick();
		assertTrue(idleUntil(() -> "The new passwords do not match.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(change.isFinishing());

		var delete = open(DeleteAccountActivity.class, R.id.accountDeleteAccount);
		type(delete, R.id.editTextPassword, "wrong");
		delete.findViewById(R.id.deleteAccountButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast())));
		// A wrong password starts no IntroActivity and keeps the account, as the login that
		// follows confirms.
		assertNull(shadowOf(delete).getNextStartedActivity());
		assertTrue(login("max@example.com", "max12345").contains("token"));
	}

	@Test
	public void localeChangeReloadsTheProfileInTheNewLanguage() throws Exception {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMAN);
			context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));   // no user loaded: nothing to reload
			// Runs the pending work so a reload, had one started, would be seen before the null
			// check.
			settle();
			assertNull(MainActivity.user);

			signIn("max@example.com");
			MainActivity.user = ProfileTest.profile(Functions.getAuthCode(context), 0);
			// The profile fetched in the test still has English names; only the broadcast makes
			// the app reload it.
			assertEquals("Music", MainActivity.user.interests.get(1).Name);
			context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
			assertTrue(idleUntil(() -> "Musik".equals(MainActivity.user.interests.get(1).Name)));
			// Both the full interest list and the user's chosen interests come back localized.
			assertEquals("Reisen", MainActivity.user.userInterests.get(1).Name);

			// The own page, resumed in the new language, loads itself in it too.
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
			main.viewpager.setCurrentItem(3);
			assertTrue(idleUntil(() -> main.findViewById(R.id.profileInterests) != null));
			// Lets the page's own profile request finish before its text is read.
			assertTrue(finishRequests());
			assertEquals("Sport, Reisen", text(main, R.id.profileInterests));
		} finally {
			// Restores the default locale so later tests running in the same JVM keep theirs.
			Locale.setDefault(before);
		}
	}
}
