package com.quadavik.app;

import android.content.Context;
import android.os.AsyncTask;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.Functions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's tests: a fresh backend stand-in on a free loopback port for each test, the app
 * pointed at it through the one setting, and the stand-ins' test-given state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	protected BackendServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("app.server", server.baseUrl());
		context = RuntimeEnvironment.getApplication();
		MainActivity.user = null;
		com.facebook.login.LoginManager.giveAccount(null, null, null, null, null, null);
		com.google.android.gms.auth.api.signin.GoogleSignInApi.giveAccount(null, null, null, null, null);
		com.google.android.gms.ads.identifier.AdvertisingIdClient.giveId(null);
		com.google.firebase.iid.FirebaseInstanceId.giveToken(null);
		com.google.android.ump.UserMessagingPlatform.giveForm(0, null);
		util.IabHelper.clearStore();
	}

	@After
	public void stopServer() {
		// Requests still under way finish within this test, against its server.
		finishRequests();
		// Without a token the app's updates socket does not reconnect to the stopped server.
		Functions.setAuthCode(context, "");
		server.stop();
	}

	/** Stores the login token of a seeded account, as a login would. */
	protected void signIn(String email) {
		Functions.setAuthCode(context, server.tokenFor(email));
	}

	/** Does what the action does while the app's requests go to a closed port, so they fail to connect. */
	public static void unreachable(Runnable action) {
		String base = System.getProperty("app.server");
		System.setProperty("app.server", "http://127.0.0.1:1");
		action.run();
		System.setProperty("app.server", base);
	}

	/** Runs the main looper until the app's requests have finished and their answers are delivered. */
	public static boolean finishRequests() {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return idleUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
	}

	/** Runs the main looper until the condition holds (answers of the server arrive through it), 10 s at most. */
	public static boolean idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
		return done.getAsBoolean();
	}

	/** Lets pending answers arrive when there is no condition to wait for. */
	public static void settle() {
		idleUntil(() -> false);
	}
}
