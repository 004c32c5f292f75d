/*
 * Turns an incoming push bundle into screen refreshes and an optional system notification for the
 * signed-in user. onHandleIntent passes the extras to sendNotification. That method drops pushes
 * addressed to another user, then branches on the Type extra: like, match and viewProfile reset
 * the matching UsersFragment list and refresh MainActivity's news badge, while newPrivateMessage
 * reloads the message screens and the messages badge. Each branch fills the title, text, icon and
 * navigation values. Unless Notify turns notification off, a notification is posted whose tap
 * reopens MainActivity with those values, and its large icon is fetched over HTTP by
 * getBitmapFromURL.
 */
package com.quadavik.app.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.fragments.UsersFragment;
import com.quadavik.app.util.Functions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class GCMIntentService extends IntentService
{
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sendNotification(intent.getExtras());
    }

    /**
     * Put the Notification-Text into a notification and send it.
     */

    private void sendNotification(Bundle extras)
    {
        // Push type
        String type = extras.getString("Type", "");
        // Notify
        boolean notify = Boolean.parseBoolean(extras.getString("Notify", "true"));
        // Generate Random number: 1-4
        Random rand = new Random();
        // n is uniformly 1 to 4 and picks which of four title strings the like, match and visit
        // branches use; for example, nextInt returning 2 gives n = 3, so the *_3 string is used.
        int n = rand.nextInt(4) + 1;
        rand.nextInt(1000);

        // User ID
        int userID = Integer.parseInt(extras.getString("UserID"));
        // User ID; for whom is this message
        int toUserID = Integer.parseInt(extras.getString("ToUserID"));
        // Pushes for any user other than the stored one are ignored entirely, with no refresh and
        // no notification. UserID and ToUserID must be numeric strings, because parseInt throws on
        // a missing or non-numeric value before this check is reached.
        if (toUserID == Functions.getUserID(getApplicationContext()))
        {
            // These defaults apply when Type matches no branch: empty texts, otherID 0 and
            // idOffset 0. Such a push still posts a notification with an empty title and text
            // under id userID.
            String message = "";
            String icon = "";
            String fullname = "";
            String goTo = "";
            String goTo2 = "";
            String title = "";
            int otherID = 0;
            int idOffset = 0;
            if (type.equals("like"))
            {
                // Update users likes fragment
                UsersFragment usersLikesFragment = UsersFragment.getUsersLikesFragment();
                if (usersLikesFragment != null)
                {
                    // Resetting skip, the list and userLoaded before setUserVisibleHint(true)
                    // makes whatever that call loads start again from the first user instead of
                    // adding to the old list. The match and visitor branches repeat this on their
                    // own fragments.
                    usersLikesFragment.skip = 0;
                    usersLikesFragment.userList = new ArrayList<>();
                    usersLikesFragment.userLoaded = false;
                    usersLikesFragment.setUserVisibleHint(true);
                }
                // MainActivity.mainActivity is a static reference, so the badge is refreshed only
                // while it is set.
                MainActivity mainActivity = MainActivity.mainActivity;
                if (mainActivity != null)
                    mainActivity.initNewsBadge();
                // Set go to
                goTo = "news";
                // Set go to 2
                goTo2 = "likes";
                // Set icon
                icon = extras.getString("UserImage");
                // Full name for the texts only
                String name = extras.getString("FullName", "");

                // Set random message
                if (n == 1)
                {
                    title = "\uD83D\uDC8B " + getString(R.string.notification_like_1, name);
                }
                else if (n == 2)
                {
                    title = "\uD83D\uDC8B " + getString(R.string.notification_like_2, name);
                }
                else if (n == 3)
                {
                    title = "\uD83D\uDC8B " + getString(R.string.notification_like_3, name);
                }
                else if (n == 4)
                {
                    title = "\uD83D\uDC8B " + getString(R.string.notification_like_4, name);
                }
                message = getString(R.string.notification_like_text, name);
                // idOffset shifts the notification id by kind. News pushes add 1 and messages
                // add 2, so for sender 500 a like gets 501 and a message 502. A like and a match
                // from the same sender share 501 and replace each other.
                idOffset = 1;
            }
            else if (type.equals("newPrivateMessage"))
            {
                // Set go to
                goTo = "messages";
                // Set icon
                icon = extras.getString("UserImage");
                // Set full name
                fullname = extras.getString("FullName", "");
                // Message
                message = extras.getString("Message", "");
                // Conversation ID
                String conversationID = extras.getString("ConversationID","");
                title = "\uD83D\uDC8C " + getString(R.string.notification_new_message, fullname);
                // The conversation id, not the sender id, travels as otherID. A missing or
                // non-numeric ConversationID makes Integer.valueOf throw, which ends the push
                // before any refresh or notification.
                otherID  = Integer.valueOf(conversationID);
                MainActivity mainActivity = MainActivity.mainActivity;
                // Both message screens are refreshed only if their static instances are non-null.
                MessagesFragment messagesFragment = MessagesFragment.getInstance();
                if (messagesFragment != null)
                    messagesFragment.reload(mainActivity);
                MessageActivity messageActivity = MessageActivity.getInstance();
                if (messageActivity != null)
                    messageActivity.reload(Integer.valueOf(conversationID));
                // Init badge bottomnavigation
                if (mainActivity != null)
                    mainActivity.initMessagesBadge();

                idOffset = 2;
            }
            else if (type.equals("match"))
            {
                // Update users matches fragment
                UsersFragment usersMatchesFragment = UsersFragment.getUsersMatchesFragment();
                if (usersMatchesFragment != null)
                {
                    usersMatchesFragment.skip = 0;
                    usersMatchesFragment.userList = new ArrayList<>();
                    usersMatchesFragment.userLoaded = false;
                    usersMatchesFragment.setUserVisibleHint(true);
                }
                MainActivity mainActivity = MainActivity.mainActivity;
                if (mainActivity != null)
                    mainActivity.initNewsBadge();
                // Set go to
                goTo = "news";
                // Set go to 2
                goTo2 = "matches";
                // Set icon
                icon = extras.getString("UserImage");
                // Full name for the texts only
                String name = extras.getString("FullName", "");
                // Set random message
                if (n == 1)
                {
                    title = "\uD83D\uDC95 " + getString(R.string.notification_match_1, name);
                }
                else if (n == 2)
                {
                    title = "\uD83D\uDC95 " + getString(R.string.notification_match_2, name);
                }
                else if (n == 3)
                {
                    title = "\uD83D\uDC95 " + getString(R.string.notification_match_3, name);
                }
                else if (n == 4)
                {
                    title = "\uD83D\uDC95 " + getString(R.string.notification_match_4, name);
                }
                message = getString(R.string.notification_match_text, name);
                idOffset = 1;
            }
            else if (type.equals("viewProfile"))
            {
                // Update users visitors fragment
                UsersFragment usersVisitorsFragment = UsersFragment.getUsersVisitorsFragment();
                if (usersVisitorsFragment != null)
                {
                    usersVisitorsFragment.skip = 0;
                    usersVisitorsFragment.userList = new ArrayList<>();
                    usersVisitorsFragment.userLoaded = false;
                    usersVisitorsFragment.setUserVisibleHint(true);
                }
                MainActivity mainActivity = MainActivity.mainActivity;
                if (mainActivity != null)
                    mainActivity.initNewsBadge();
                // Set go to
                goTo = "news";
                // Set go to 2
                goTo2 = "visitors";
                // Set icon
                icon = extras.getString("UserImage");
                // Full name for the texts only
                String name = extras.getString("FullName", "");
                // Set random message
                if (n == 1)
                {
                    title = getString(R.string.notification_visitor_1, name);
                }
                else if (n == 2)
                {
                    title = getString(R.string.notification_visitor_2, name);
                }
                else if (n == 3)
                {
                    title = getString(R.string.notification_visitor_3, name);
                }
                else if (n == 4)
                {
                    title = getString(R.string.notification_visitor_4, name);
                }
                message = getString(R.string.notification_visitor_text, name);
                // Visits also use offset 1, so a visit notification and a like or match
                // notification from the same sender replace each other.
                idOffset = 1;
            }
            // Unique id for the pending intent and the notification
            int uniqueID = userID + idOffset;
            // notify is true only when the Notify extra is absent or equals "true" ignoring case.
            // Any other value, such as "1", suppresses the notification, but the list and badge
            // refreshes above have already run.
            if (notify)
            {
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, a running MainActivity in the task is reused and
                // gets these extras through onNewIntent. Activities above it are closed, so no
                // second instance is stacked.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("userID", userID);
                notificationIntent.putExtra("goTo", goTo);
                notificationIntent.putExtra("goTo2", goTo2);
                notificationIntent.putExtra("otherID", otherID);
                notificationIntent.putExtra("fullname", fullname);
                notificationIntent.putExtra("icon", icon);

                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), uniqueID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Downloads the sender's image on the current thread before the notification is
                // built. If the download fails, null is passed as the large icon.
                Bitmap remote_picture = this.getBitmapFromURL(icon);

                // Normal Notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_logo_white).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)).setSmallIcon(R.drawable.app_logo_white).setLargeIcon(remote_picture).setContentText(message);

                // Sound player
                if (type.equals("match"))
                {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Only matches get the custom sound, and only in normal ringer mode; in silent
                    // or vibrate mode no sound is set on the builder.
                    switch (audio.getRingerMode())
                    {
                        case AudioManager.RINGER_MODE_NORMAL:
                            builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.match));
                            break;
                        case AudioManager.RINGER_MODE_SILENT:
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            break;
                    }
                }

                builder.setContentIntent(intentBack);

                // set flag
                builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
                // autodelete notification
                builder.setAutoCancel(true);

                // sent notification
                mNotificationManager.notify(uniqueID, builder.build());
            }
        }
    }

    /**
     * Opens src with HttpURLConnection, whose default method is GET, and decodes the response body
     * into a Bitmap. Any IOException, including a malformed URL, is printed and yields null.
     * BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String src)
    {
        try
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
