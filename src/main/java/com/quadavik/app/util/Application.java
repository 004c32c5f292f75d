package com.quadavik.app.util;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.vanniktech.emoji.EmojiManager;

import eb.h_2;
import emoji.EmojiIconProvider;
import startup.AppInitializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContextHolder;

import v6.b_2;
import v6.c_2;
import v6.d_2;
import v6.e_2;
import v6.f_2;

import helpers.AppPrefs;

/**
 * Owns the app-wide updates socket and drives the consent form flow for MainActivity.
 */
public class Application extends android.app.Application {


	SocketClient socket;
	Lock socketLock = new ReentrantLock();
	int connectAttempts = 0;
	private b_2 consentForm;
	private c_2 consentInformation;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the rest of startup runs, so initializers below can read it.
		AppContextHolder.context = getApplicationContext();
		AppInitializer.init(this);

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		EmojiManager.install(new EmojiIconProvider());

		// Connection errors are only logged. Startup continues without a socket.
		try {
			connectSocket();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

	}

	public void requestConsentInfo(MainActivity activity) {
		f_2.b(
				this,
				consentForm -> Application.this.onConsentFormLoaded(activity, consentForm),
				Application::logConsentFormError);
	}

	private static void logConsentFormError(e_2 formError) {

	}

	private void onConsentFormLoaded(MainActivity activity, b_2 consentForm) {
		Application.this.consentForm = consentForm;

		// The form is kept even when it is not shown, so showConsentForm can still open it later.
		if (!AppPrefs.shouldShowConsent(activity))
			return;

		// Shown automatically only when c() returns 2.
		if (consentInformation.c() == 2)
			consentForm.a(
					activity,
					formError -> Application.this.onConsentFormDismissed(activity, formError));
	}

	/**
	 * Loads a new form after dismissal, so consentForm is fresh for the next showConsentForm call.
	 */
	private void onConsentFormDismissed(MainActivity activity, e_2 formError) {
		Application.this.requestConsentInfo(activity);
	}

	public void initConsentInfo(MainActivity activity) {
		// Consent info is requested once per process. Later calls do nothing.
		if (consentInformation == null) {
			d_2 params =
					new d_2.a_2().b(false).a();

			consentInformation = f_2.a(Application.this);
			consentInformation.b(
					activity,
					params,
					() -> Application.this.onConsentRequired(activity),
					Application::logConsentError);
		}
	}

	private void onConsentRequired(MainActivity activity) {
		if (consentInformation.a()) {
			requestConsentInfo(activity);
		}
	}


	public void showConsentForm(Activity activity) {
		if (consentForm != null) {
			consentForm.a(activity, Application::ignoreConsentError);
		}
	}

	public boolean isConsentFormReady() {
		return consentForm != null;
	}

	private static void logConsentError(e_2 formError) {

	}

	private static void ignoreConsentError(e_2 formError) {

	}


	/**
	 * Does nothing without a token or while a socket exists. connectAttempts allows one attempt at
	 * a time and is decremented only in L.
	 */
	public void connectSocket() throws URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
		if (!AppPrefs.getToken(this).equals("")) {

			if (socket == null) {

				socketLock.lock();
				// Only one connection attempt may be in progress at a time
				if (connectAttempts == 0) {
					connectAttempts++;

					String url = "wss://www.service.example/updates?token=" + AppPrefs.getToken(this);
					ArrayList ex = new ArrayList<>();
					ArrayList<fb.b_2> pr = new ArrayList<>();
					pr.add(new fb.b_2("updates"));
					ab.b_2 h = new ab.b_2(ex, pr);
					socket = new SocketClient(new URI(url), h);

					SSLContext sslContext = SSLContext.getInstance("TLS");
					// Null managers make the context use the default key and trust managers.
					sslContext.init(null, null, null);

					SSLSocketFactory factory = sslContext.getSocketFactory();
					socket.U(factory);

					try {
						socket.G();
					} catch (IllegalStateException e) {

					}
				}
				socketLock.unlock();

			}
		}
	}

	/**
	 * Routes incoming typing and presence events to the open MessageActivity and reconnects after
	 * L while a token is stored.
	 */
	class SocketClient extends za.b_2 {

		public SocketClient(URI serverUri, ab.a_2 draft) {
			super(serverUri, draft);
		}

		@Override
		public void R(h_2 handshakedata) {
			System.out.println("Connected");
		}

		@Override
		public void P(String message) {
			// Messages need an int "UserID" and a string "Type". Bad JSON is logged and dropped,
			// unknown types are ignored, and events are dropped when no MessageActivity is open.
			try {
				JSONObject obj = new JSONObject(message);
				int userID = obj.getInt("UserID");
				MessageActivity activity = MessageActivity.getInstance();
				switch (obj.getString("Type")) {
					case "startTyping":
						if (activity != null) {
							activity.onStartTyping(userID);
						}
						break;
					case "endTyping":
						if (activity != null) {
							activity.onEndTyping(userID);
						}
						break;
					case "online":
						if (activity != null) {
							activity.onUserOnline(userID);
						}
						break;
					case "offline":
						if (activity != null) {
							activity.onUserOffline(userID);
						}
						break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void L(int code, String reason, boolean remote) {
			System.out.println("Disconnected");
			// Cleared first so the connectSocket call below passes its null check.
			socket = null;

			// Without a token no reconnect is attempted.
			if (AppPrefs.getToken(Application.this).equals("")) {

			} else {
				socketLock.lock();
				// Releases the attempt slot so connectSocket can start a new connection.
				connectAttempts--;
				socketLock.unlock();
				try {
					connectSocket();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void O(Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sent as "message;id", e.g. ("hi", 7) becomes "hi;7". Silently dropped when there is no
	 * socket or the send throws.
	 */
	public void sendSocketMessage(String message, int id) {
		try {
			if (socket != null) {
				socket.S(message + ";" + id);
			}
		} catch (Exception e) {

		}
	}

}
