/*
 * Checks the app's push handling: token upload, turning FCM data messages into notifications and
 * screen refreshes, the GCM path from broadcast receiver through a job to an intent service, and
 * where a notification tap leads. Messages are built as data maps and fed straight to
 * FirebaseIntentService.onMessageReceived. Notifications are looked up in the shadow
 * NotificationManager by id, where the tests expect 1 plus the sender's id for likes, matches,
 * visits and offerwall (sender 0) and 2 plus the sender's id for messages. The @Before hook clears
 * the static screen references, which would otherwise carry over from one test to the next in the
 * same JVM.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quadavik.app.FCM.FirebaseIntentService;
import com.quadavik.app.GCM.GCMBroadcastReceiver;
import com.quadavik.app.GCM.GCMIntentService;
import com.quadavik.app.GCM.NotificationJobService;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.fragments.NewsFragment;
import com.quadavik.app.fragments.UsersFragment;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push token registration, FCM and GCM push messages, and the notification tap. */
public class PushTest extends BackendTest {

	@Before
	public void resetScreens() {
		// Static fields outlive each test's activities, so they are reset before each test.
		MainActivity.mainActivity = null;
		MessagesFragment.fragment = null;
		NewsFragment.newsFragment = null;
		UsersFragment.usersLikesFragment = UsersFragment.usersMatchesFragment = UsersFragment.usersVisitorsFragment = null;
	}

	static RemoteMessage push(String... pairs) {
		// pairs holds key/value pairs in turn, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		return new RemoteMessage.Builder("app").setData(data).build();
	}

	String image(int avatarID) {
		// This is the URL of a server avatar image. The like notification's large icon is expected
		// to be loaded from it.
		return server.baseUrl() + "/avatars/" + avatarID + "_m.png";
	}

	Notification notification(int id) {
		// Returns null when no notification with this id was posted, which the GCM test polls on.
		return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getNotification(id);
	}

	static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	Intent tapIntent(int id) {
		// This is the intent wrapped in the notification's PendingIntent, which a tap would
		// deliver.
		return shadowOf(notification(id).contentIntent).getSavedIntent();
	}

	MainActivity startMain(ActivityController<MainActivity> controller) {
		MainActivity main = controller.setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		return main;
	}

	/** Sends a message as another account, straight to the server. */
	void postAs(String email, String url, String body) throws Exception {
		// The other account's token makes the server record the message as sent by it.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&token=" + server.tokenFor(email)).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void pushTokenIsRegisteredWithTheServer() {
		signIn("max@example.com");
		// The token has surrounding spaces, and the server is expected to store it trimmed.
		FirebaseInstanceId.giveToken(" fcm-1 ");
		startMain(Robolectric.buildActivity(MainActivity.class));
		assertTrue(idleUntil(() -> server.field("max@example.com", "fcmID").equals("fcm-1")));

		// Only one service takes MESSAGING_EVENT, and a new token reaches it.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
		// The manifest must declare exactly one service for MESSAGING_EVENT, and it must be
		// FirebaseIntentService.
		assertEquals(1, services.size());
		assertEquals(FirebaseIntentService.class.getName(), services.get(0).serviceInfo.name);
		// A refreshed token goes to the server's gcmID field, also trimmed.
		Robolectric.buildService(FirebaseIntentService.class).create().get().onNewToken("gcm-2 ");
		assertTrue(idleUntil(() -> server.field("max@example.com", "gcmID").equals("gcm-2")));
	}

