/*
 * Checks the chat screen and the live updates socket against the per-test backend. Chats are
 * opened by openChat, which puts a peer's user id and a conversation id in the intent, and the
 * message list is polled with idleUntil until the server's messages have arrived. What the other
 * side sees is checked from outside the app. post reads a seeded account's inbox over plain HTTP
 * with that account's token. Peer opens a second socket connection under another account and
 * queues every text frame it receives. Socket events are compared as the JSON strings built by
 * event.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.adapters.MessageAdapter;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.util.Application;
import com.quadavik.app.util.URLs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The chat (MessageActivity): the conversation, sending, typing and presence over the updates socket, the badge. */
public class ChatTest extends BackendTest {

	/**
	 * Clears the static main-screen reference so that the chat screens start without a main
	 * screen, unless a test builds one.
	 */
	@Before
	public void noMainScreen() {
		MainActivity.mainActivity = null;
	}

	@Test
	public void chatShowsTheConversationAndSends() throws Exception {
		signIn("max@example.com");
		MessageActivity chat = openChat(2, 1);
		ListView list = chat.findViewById(R.id.messageList);
		// The seeded conversation 1 with user 2 holds four messages. Row 0 is the signed-in user's
		// own and sits on the end side; row 1 is the peer's and sits on the start side.
		assertTrue(idleUntil(() -> list.getCount() == 4));
		assertEquals(Gravity.END, side(list, 0));
		assertEquals(Gravity.START, side(list, 1));
		((EditText) chat.findViewById(R.id.messageText)).setText("See you Sunday");
		// Once the server answers, the sent message is appended as row 4, and the peer's inbox
		// lists it first.
		chat.findViewById(R.id.sendButton).performClick();
		assertTrue(idleUntil(() -> list.getCount() == 5));
		assertEquals("See you Sunday", ((Messages) list.getItemAtPosition(4)).message);
		// post with an empty body fetches the inbox as the peer's account.
		JSONObject annasInbox = post(server, "anna@example.com", URLs.getAPIUrl_Messages(), "");
		assertEquals("See you Sunday", annasInbox.getJSONArray("messages").getJSONObject(0).getString("message"));
	}

	@Test
	public void emptyMessageSendsNothingAndAFirstMessageIsARequest() throws Exception {
		signIn("max@example.com");
		MessageActivity chat = openChat(5, 0);
		ListView list = chat.findViewById(R.id.messageList);
		EditText text = chat.findViewById(R.id.messageText);
		// A text made only of spaces is not sent, so the field keeps it unchanged.
		text.setText("   ");
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals("   ", text.getText().toString());
		text.setText("Hi Eva");
		// With conversation id 0, the first message lands in the peer's requests and not in the
		// peer's messages.
		chat.findViewById(R.id.sendButton).performClick();
		assertTrue(idleUntil(() -> list.getCount() == 1));
		JSONObject evasInbox = post(server, "eva@example.com", URLs.getAPIUrl_Messages(), "");
		assertEquals(0, evasInbox.getJSONArray("messages").length());
		assertEquals("Hi Eva", evasInbox.getJSONArray("requests").getJSONObject(0).getString("message"));
	}

	@Test
	public void typingAndPresenceTravelOverTheSocket() throws Exception {
		// The peer connects before the app does. Its first event is therefore user 1's online
		// event, sent when MainActivity opens the socket.
		Peer anna = new Peer(server.tokenFor("anna@example.com"));
		signIn("max@example.com");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(event(1, "online"), anna.next());
		MessageActivity chat = openChat(2, 1);
		assertTrue(idleUntil(() -> ((ListView) chat.findViewById(R.id.messageList)).getCount() == 4));
		TextView status = chat.findViewById(R.id.status);
		EditText text = chat.findViewById(R.id.messageText);
		// Typing a first character sends startTyping for user 1 to the peer, and clearing the
		// field sends endTyping.
		text.setText("S");
		assertEquals(event(1, "startTyping"), anna.next());
		text.setText("");
		assertEquals(event(1, "endTyping"), anna.next());
		// Frames the peer sends, such as startTyping;1, reach the chat's status line through the
		// main looper.
		anna.send("startTyping;1");
		assertTrue(idleUntil(() -> status.getText().toString().equals(chat.getString(R.string.message_typing))));
		anna.send("endTyping;1");
		assertTrue(idleUntil(() -> status.getText().toString().equals(chat.getString(R.string.message_online))));
		// Closing the peer's own connection makes the chat show the peer as offline.
		anna.closeBlocking();
		assertTrue(idleUntil(() -> status.getText().toString().equals(chat.getString(R.string.message_offline))));
	}

