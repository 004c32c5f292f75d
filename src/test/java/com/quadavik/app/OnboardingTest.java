/*
 * Drives the getting-started wizard end to end against the test backend. A new account is made by
 * a raw sign-up POST and signed in, and the launcher is then expected to hand the incomplete user
 * to StepsActivity. Helpers find each wizard page by its stepType, tap the shared Next and
 * Previous buttons, and fake the location picker's result through Robolectric's receiveResult. The
 * tests check what the server stored, what MainActivity shows after the wizard hands over, and the
 * main screen's first load with its push-token upload.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.StepsActivity;
import com.quadavik.app.fragments.StepPage;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/** The getting-started wizard and the main screen's start. */
public class OnboardingTest extends BackendTest {

	/** Signs in an account that has only name, e-mail and password, as right after a sign-up. */
	void signInNewAccount() throws Exception {
		// The sign-up is posted by hand, so the account holds only these three form fields and the
		// profile stays incomplete.
		HttpURLConnection c = (HttpURLConnection) new URL(URLs.getAPIURL_Signup()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("fullname=Ida&email=ida%40example.com&password=ida12345".getBytes());
		// A failed sign-up stops the test here, before signIn is called for an account that does
		// not exist.
		assertEquals(200, c.getResponseCode());
		signIn("ida@example.com");
	}

	/** The launcher with the stored token; it must send the incomplete profile to the wizard. */
	static StepsActivity openWizard() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The redirect happens asynchronously, so it is polled for. peek leaves the intent in
		// place for getNextStartedActivity below.
		assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(StepsActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getSerializableExtra("user"));
		// Building the wizard from the launcher's own intent passes the user extra on, as the
		// system would.
		return Robolectric.buildActivity(StepsActivity.class, next).setup().get();
	}

	/**
	 * Every fragment in the manager is cast to StepPage, so any other fragment type would throw
	 * ClassCastException. When no page has the step type, the test fails with an AssertionError
	 * naming it.
	 */
	static StepPage page(StepsActivity steps, int stepType) {
		for (Object f : steps.getSupportFragmentManager().getFragments())
			if (((StepPage) f).stepType == stepType) return (StepPage) f;
		throw new AssertionError("no page " + stepType);
	}

	static void click(StepsActivity steps, int id) {
		steps.findViewById(id).performClick();
	}

