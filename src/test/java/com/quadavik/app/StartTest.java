package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quadavik.app.activities.IntroActivity;
import com.quadavik.app.activities.LoginActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher with and without a stored token, and the setting that points the app at the server. */
public class StartTest extends BackendTest {

	@Test
	public void launcherWithoutTokenShowsIntro() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void launcherWithTokenShowsMainPages() {
		signIn("max@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
		assertNotNull(server.tokenFor("max@example.com"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
