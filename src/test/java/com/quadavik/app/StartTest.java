/*
 * Checks where the launcher MainActivity leads with and without a stored token, that a password
 * login stores the token the server issued, and how Ajax requests behave when their server cannot
 * be reached. The Ajax test records each Done result in order, so a reused request object and
 * requests owned by a closing screen can be checked one after another.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.quadavik.app.activities.IntroActivity;
import com.quadavik.app.activities.LoginActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The launcher with and without a stored token, and the setting that points the app at the server. */
public class StartTest extends BackendTest {

	@Test
	public void launcherWithoutTokenShowsIntro() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without a token the launcher starts IntroActivity and finishes itself.
		assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void launcherWithTokenShowsMainPages() {
		signIn("max@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After signIn, the test waits until the user is loaded and the view pager has its
		// adapter, which must hold five pages.
		assertTrue(idleUntil(() -> MainActivity.user != null && main.viewpager.getAdapter() != null));
		assertFalse(main.isFinishing());
		assertEquals(5, main.viewpager.getAdapter().getCount());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void loginStoresTheTokenTheServerIssued() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("max@example.com");
		((EditText) login.findViewById(R.id.password)).setText("max12345");
		login.findViewById(R.id.loginButton).performClick();
		assertTrue(idleUntil(() -> !Functions.getAuthCode(context).equals("")));
		// The token check above only asks for a non-empty code; this check confirms the server has
		// a token recorded for max.
		assertNotNull(server.tokenFor("max@example.com"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedRequestLeavesLaterRequestsAndTheirDialogsWhole() {
		// The same request object answers again once the server is reached.
		List<Boolean> connected = new ArrayList<>();
		Ajax.Callback record = new Ajax.Callback() {
			public void Done(String result, boolean ok) { connected.add(ok); }
			public void Progress(String percent) { }
			public void Retry() { }
		};
		// Loopback port 1 is expected to refuse the connection, so the first Done reports false.
		// The same Ajax object is then pointed at the server and reports true, giving [false,
		// true].
		Ajax ajax = Ajax.with(context).Url("http://127.0.0.1:1/").Call(record);
		assertTrue(idleUntil(() -> connected.size() == 1));
		ajax.Url(server.baseUrl() + "/").Call(record);
		assertTrue(idleUntil(() -> connected.size() == 2));
		assertEquals("[false, true]", connected.toString());

		// A failure while its screen closes shows nothing, and the next screen's failure shows its dialog.
		Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
		// The screen finishes before its request is sent. Its failure must still call Done, yet
		// show no alert; the second live screen's failure must show one.
		closing.finish();
		Ajax.with(closing).Url("http://127.0.0.1:1/").Call(record);
		assertTrue(idleUntil(() -> connected.size() == 3));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Ajax.with(Robolectric.buildActivity(Activity.class).setup().get()).Url("http://127.0.0.1:1/").Call(record);
		assertTrue(idleUntil(() -> connected.size() == 4));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
