package com.quadavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadavik.app.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (./start.sh, not part of the test run): the backend stand-in on a loopback
 * port, then the app in Robolectric from its launcher activity, printing what the first screen shows.
 */
public class Start extends BackendTest {

	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in: " + server.baseUrl());
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null)
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("first screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