	/** Stands for the places picker the location page starts (request 998). */
	static void pickPlace(StepsActivity steps, String name, double lat, double lng) {
		// The picker is whatever activity the tap started last, and the fake result is sent back
		// to it with the place's name and coordinates.
		page(steps, 6).locationView.performClick();
		Intent picker = shadowOf(steps).getNextStartedActivity();
		shadowOf(steps).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_NAME, name)
				.putExtra(PlaceAutocomplete.EXTRA_LATITUDE, lat).putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, lng));
	}

	@Test
	public void wizardSavesTheProfileAndOpensMain() throws Exception {
		signInNewAccount();
		StepsActivity steps = openWizard();
		page(steps, 0).nameInput.setText("Ida Maria");
		click(steps, R.id.next_button);
		// DatePicker months count from zero, so (1995, 5, 20) is 20 June, which the server is
		// expected to hold as "1995-06-20".
		page(steps, 1).birthdayPicker.updateDate(1995, 5, 20);
		click(steps, R.id.next_button);
		page(steps, 2).femaleOption.performClick();
		click(steps, R.id.next_button);
		((CheckBox) page(steps, 3).menOption).setChecked(true);
		click(steps, R.id.next_button);
		// Spinner position 1 is expected to reach the server as lookingFor "2".
		page(steps, 4).lookingForSpinner.setSelection(1);
		click(steps, R.id.next_button);
		// Page 5 gets no input, so it must let Next pass with nothing entered.
		click(steps, R.id.next_button);
		// Index 6 is the location page, and Next is hidden there, so only the place pick can
		// finish the wizard.
		assertEquals(6, steps.pager.getCurrentItem());
		assertEquals(View.GONE, steps.findViewById(R.id.next_button).getVisibility());
		pickPlace(steps, "Hamburg", 53.55, 9.99);

		// Picking the place starts the save, and MainActivity opens only after the server answers.
		assertTrue(idleUntil(() -> shadowOf(steps).peekNextStartedActivity() != null));
		Intent next = shadowOf(steps).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromGettingStarted", false));
		assertEquals("1995-06-20", server.field("ida@example.com", "birthday"));
		assertEquals("2", server.field("ida@example.com", "lookingFor"));
		assertEquals("1", server.field("ida@example.com", "sexualOrientation"));

		// MainActivity is started with the wizard's intent, so it carries fromGettingStarted. Its
		// static user is read once the pager's adapter shows the load has finished.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		assertEquals("Ida Maria", MainActivity.user.fullname);
		assertEquals(1, MainActivity.user.gender);
		assertEquals("Hamburg", MainActivity.user.location.City);
	}

	@Test
	public void wizardPagesRefuseBadInputAndStayUsableAfterPreviousAndARefusedSave() throws Exception {
		signInNewAccount();
		StepsActivity steps = openWizard();
		View next = steps.findViewById(R.id.next_button);
		// Next with an empty name shows the error and does not move on.
		next.performClick();
		assertEquals(View.VISIBLE, page(steps, 0).nameError.getVisibility());
		page(steps, 0).nameInput.setText("Ida");
		next.performClick();
		// A birthday seventeen years back, on 1 January, must be refused. 1990 then passes.
		page(steps, 1).birthdayPicker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 17, 0, 1);
		next.performClick();
		assertEquals(View.VISIBLE, page(steps, 1).birthdayError.getVisibility());
		page(steps, 1).birthdayPicker.updateDate(1990, 0, 1);
		next.performClick();
		// This second tap lands on the gender page with nothing chosen, so it shows the error
		// instead of moving on.
		next.performClick();
		assertEquals(View.VISIBLE, page(steps, 2).genderError.getVisibility());
		page(steps, 2).maleOption.performClick();
		next.performClick();
		// With no interest checked, Next shows the error, and the pager must still be on page 3.
		next.performClick();
		assertEquals(View.VISIBLE, page(steps, 3).interestError.getVisibility());
		assertEquals(3, steps.pager.getCurrentItem());
		((CheckBox) page(steps, 3).womenOption).setChecked(true);
		next.performClick();
		next.performClick();
		// These three taps go through pages 4 and 5, with the spinner left at its default, and
		// reach the location page, where Next is hidden.
		next.performClick();
		assertEquals(View.GONE, next.getVisibility());

		// Previous re-shows Next, as Back does.
		click(steps, R.id.previous_button);
		assertEquals(5, steps.pager.getCurrentItem());
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();

		// The server refuses a place without coordinates: its message shows and the wizard stays usable.
		pickPlace(steps, "Nowhere", 0, 0);
		assertTrue(idleUntil(() -> "Please choose your location.".equals(ShadowToast.getTextOfLatestToast())));
		// The loading overlay must be hidden again and no activity started, so the user can pick
		// another place.
		assertEquals(View.GONE, steps.findViewById(R.id.loading_layout).getVisibility());
		assertNull(shadowOf(steps).getNextStartedActivity());
	}

	@Test
	public void mainStartLoadsTheUserStoresItsIdAndSendsThePushToken() {
		signIn("anna@example.com");
		// The push token must exist before MainActivity starts, so its startup sends it.
		FirebaseInstanceId.giveToken("push-anna-1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		assertEquals("Anna", MainActivity.user.fullname);
		// After the load, the stored user id is the signed-in account's id, which is 2 for this
		// seeded account.
		assertEquals(2, Functions.getUserID(context));
		// The token upload ends after the main screen is shown, so the server's field is polled.
		assertTrue(idleUntil(() -> "push-anna-1".equals(server.field("anna@example.com", "fcmID"))));
	}
}