	@Test
	public void pushMessagesShowNotificationsAndRefreshTheScreens() throws Exception {
		signIn("max@example.com");
		MainActivity main = startMain(Robolectric.buildActivity(MainActivity.class));
		FirebaseIntentService fcm = Robolectric.buildService(FirebaseIntentService.class).create().get();
		// The news tab's badge is the first child of bottom-bar tab 2.
		TextView newsBadge = (TextView) main.bottomBar.getTabAtPosition(2).getChildAt(0);

		// The badge is cleared first, so the "3" seen below can only come from the refresh the
		// like push starts.
		main.updateNewsBadge(0);
		fcm.onMessageReceived(push("Type", "like", "UserID", "3", "ToUserID", "1", "FullName", "Clara", "UserImage", image(5)));
		// 1 + 3 is the notification id for a like from user 3.
		Notification like = notification(1 + 3);
		assertTrue(text(like, Notification.EXTRA_TITLE).contains("Clara"));
		assertEquals("Look at the profile of Clara.", text(like, Notification.EXTRA_TEXT));
		assertNotNull(like.getLargeIcon());
		assertTrue(idleUntil(() -> newsBadge.getVisibility() == View.VISIBLE));
		assertEquals("3", newsBadge.getText().toString());

		fcm.onMessageReceived(push("Type", "match", "UserID", "2", "ToUserID", "1", "FullName", "Anna", "UserImage", image(3)));
		assertEquals("Write Anna a message now.", text(notification(1 + 2), Notification.EXTRA_TEXT));
		// goTo2 names the news sub-page that a tap on this notification opens.
		assertEquals("matches", tapIntent(1 + 2).getStringExtra("goTo2"));
		fcm.onMessageReceived(push("Type", "viewProfile", "UserID", "4", "ToUserID", "1", "FullName", "Dora", "UserImage", image(6)));
		assertTrue(text(notification(1 + 4), Notification.EXTRA_TITLE).contains("Dora"));
		assertEquals("visitors", tapIntent(1 + 4).getStringExtra("goTo2"));

		// A message reloads the open chat, which then shows what Anna wrote.
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, new Intent(context, MessageActivity.class)
				.putExtra("userID", 2).putExtra("conversationID", 1).putExtra("fullname", "Anna")).setup().get();
		ListView messages = (ListView) chat.findViewById(R.id.messageList);
		// The open conversation starts with 4 messages. The new message is saved on the server
		// before the push, so the reload finds 5.
		assertTrue(idleUntil(() -> messages.getAdapter().getCount() == 4));
		postAs("anna@example.com", URLs.getAPIUrl_SaveMessage(), "conversationID=1&message=Are+you+there%3F");
		fcm.onMessageReceived(push("Type", "newPrivateMessage", "UserID", "2", "ToUserID", "1", "FullName", "Anna",
				"Message", "Are you there?", "ConversationID", "1", "UserImage", image(3)));
		Notification message = notification(2 + 2);
		assertEquals("\uD83D\uDC8C New message from Anna", text(message, Notification.EXTRA_TITLE));
		assertEquals("Are you there?", text(message, Notification.EXTRA_TEXT));
		assertTrue(idleUntil(() -> messages.getAdapter().getCount() == 5));

