/*
 * Sets up process-wide state at app start and holds the WebSocket client that receives typing and
 * presence updates. onCreate stores the application context, runs the app initializer, forces the
 * light theme, installs the emoji provider and calls connectSocket. Consent runs as a chain:
 * initConsentInfo requests the consent status, onConsentInfoUpdated loads a form when one is
 * available, and onConsentFormLoaded keeps that form and shows it when consent is required.
 * Dismissing a form loads a fresh one. The socket reconnects itself from onClose, and
 * sendSocketMessage writes through whichever socket is current.
 */
package com.quadavik.app.util;

import android.app.Activity;

import android.support.v7.app.AppCompatDelegate;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.vanniktech.emoji.EmojiManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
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

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class Application extends android.app.Application {


	/**
	 * Holds the current client, or null before the first connection and again after each onClose,
	 * which lets connectSocket open a new one.
	 */
	SocketClient socket;
	/**
	 * Guards connectAttempts between connectSocket and onClose.
	 */
	Lock socketLock = new ReentrantLock();
	int connectAttempts = 0;
	private ConsentForm consentForm;
	private ConsentInformation consentInformation;

	@Override
	public void onCreate() {
		super.onCreate();
		AppContextHolder.context = getApplicationContext();
		AppInitializer.init(this);

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		EmojiManager.install(new EmojiIconProvider());

		// Socket setup failures are only logged, so startup continues without a connection.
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

	public void loadConsentForm(MainActivity activity) {
		UserMessagingPlatform.loadConsentForm(
				this,
				consentForm -> Application.this.onConsentFormLoaded(activity, consentForm),
				Application::logConsentFormError);
	}

	private static void logConsentFormError(FormError formError) {

	}

	/**
	 * Keeps the latest form for showConsentForm and isConsentFormReady. It reads
	 * consentInformation, so initConsentInfo must have run before loadConsentForm.
	 */
	private void onConsentFormLoaded(MainActivity activity, ConsentForm consentForm) {
		Application.this.consentForm = consentForm;

		if (!Functions.shouldShowConsent(activity))
			return;

		// Shown automatically only when the status is REQUIRED.
		if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
			consentForm.show(
					activity,
					formError -> Application.this.onConsentFormDismissed(activity, formError));
	}

	private void onConsentFormDismissed(MainActivity activity, FormError formError) {
		// Reloading after each dismissal puts a fresh form in place of the one just shown.
		Application.this.loadConsentForm(activity);
	}

	public void initConsentInfo(MainActivity activity) {
		// The request is made once per process; later calls return at once because
		// consentInformation stays set.
		if (consentInformation == null) {
			ConsentRequestParameters params =
					new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

			consentInformation = UserMessagingPlatform.getConsentInformation(Application.this);
			consentInformation.requestConsentInfoUpdate(
					activity,
					params,
					() -> Application.this.onConsentInfoUpdated(activity),
					Application::logConsentError);
		}
	}

	private void onConsentInfoUpdated(MainActivity activity) {
		if (consentInformation.isConsentFormAvailable()) {
			loadConsentForm(activity);
		}
	}


	public void showConsentForm(Activity activity) {
		if (consentForm != null) {
			// Does nothing until a form has been loaded, and errors from showing it are dropped.
			consentForm.show(activity, Application::ignoreConsentError);
		}
	}

	public boolean isConsentFormReady() {
		return consentForm != null;
	}

	private static void logConsentError(FormError formError) {

	}

	private static void ignoreConsentError(FormError formError) {

	}


	/**
	 * Does nothing without a token or while a socket exists. connectAttempts allows one attempt at
	 * a time and is decremented only in onClose.
	 */
	public void connectSocket() throws URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
		if (!Functions.getAuthCode(this).equals("")) {

			if (socket == null) {

				socketLock.lock();
				// Only one connection attempt may be in progress at a time
				if (connectAttempts == 0) {
					connectAttempts++;

					// The auth code is appended to the socket URL as the token query parameter.
					String url = URLs.getSocketUrl() + "?token=" + Functions.getAuthCode(this);
					ArrayList extensions = new ArrayList<>();
					ArrayList<IProtocol> protocols = new ArrayList<>();
					protocols.add(new Protocol("updates"));
					// The draft uses no extensions and offers one subprotocol, "updates".
					Draft_6455 draft = new Draft_6455(extensions, protocols);
					socket = new SocketClient(new URI(url), draft);

					SSLContext sslContext = SSLContext.getInstance("TLS");
					// Null arguments make the context use the platform's default key managers,
					// trust managers and random source.
					sslContext.init(null, null, null);

					SSLSocketFactory factory = sslContext.getSocketFactory();
					// A plain ws:// server (the app.server setting over http) takes no TLS socket.
					if (url.startsWith("wss:"))
						socket.setSocketFactory(factory);

					// connect starts the handshake on the client's own thread; an
					// IllegalStateException is discarded so the lock below is still released.
					try {
						socket.connect();
					} catch (IllegalStateException e) {

					}
				}
				socketLock.unlock();

			}
		}
	}

	/**
	 * Routes incoming typing and presence events to the open MessageActivity and reconnects after
	 * onClose while a token is stored.
	 */
	class SocketClient extends WebSocketClient {

		public SocketClient(URI serverUri, Draft draft) {
			super(serverUri, draft);
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			System.out.println("Connected");
		}

		@Override
		public void onMessage(String message) {
			try {
				// Each message is a JSON object with an integer UserID and a string Type; bad JSON
				// or a missing key is logged and the message dropped.
				JSONObject json = new JSONObject(message);
				int userID = json.getInt("UserID");
				// Events are dropped when no MessageActivity instance is open, and unknown Type
				// values fall through the switch.
				MessageActivity activity = MessageActivity.getInstance();
				switch (json.getString("Type")) {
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
		public void onClose(int code, String reason, boolean remote) {
			System.out.println("Disconnected");
			// Cleared first so the connectSocket call below passes its null check.
			socket = null;

			if (Functions.getAuthCode(Application.this).equals("")) {

			} else {
				socketLock.lock();
				// Returns the counter to zero so the reconnect below can proceed; the reconnect is
				// immediate, with no delay.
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
		public void onError(Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sends the message and id joined by a semicolon, so message "abc" with id 7 sends "abc;7".
	 * Does nothing without a socket, and any send error is swallowed.
	 */
	public void sendSocketMessage(String message, int id) {
		try {
			if (socket != null) {
				socket.send(message + ";" + id);
			}
		} catch (Exception e) {

		}
	}

}
