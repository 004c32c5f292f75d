/*
 * Holds the app's small persistent state (sign-in identity, premium flag, app-rater and ad
 * counters) and the user actions on other profiles. Every accessor goes through prefs, so a
 * missing int reads as 0 and a missing boolean as the default given at each call. like and message
 * first check for an own picture through Avatar.exists. They then post to the server through Ajax
 * with the auth token appended to the URL, and react to the JSON reply. When the picture is
 * missing, the dialog's button runs showOwnProfile, which closes the current screen and switches
 * the static MainActivity.mainActivity to its profile page. dislike sends its request without the
 * picture check and ignores the reply.
 */
package com.quadavik.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.classes.Avatar;
import com.quadavik.app.classes.iLike;
import com.squareup.picasso.Picasso;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers. Every stored value lives in one preferences file; string getters return ""
 * when nothing is stored.
 */
public class Functions {

    /**
     * An interstitial is asked for on every third like or dislike in Loveplay.
     */
    public static int maxMatchesToShowAd = 3;
    /**
     * Ad slots in the search list are 11 positions apart (10, 21, 32, ...).
     */
    public static int countAdsInListAdmob = 11;
    /**
     * The rate dialog shows on every fifth launch.
     */
    public static int countAppRater = 5;
    /**
     * Also serves as the preferences file name, so changing it would make every stored value,
     * including the auth code and userID, read as its default.
     */
    public static String packageName = "com.quadavik.app";

    /**
     * MODE_PRIVATE keeps the file to this app. All keys share this one namespace, so two features
     * using the same key string would overwrite each other.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    static void setString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    static int getInt(Context context, String key) {
        // A missing key gives 0, so counters start from zero and getUserID is 0 before any
        // sign-in.
        return prefs(context).getInt(key, 0);
    }

    static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // Sign-in and identity

    public static String getAuthCode(Context context) {
        // Empty when no one is signed in; AccountTest expects "" here after the account is
        // deleted.
        return getString(context, "authCode");
    }

    public static void setAuthCode(Context context, String authCode) {
        setString(context, "authCode", authCode);
    }

    public static String getUsername(Context context) {
        return getString(context, "username");
    }

    public static void setUsername(Context context, String username) {
        setString(context, "username", username);
    }

    public static String getFacebookUserID(Context context) {
        return getString(context, "facebookUserID");
    }

    public static void setFacebookUserID(Context context, String facebookUserID) {
        setString(context, "facebookUserID", facebookUserID);
    }

    /**
     * Only stored; this class has no getter for it.
     */
    public static void setFacebookAccessToken(Context context, String facebookAccessToken) {
        setString(context, "facebookAccessToken", facebookAccessToken);
    }

    public static String getGoogleUserID(Context context) {
        return getString(context, "googleUserID");
    }

    public static void setGoogleUserID(Context context, String googleUserID) {
        setString(context, "googleUserID", googleUserID);
    }

    public static int getUserID(Context context) {
        return getInt(context, "userID");
    }

    public static void setUserID(Context context, int userID) {
        setInt(context, "userID", userID);
    }

    public static boolean getPremiumUser(Context context) {
        // A fresh install reads false, so nobody is treated as premium until setPremiumUser(true).
        return prefs(context).getBoolean("premiumUser", false);
    }

    public static void setPremiumUser(Context context, boolean premiumUser) {
        prefs(context).edit().putBoolean("premiumUser", premiumUser).apply();
    }

    public static String getResetToken(Context context) {
        return getString(context, "resetToken");
    }

    public static void setResetToken(Context context, String resetToken) {
        setString(context, "resetToken", resetToken);
    }

    public static void setReferrer(Context context, String referrer) {
        setString(context, "referrer", referrer);
    }

    /**
     * Whether a required consent form opens by itself once loaded. On unless the preference
     * "showConsent" is set to false.
     */
    public static boolean shouldShowConsent(Context context) {
        return prefs(context).getBoolean("showConsent", true);
    }

    // App rater