		// The offerwall sets the credits the server sent.
		fcm.onMessageReceived(push("Type", "offerwall", "UserID", "0", "ToUserID", "1", "AddCredits", "50", "Credits", "150"));
		// UserID 0 gives the offerwall notification id 1 + 0.
		assertEquals("+50 lovePoints", text(notification(1), Notification.EXTRA_TEXT));
		TextView credits = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.textCredits);
		assertTrue(idleUntil(() -> credits.getText().toString().equals("150 credits")));
		// The balance is taken from the push's Credits value of 150, not computed from AddCredits.
		assertEquals(150, MainActivity.user.credits);
	}

	@Test
	public void onlyPushesForTheSignedInUserNotifyAndNotifyFalseStaysSilent() {
		// Only the user id is stored, without a signed-in session. Pushes are compared against it.
		Functions.setUserID(context, 1);
		FirebaseIntentService fcm = Robolectric.buildService(FirebaseIntentService.class).create().get();
		// A push for another user, 2, and one with Notify "false" must both post nothing.
		fcm.onMessageReceived(push("Type", "like", "UserID", "3", "ToUserID", "2", "FullName", "Clara", "UserImage", image(5)));
		fcm.onMessageReceived(push("Type", "like", "UserID", "4", "ToUserID", "1", "FullName", "Dora", "UserImage", image(6), "Notify", "false"));
		assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		fcm.onMessageReceived(push("Type", "like", "UserID", "3", "ToUserID", "1", "FullName", "Clara", "UserImage", image(5)));
		// Only the push addressed to user 1 without Notify "false" produces a notification.
		assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}

	@Test
	public void gcmBroadcastReachesTheIntentServiceAndNotifies() throws Exception {
		Functions.setUserID(context, 1);
		// The GCM broadcast carries its fields as string extras, like the FCM data map.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("Type", "like").putExtra("UserID", "3").putExtra("ToUserID", "1")
				.putExtra("FullName", "Clara").putExtra("UserImage", image(5));
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(gcm, 0);
		// The manifest's first receiver for this action must be GCMBroadcastReceiver.
		assertEquals(GCMBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// The receiver is called directly, and it is expected to schedule a NotificationJobService
		// job.
		new GCMBroadcastReceiver().onReceive(context, gcm);

		// The job is enqueued; the system runs it by calling onHandleWork with the work's intent.
		assertEquals(NotificationJobService.class.getName(), context.getSystemService(android.app.job.JobScheduler.class)
				.getAllPendingJobs().get(0).getService().getClassName());
		// onHandleWork is not public here, so it is invoked by reflection with the same broadcast
		// intent.
		Method work = NotificationJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(NotificationJobService.class).create().get(), gcm);
		// The job's work must start GCMIntentService, which then builds the notification.
		Intent started = shadowOf((android.app.Application) context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

		// Starting the command with flags 0 and start id 1 runs the service on the intent the job
		// passed on.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		assertTrue(idleUntil(() -> notification(1 + 3) != null));
		assertEquals("Look at the profile of Clara.", text(notification(1 + 3), Notification.EXTRA_TEXT));
		assertEquals("likes", tapIntent(1 + 3).getStringExtra("goTo2"));
	}

	@Test
	public void notificationTapOpensThePageItNames() {
		signIn("max@example.com");
		Functions.setUserID(context, 1);
		FirebaseIntentService fcm = Robolectric.buildService(FirebaseIntentService.class).create().get();
		fcm.onMessageReceived(push("Type", "like", "UserID", "3", "ToUserID", "1", "FullName", "Clara", "UserImage", image(5)));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapIntent(1 + 3));
		MainActivity main = startMain(controller);
		// A like's tap opens main page 2, the news page, and inside it sub-page 1.
		assertEquals(2, main.viewpager.getCurrentItem());
		assertTrue(idleUntil(() -> NewsFragment.getInstance() != null && NewsFragment.getInstance().getView() != null));
		ViewPager newsPages = (ViewPager) NewsFragment.getInstance().getView().findViewById(R.id.viewpager);
		assertEquals(1, newsPages.getCurrentItem());

		fcm.onMessageReceived(push("Type", "newPrivateMessage", "UserID", "2", "ToUserID", "1", "FullName", "Anna",
				"Message", "Hi", "ConversationID", "1", "UserImage", image(3)));
		// Delivering a new intent to the running screen switches it to page 4 and starts the
		// conversation from the push's extras.
		controller.newIntent(tapIntent(2 + 2));
		assertEquals(4, main.viewpager.getCurrentItem());
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1, chat.getIntExtra("conversationID", 0));
		assertEquals(2, chat.getIntExtra("userID", 0));
		assertEquals("Anna", chat.getStringExtra("fullname"));
		assertEquals(image(3), chat.getStringExtra("profilePicture"));

		fcm.onMessageReceived(push("Type", "offerwall", "UserID", "0", "ToUserID", "1", "AddCredits", "5", "Credits", "105"));
		controller.newIntent(tapIntent(1));
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The offerwall tap starts UpgradeActivity exactly once, with no further activity queued.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