	@Test
	public void closedSocketReconnectsOnlyWhileATokenIsStored() throws Exception {
		// connectSocket is called on the application directly, without any activity.
		Peer anna = new Peer(server.tokenFor("anna@example.com"));
		signIn("max@example.com");
		((Application) context).connectSocket();
		assertEquals(event(1, "online"), anna.next());
		Field socket = Application.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((WebSocketClient) socket.get(context)).closeBlocking();
		assertEquals(event(1, "offline"), anna.next());
		assertEquals(event(1, "online"), anna.next());
		// With the stored token emptied, the next close yields only offline. Polling one more
		// second then returns null, so no reconnect happened.
		com.quadavik.app.util.Functions.setAuthCode(context, "");
		((WebSocketClient) socket.get(context)).closeBlocking();
		assertEquals(event(1, "offline"), anna.next());
		assertNull(anna.events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void readingAConversationUpdatesTheMessagesBadge() {
		signIn("max@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The badge is the first child of the fifth tab. The seeded account starts with 2 unread,
		// and reading conversation 1 brings the count down to 1.
		TextView badge = (TextView) main.bottomBar.getTabAtPosition(4).getChildAt(0);
		assertTrue(idleUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2")));
		openChat(2, 1);
		assertTrue(idleUntil(() -> badge.getText().toString().equals("1")));
	}

	MessageActivity openChat(int userID, int conversationID) {
		Intent intent = new Intent(context, MessageActivity.class).putExtra("userID", userID)
				.putExtra("conversationID", conversationID).putExtra("fullname", "Peer").putExtra("profilePicture", "");
		return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
	}

	/** Which side row i of the chat sits on. */
	static int side(ListView list, int i) {
		// Masking with RELATIVE_HORIZONTAL_GRAVITY_MASK drops the vertical bits, so START or END
		// can be compared directly.
		return ((LinearLayout) list.getAdapter().getView(i, null, list)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
	}

	/**
	 * Builds the exact JSON text, key order included, because the checks compare strings and not
	 * parsed objects.
	 */
	static String event(int userID, String type) {
		return "{\"UserID\":" + userID + ",\"Type\":\"" + type + "\"}";
	}

	/** Posts to the backend as the given account, as another device of that user would. */
	static JSONObject post(backend.BackendServer server, String email, String url, String body) throws Exception {
		// The token is appended with &, so url must already carry a query string. The whole
		// response is parsed as one JSON object, and try-with-resources closes the stream.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&token=" + server.tokenFor(email)).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The peer's own connection to the updates socket, keeping what the server sends her. */
	static class Peer extends WebSocketClient {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		Peer(String token) throws Exception {
			// Connects to the same socket URL the app uses, with the updates subprotocol and no
			// extensions. The test fails if the connection is not open within 10 seconds.
			super(new URI(URLs.getSocketUrl() + "?token=" + token),
					new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("updates"))));
			assertTrue(connectBlocking(10, TimeUnit.SECONDS));
		}

		String next() throws InterruptedException {
			// Returns null when nothing arrives within 10 seconds, which then fails the equality
			// checks.
			return events.poll(10, TimeUnit.SECONDS);
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			// The client library calls onMessage on its own thread, and the blocking queue hands
			// each message over to the test thread.
			events.add(message);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception e) {
		}
	}

	@Test
	public void aLongPressCopiesAMessageOfAListWithoutCallback() {
		// The adapter is built on a plain Activity, so it has no chat callback, and the long press
		// still copies the message text to the clipboard.
		MessageAdapter list = new MessageAdapter(Robolectric.buildActivity(Activity.class).setup().get(), 1);
		Messages hello = new Messages();
		hello.message = "Hello";
		list.add(hello);
		list.getView(0, null, new FrameLayout(context)).findViewById(R.id.messageItem).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