    public static boolean getShowApprater(Context context) {
        // Defaults to true, so the rater stays on until setShowApprater(false) is called.
        return prefs(context).getBoolean("showApprater", true);
    }

    public static void setShowApprater(Context context, boolean showApprater) {
        prefs(context).edit().putBoolean("showApprater", showApprater).apply();
    }

    public static int getCountAppRater(Context context) {
        // Starts at 0 and changes only through setCountAppRater, so callers own counting up and
        // resetting.
        return getInt(context, "countAppRater");
    }

    public static void setCountAppRater(Context context, int count) {
        setInt(context, "countAppRater", count);
    }

    // Ad counters

    public static int getCounterForAdsChats(Context context) {
        // Each ad counter has its own key, so chats, profiles, type and banners count separately
        // from 0.
        return getInt(context, "counterForAdsChats");
    }

    public static void setCounterForAdsChats(Context context, int counter) {
        setInt(context, "counterForAdsChats", counter);
    }

    public static int getCounterForAdsProfile(Context context) {
        return getInt(context, "counterForAdsProfile");
    }

    public static void setCounterForAdsProfile(Context context, int counter) {
        setInt(context, "counterForAdsProfile", counter);
    }

    public static int getCounterForAdsType(Context context) {
        return getInt(context, "counterForAdsType");
    }

    public static void setCounterForAdsType(Context context, int counter) {
        setInt(context, "counterForAdsType", counter);
    }

    public static int getCounterForBannerAds(Context context) {
        return getInt(context, "counterForBannerAds");
    }

    public static void setCounterForBannerAds(Context context, int counter) {
        setInt(context, "counterForBannerAds", counter);
    }

    // Plain helpers

