/*
 * Turns incoming Firebase data messages into on-screen notifications and live view refreshes, and
 * inherits the token upload from FirebaseInstanceIDService. onMessageReceived flattens the
 * message's data map into a Bundle and hands it to sendNotification. sendNotification ignores
 * messages whose ToUserID is not the signed-in user. For the rest it updates any open likes,
 * matches, visitors, messages or credits views through their static instances, then builds a
 * notification keyed by Type. getBitmapFromURL downloads the sender image for the large icon and
 * blocks the calling thread while it does.
 */
package com.quadavik.app.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.fragments.UsersFragment;
import com.quadavik.app.util.Functions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Service which will receive the notifications
 */
public class FirebaseIntentService extends FirebaseInstanceIDService {

	/* variables */
	private NotificationManager mNotificationManager;

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		// Every key and value is copied as a string, so sendNotification reads all fields, numeric
		// IDs included, with getString and parses them itself.
		Map data = remoteMessage.getData();

		// Copy all data entries of the message into a bundle
		Bundle b = new Bundle();

		// Add all extras
		Object[] keys = data.keySet().toArray();
		for (int x = 0; x < data.size(); x++) {
			b.putString(keys[x].toString(), data.get(keys[x]).toString());
		}

		sendNotification(b);
	}

	/**
	 * Returns a uniformly random int in the inclusive range min..max: nextInt(max - min + 1)
	 * yields 0..max-min, which is then shifted by min, so (7, 50) gives 7 to 50. Equal or reversed
	 * bounds throw IllegalArgumentException.
	 */
	private static int getRandomNumberInRange(int min, int max) {
		if (min >= max) {
			throw new IllegalArgumentException("max must be greater than min");
		}

		Random r = new Random();

		return r.nextInt((max - min) + 1) + min;
	}

	/**
	 * Receives the notification as bundle and works with it
	 * 
	 * @param extras
	 */
	private void sendNotification(Bundle extras) {
		// Type selects the branch below and is also used as the notification channel id.
		String type = extras.getString("Type", "");

		// Notify defaults to true when absent. Boolean.parseBoolean yields true only for "true" in
		// any letter case, so any other value suppresses the notification while the view refreshes
		// below still run.
		boolean notify = Boolean.parseBoolean(extras.getString("Notify", "true"));

		Random Random = new Random();
		// nID is 1 to 4 and picks one of four caption variants for likes, matches and visitors.
		int nID = Random.nextInt(4) + 1;
		int randomNumber = Random.nextInt((1000 - 1) + 1) + 1;
		// UserID and ToUserID are required: a missing or non-numeric value makes parseInt throw
		// NumberFormatException before anything is shown.
		int senderID = Integer.parseInt(extras.getString("UserID"));
		int toUserID = Integer.parseInt(extras.getString("ToUserID"));

		// Base offset per Type, later added to senderID: 1 for like, match, visitor and offerwall;
		// 2 for messages; 5 for free credits; 6 for new singles; 7 to 50 for custom ones.
		int notificationId = 0;

		int otherID = 0;

		// Only messages addressed to the signed-in user are handled; for anyone else neither views
		// nor notifications change.
		if (toUserID == Functions.getUserID(getApplicationContext())) {
			String icon = "", text = "", caption = "", resultClass = "", resultID = "", fullname = "";

			if (type.equals("like")) {
				/* Refresh the likes view */
				UsersFragment mLikesTab = UsersFragment.getUsersLikesFragment();

				// Resetting skip, the list and the loaded flag before calling
				// setUserVisibleHint(true) makes the open likes tab's next load start from the
				// first page with an empty list.
				if (mLikesTab != null) {
					mLikesTab.skip = 0;
					mLikesTab.userList = new ArrayList<>();
					mLikesTab.userLoaded = false;
					mLikesTab.setUserVisibleHint(true);
				}

				/* Update the badge in the navigation view */
				MainActivity mActivity = MainActivity.mainActivity;
				if (mActivity != null) {
					mActivity.initNewsBadge();
				}

				notificationId = notificationId + 1;

				resultClass = "news";
				resultID = "likes";

				icon = extras.getString("UserImage");
				String mFullname = extras.getString("FullName", "");

				if (nID == 1) {
					caption = "\uD83D\uDC8B " + getString(R.string.notification_like_1, mFullname);
				} else if (nID == 2) {
					caption = "\uD83D\uDC8B " + getString(R.string.notification_like_2, mFullname);
				} else if (nID == 3) {
					caption = "\uD83D\uDC8B " + getString(R.string.notification_like_3, mFullname);
				} else if (nID == 4) {
					caption = "\uD83D\uDC8B " + getString(R.string.notification_like_4, mFullname);
				}

				text = getString(R.string.notification_like_text, mFullname);
			} else if (type.equals("newPrivateMessage")) {
				/* Refresh the messages view and the conversation */
				resultClass = "messages";

				icon = extras.getString("UserImage");
				fullname = extras.getString("FullName", "");
				text = extras.getString("Message", "");
				String conversationID = extras.getString("ConversationID", "");
				caption = "\uD83D\uDC8C " + getString(R.string.notification_new_message, fullname);
				// The ConversationID is passed on as the otherID extra.
				otherID = Integer.valueOf(conversationID);

				notificationId = notificationId + 2;

				MainActivity mActivity = MainActivity.mainActivity;

				// Open screens are reached through static accessors that yield null when that
				// screen is not alive, hence the null checks.
				MessagesFragment mMessagesTab = MessagesFragment.getInstance();
				if (mMessagesTab != null) {
					mMessagesTab.reload(mActivity);
				}

				MessageActivity mMessageActivity = MessageActivity.getInstance();
				if (mMessageActivity != null) {
					mMessageActivity.reload(Integer.valueOf(conversationID));
				}

				if (mActivity != null) {
					mActivity.initMessagesBadge();
				}
			} else if (type.equals("match")) {
				/* Refresh the matches view */
				UsersFragment mMatchesTab = UsersFragment.getUsersMatchesFragment();

				if (mMatchesTab != null) {
					mMatchesTab.skip = 0;
					mMatchesTab.userList = new ArrayList<>();
					mMatchesTab.userLoaded = false;
					mMatchesTab.setUserVisibleHint(true);
				}

				/* Update the badge in the navigation view */
				MainActivity mActivity = MainActivity.mainActivity;
				if (mActivity != null) {
					mActivity.initNewsBadge();
				}

				notificationId = notificationId + 1;

				resultClass = "news";
				resultID = "matches";

				icon = extras.getString("UserImage");
				String mFullname = extras.getString("FullName", "");

				if (nID == 1) {
					caption = "\uD83D\uDC95 " + getString(R.string.notification_match_1, mFullname);
				} else if (nID == 2) {
					caption = "\uD83D\uDC95 " + getString(R.string.notification_match_2, mFullname);
				} else if (nID == 3) {
					caption = "\uD83D\uDC95 " + getString(R.string.notification_match_3, mFullname);
				} else if (nID == 4) {
					caption = "\uD83D\uDC95 " + getString(R.string.notification_match_4, mFullname);
				}

				text = getString(R.string.notification_match_text, mFullname);
			} else if (type.equals("viewProfile")) {
				/* Refresh the visitors view */
				UsersFragment mVisitorsTab = UsersFragment.getUsersVisitorsFragment();

				if (mVisitorsTab != null) {
					mVisitorsTab.skip = 0;
					mVisitorsTab.userList = new ArrayList<>();
					mVisitorsTab.userLoaded = false;
					mVisitorsTab.setUserVisibleHint(true);
				}

				/* Update the badge in the navigation view */
				MainActivity mActivity = MainActivity.mainActivity;
				if (mActivity != null) {
					mActivity.initNewsBadge();
				}

				notificationId = notificationId + 1;

				resultClass = "news";
				resultID = "visitors";

				icon = extras.getString("UserImage");
				String mFullname = extras.getString("FullName", "");

				if (nID == 1) {
					caption = getString(R.string.notification_visitor_1, mFullname);
				} else if (nID == 2) {
					caption = getString(R.string.notification_visitor_2, mFullname);
				} else if (nID == 3) {
					caption = getString(R.string.notification_visitor_3, mFullname);
				} else if (nID == 4) {
					caption = getString(R.string.notification_visitor_4, mFullname);
				}

				text = getString(R.string.notification_visitor_text, mFullname);
			} else if (type.equals("offerwall")) {
				/* Refresh the user object */
				resultClass = "offerwall";
				// For offerwall, resultID carries the credits just added, not a tab name. It
				// travels as goTo2 and also forms the text, e.g. AddCredits "50" gives "+50
				// lovePoints".
				resultID = extras.getString("AddCredits", "0");

				// Credits is the new total balance, which overwrites user.credits rather than
				// being added to it.
				final String mCredits = extras.getString("Credits", "0");

				/* Update the credits of the current user */
				if (MainActivity.getInstance() != null) {
					if (MainActivity.user != null) {
						MainActivity.user.credits = Integer.parseInt(mCredits);
						MainActivity.updateCreditsTextActionBar();
					}
				}

				/* Refresh the credits view */
				if (UpgradeActivity.getInstance() != null && MainActivity.getInstance() != null) {
					if (MainActivity.user != null) {
						MainActivity.user.credits = Integer.parseInt(mCredits);
						UpgradeActivity.updateCreditsTextActionBar();
					}
				}

				caption = "LoveWall";
				text = "+" + resultID + " lovePoints";
				notificationId = notificationId + 1;
			} else if (type.equals("freeCredits")) {
				notificationId = notificationId + 5;
				String mCredits = extras.getString("Credits", "0");

				caption = getString(R.string.notification_free_credits_headline);
				text = getString(R.string.notification_free_credits_text, Integer.valueOf(mCredits));
			} else if (type.equals("newSingles")) {
				notificationId = notificationId + 6;

				caption = getString(R.string.notification_new_singles_headline);
				text = getString(R.string.notification_new_singles_text);
			} else if (type.equals("customNotification")) {
				// Custom notifications get a random offset, so several from the same sender
				// usually receive different ids and do not replace one another.
				notificationId = notificationId + getRandomNumberInRange(7, 50);

				caption = extras.getString("Headline", "");
				text = extras.getString("Message", "");
			}

			// Worked example: a like from sender 42 gets id 1 + 42 = 43, and a message from sender
			// 42 gets 2 + 42 = 44. Posting again with an existing id replaces that notification,
			// so repeated likes from one sender collapse into one.
			notificationId = notificationId + senderID;

			/* Show new notification */
			if (notify == true) {

				Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the stack,
				// which then receives these extras through onNewIntent, instead of stacking a new
				// instance.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("userID", senderID);

				// goTo and goTo2 name the screen and tab for MainActivity to open, e.g. "news" and
				// "likes". otherID carries the conversation id for messages and is 0 otherwise.
				notificationIntent.putExtra("goTo", resultClass);
				notificationIntent.putExtra("goTo2", resultID);
				notificationIntent.putExtra("otherID", otherID);
				notificationIntent.putExtra("fullname", fullname);
				notificationIntent.putExtra("icon", icon);

				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Android 8 and above need a notification channel
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					// The channel id and name are both the Type string, so each Type gets its own
					// channel. Creating a channel that already exists leaves it unchanged, and the
					// builder below must use the same id.
					NotificationChannel mChannel = new NotificationChannel(type, type, importance);
					mNotificationManager.createNotificationChannel(mChannel);
				}

				// notificationId doubles as the request code, so each id gets its own
				// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an earlier one with
				// the same id.
				PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// An empty icon string makes new URL throw MalformedURLException, which is an
				// IOException, so photo is null in that case and the branch below omits the large
				// icon.
				Bitmap photo = getBitmapFromURL(icon);

				NotificationCompat.Builder builder;

				if (icon.equals("")) {
					builder = new NotificationCompat.Builder(this, type).setSmallIcon(R.drawable.app_logo_white).setContentTitle(caption).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
							.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)).setSmallIcon(R.drawable.app_logo_white).setContentText(text);
				} else {
					builder = new NotificationCompat.Builder(this, type).setSmallIcon(R.drawable.app_logo_white).setContentTitle(caption).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
							.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)).setSmallIcon(R.drawable.app_logo_white).setLargeIcon(photo).setContentText(text);
				}

				// The custom match sound is set only in normal ringer mode; silent and vibrate
				// modes get no custom sound.
				if (type.equals("match")) {
					AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
					switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_NORMAL:
						builder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.match));
						break;
					}
				}

				builder.setContentIntent(intent);
				Notification n = builder.getNotification();

				n.flags |= Notification.FLAG_AUTO_CANCEL;
				// Auto-cancel is set on the builder before build, so the posted notification is
				// dismissed when the user taps it.
				builder.setAutoCancel(true);
				mNotificationManager.notify(notificationId, builder.build());
			}
		}
	}

	/**
	 * Downloads the image at src and decodes it. Returns null on any IOException, including a
	 * malformed or empty URL; BitmapFactory also yields null for data it cannot decode.
	 */
	public Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
