/*
 * Robolectric tests of MessagesFragment, the messages page at view-pager position 4 of
 * MainActivity: inbox rows, loading more, refreshing after a new message, chat requests, and
 * retrying a failed load. openMessages() clears the static fragment, signs in max, builds the
 * activity, moves to page 4 and waits until the first inbox row is laid out. Messages from other
 * accounts are posted to the backend through ChatTest.post before the list is refreshed or opened.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.adapters.MessagesAdapter;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.util.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The inbox and the chat requests: MainActivity's messages page (MessagesFragment). */
public class MessagesTest extends BackendTest {

	/**
	 * Set by openMessages(); the tests read started activities from it.
	 */
	MainActivity main;

	@Test
	public void inboxShowsConversationsLoadsMoreAndRefreshes() throws Exception {
		MessagesFragment messages = openMessages();
		RecyclerView list = messages.getView().findViewById(R.id.messageList);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Anna", text(row, R.id.fullname));
		// The expected age is worked out from the birth date 1997-09-03 against today, so it holds
		// in any year.
		assertEquals(String.valueOf(java.time.Period.between(java.time.LocalDate.of(1997, 9, 3), java.time.LocalDate.now()).getYears()), text(row, R.id.age));
		assertEquals("Sounds good!", text(row, R.id.message));
		assertEquals("1", text(row, R.id.numberOfUnreadedMessages));
		assertTrue(text(row, R.id.date).length() > 0);
		// The first page holds 20 conversations; scrolling to the end loads one more, giving 21.
		assertEquals(20, messages.getMessagesAdapter().getCount());
		list.scrollBy(0, 100000);
		assertTrue(idleUntil(() -> messages.getMessagesAdapter().getCount() == 21));
		assertEquals("Old chat 22", messages.getMessagesAdapter().getItem(20).message);

		// Anna posts a new message into conversation 1 on the server before the refresh.
		ChatTest.post(server, "anna@example.com", URLs.getAPIUrl_SaveMessage(), "conversationID=1&message=Ten+o%27clock");
		// The pull is run by calling the layout's listener directly.
		refreshListener(messages).onRefresh();
		assertTrue(idleUntil(() -> messages.getMessagesAdapter().getItem(0).message.equals("Ten o'clock")));
		// The unread count of the top row goes from 1 to 2 with the new message.
		assertEquals("2", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.numberOfUnreadedMessages));

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("userID", 0));
		// The chat opens with the partner's userID 2 and conversation 1.
		assertEquals(1, chat.getIntExtra("conversationID", 0));
	}

	@Test
	public void requestsAcceptDeclineAndShowTheSender() throws Exception {
		// Dora sends max (userID 1) a first message, which adds a chat request before the page
		// opens.
		ChatTest.post(server, "dora@example.com", URLs.getAPIUrl_SaveMessage(), "userID=1&message=Hi+Max");
		MessagesFragment messages = openMessages();
		TextView badge = (TextView) main.bottomBar.getTabAtPosition(4).getChildAt(0);
		// The messages badge counts 3: the two earlier unseen items plus Dora's request.
		assertTrue(idleUntil(() -> badge.getText().toString().equals("3")));
		assertEquals("2 chat requests", text(messages.getView(), R.id.requestHeadline));
		RecyclerView requests = messages.getView().findViewById(R.id.listViewRequests);

		// The first request row is Dora's, as the dialog's headline shows.
		requests.findViewHolderForAdapterPosition(0).itemView.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.headline)).getText().toString().startsWith("Dora ("));
		dialog.findViewById(R.id.decline).performClick();
		// Declining drops the badge to 2 and leaves one request.
		assertTrue(idleUntil(() -> badge.getText().toString().equals("2")));
		assertEquals(1, messages.getMessagesRequestsAdapter().getItemCount());

		// The wait's result is ignored; it only gives the remaining row time to be laid out before
		// it is tapped.
		idleUntil(() -> requests.findViewHolderForAdapterPosition(0) != null);
		requests.findViewHolderForAdapterPosition(0).itemView.performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The picture in the request dialog opens the sender's profile, userID 3.
		dialog.findViewById(R.id.pictureMedium).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("userID", 0));
		// Accepting opens the chat for conversation 2 and puts Clara at the top of the inbox, and
		// the requests section hides.
		dialog.findViewById(R.id.accept).performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, chat.getIntExtra("userID", 0));
		assertEquals(2, chat.getIntExtra("conversationID", 0));
		assertTrue(idleUntil(() -> "Clara".equals(messages.getMessagesAdapter().getItem(0).viewname)));
		assertEquals(View.GONE, messages.getView().findViewById(R.id.linearLayoutRequests).getVisibility());

		// After a full reload the inbox is back to one page of 20, conversation 2 is second, and
		// the requests section stays hidden.
		messages.reload(main);
		assertTrue(idleUntil(() -> messages.getMessagesAdapter().getCount() == 20
				&& messages.getMessagesAdapter().getItem(1).ConversationID == 2));
		assertEquals(View.GONE, messages.getView().findViewById(R.id.linearLayoutRequests).getVisibility());
	}

	@Test
	public void retryAfterAFailedLoadMoreStartsFromTheFirstPage() {
		MessagesFragment messages = openMessages();
		RecyclerView list = messages.getView().findViewById(R.id.messageList);
		MessagesAdapter firstPage = messages.getMessagesAdapter();
		// Scrolling to the end asks for the next page inside unreachable(), and an alert dialog is
		// then expected.
		unreachable(() -> list.scrollBy(0, 100000));
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The retry builds a new adapter whose first row is the top of the first page, rather than
		// appending to the old one.
		assertTrue(idleUntil(() -> messages.getMessagesAdapter() != firstPage));
		assertEquals("Sounds good!", messages.getMessagesAdapter().getItem(0).message);
	}

	MessagesFragment openMessages() {
		// The static fragment is cleared so getInstance() returns only this test's fragment.
		MessagesFragment.fragment = null;
		signIn("max@example.com");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		main.viewpager.setCurrentItem(4);
		// The wait covers the fragment, its adapter and the first row's view holder, since tests
		// read that row at once.
		assertTrue(idleUntil(() -> MessagesFragment.getInstance() != null && MessagesFragment.getInstance().getMessagesAdapter() != null
				&& ((RecyclerView) MessagesFragment.getInstance().getView().findViewById(R.id.messageList)).findViewHolderForAdapterPosition(0) != null));
		return MessagesFragment.getInstance();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The listener a pull on the list runs. */
	static SwipeRefreshLayout.OnRefreshListener refreshListener(MessagesFragment messages) throws Exception {
		// SwipeRefreshLayout keeps its refresh listener in the private mListener field, read here
		// by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		return (SwipeRefreshLayout.OnRefreshListener) listener.get(messages.getView().findViewById(R.id.swiperefresh));
	}
}