    public static boolean isNullOrEmpty(String text) {
        // Unlike String.isEmpty, this also accepts null and treats it as empty.
        return TextUtils.isEmpty(text);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus is null when no view has focus; then there is no window token to pass
        // and nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A device id built from the build properties only, so it needs no permission and stays the
     * same across installs on one device.
     */
    public static String getUniquePsuedoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // Each int hash is widened to a long for one half of the UUID, so any two devices with
        // equal build properties get the same id.
        return new UUID(device.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static String MD5(String text) {
        try {
            // UTF-8 is fixed so the digest does not depend on the platform charset; a null text
            // throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two lowercase digits and prints negative bytes unsigned: 10 becomes
                // "0a" and -1 becomes "ff", so 16 bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get an empty string on this path, not an exception.
            return "";
        }
    }

    /**
     * The billing public key. None is built into this app, so this is empty.
     */
    public static String getBase64AppKey() {
        return "";
    }

    public static void createLog() {
        Log.d("Functions", "createLog");
    }

    // User actions

    /**
     * The no-picture dialog's button leads to the own profile (page 3 of MainActivity), where
     * pictures are added.
     */
    static void showOwnProfile(Activity activity) {
        // Any screen other than the main one is closed. The main activity itself is kept, because
        // it is the screen that will show the profile.
        if (activity != MainActivity.mainActivity) {
            activity.finish();
        }
        // The static reference can be null; then only the finish above happens.
        if (MainActivity.mainActivity != null) {
            // Bar and pager are both moved to index 3 so the selected tab and the shown page
            // match.
            MainActivity.mainActivity.bottomBar.selectTabAtPosition(3, true);
            MainActivity.mainActivity.viewpager.setCurrentItem(3);
        }
    }

    /**
     * Likes userID, or takes the like back when it is already given. A like back from the other
     * user makes a match, which is shown with the other user's name.
     */
    public static void like(final Activity activity, final Context context, final int userID, final String fullname, String token, int gender) {
        // When there is no own picture, Avatar.exists returns false and the request is never sent.
        if (!Avatar.exists(activity, "like", new Avatar.Callback() {
            @Override
            public void Click(Dialog dialog) {
                showOwnProfile(activity);
            }
        })) {
            return;
        }

        // The token is appended with "&" after the query the API URL already carries; the row id
        // goes as a posted parameter.
        Ajax.with(context)
                .Url(URLs.getAPIUrl_Like() + "&token=" + token)
                .Parameter(new HashMap<String, String>() {{
                    put("rowID", String.valueOf(userID));
                }})
                .Call(new Ajax.Callback() {
                    @Override
                    public void Done(String result, boolean Connected) throws JSONException {
                        // A reply that is not a JSON object throws JSONException, which Done
                        // declares. A reply without isMatch leaves the field at its default and so
                        // shows no toast.
                        iLike like = JSON.fromJson(iLike.class, new JSONObject(result));
                        if (like.isMatch) {
                            // notification_match_text is a format string that takes the other
                            // user's fullname.
                            Toast.makeText(context, context.getString(R.string.notification_match_text, fullname), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void Progress(String percent) {
                    }

                    // Nothing is resent on Retry here, unlike in message.
                    @Override
                    public void Retry() {
                    }
                });
    }

    /**
     * Passes on userID. The response is ignored.
     */
    public static void dislike(Activity activity, Context context, final int userID, String fullname, String token) {
        // No avatar check and no callback, so passing works without an own picture and no outcome
        // is reported.
        Ajax.with(context)
                .Url(URLs.getAPIUrl_Dislike() + "&token=" + token)
                .Parameter(new HashMap<String, String>() {{
                    put("rowID", String.valueOf(userID));
                }})
                .Call();
    }

    /**
     * Opens the chat with userID once the server allows it. Without an own picture the no-picture
     * dialog shows instead; a refusal shows an error toast.
     */
    public static void message(final Activity activity, final Context context, final int userID, final String pictureMedium, final String fullname, final String token) {
        if (!Avatar.exists(activity, "message", new Avatar.Callback() {
            @Override
            public void Click(Dialog dialog) {
                showOwnProfile(activity);
            }
        })) {
            return;
        }

        Ajax.with(activity)
                .Url(URLs.getAPIUrl_UserCansendMessage() + "&token=" + token)
                .Parameter(new HashMap<String, String>() {{
                    put("userID", String.valueOf(userID));
                }})
                .Call(new Ajax.Callback() {
                    @Override
                    public void Done(String result, boolean Connected) throws JSONException {
                        JSONObject json = new JSONObject(result);
                        // getBoolean throws when "error" is missing, so the reply must always
                        // carry it.
                        if (json.getBoolean("error")) {
                            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(activity, MessageActivity.class);
                        intent.putExtra("userID", userID);
                        // The reply's key is spelled ConversationID; getInt throws if it is
                        // absent, so the chat opens only with a conversation id.
                        intent.putExtra("conversationID", json.getInt("ConversationID"));
                        intent.putExtra("fullname", fullname);
                        intent.putExtra("profilePicture", pictureMedium);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void Progress(String percent) {
                    }

                    @Override
                    public void Retry() {
                        // Starts over from the top, so the avatar check runs again before the
                        // request is resent.
                        message(activity, context, userID, pictureMedium, fullname, token);
                    }
                });
    }

    /**
     * Tells the user that credits are needed, showing the locked (blurred) picture, and offers the
     * shop.
     */
    public static void showBuyCreditsDialog(final Activity activity, Context context, String type, String pictureHash) {
        // The view is built in code as the dialog's content; adjustViewBounds keeps the picture's
        // aspect ratio when it is scaled.
        ImageView picture = new ImageView(activity);
        picture.setAdjustViewBounds(true);
        // Picasso loads asynchronously, so the dialog can appear before the picture does;
        // pictureHash is passed to load as it is.
        Picasso.with(context).load(pictureHash).into(picture);

        new AlertDialog.Builder(activity, R.style.AlertTheme)
                .setView(picture)
                .setMessage(context.getString(R.string.dialog_buy_credits_text))
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Yes acts; No has a null listener and just dismisses the dialog.
                        activity.startActivity(new Intent(activity, UpgradeActivity.class));
                    }
                })
                .setNegativeButton(context.getString(R.string.no), null)
                .show();
    }
}
