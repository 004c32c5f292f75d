/*
 * Counts launches while the rating prompt is enabled and shows the rating dialog every
 * Functions.countAppRater launches. app_launched stores the activity and context in static fields,
 * and sendCreditsShare uses that stored context, so app_launched has to run first. Tapping the
 * stars or the rate button turns the prompt off, reports a googleplay share to the server and
 * opens the store page.
 */
package com.quadavik.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadavik.app.R;

import java.util.HashMap;

import org.json.JSONException;

public class AppRater {
    /**
     * Static, so they keep the last values passed to app_launched for every later static call.
     */
    private static Context context;
    private static Activity mActivity;
    public static final String APP_PNAME = "com.quadavik.app";

    public static void app_launched(Activity activity, Context context) {
        AppRater.context = context;
        mActivity = activity;
        boolean SHOW_APPRATER = Functions.getShowApprater(context);

        if (SHOW_APPRATER) {
            int cnt = Functions.getCountAppRater(context);
            ++cnt;
            Functions.setCountAppRater(context, cnt);

            // With countAppRater 5, the dialog shows on launches 5, 10, 15 and so on; a value of 0
            // would throw ArithmeticException.
            if (cnt % Functions.countAppRater == 0) {
                showRateDialog(activity);
            }
        }

    }

    /**
     * Built from a Context, so a failed request shows no dialog, and the reply is ignored.
     */
    public static void sendCreditsShare() {
        Ajax.with(context)
                .Url(URLs.getAPIUrl_CreditsShare() + "&token=" + Functions.getAuthCode(context))
                .Parameter(new HashMap<String, String>() {{
                    put("type", "googleplay");
                }}).Call(new Ajax.Callback() {
            @Override
            public void Done(String result, boolean ServerConnection) throws JSONException {
            }

            @Override
            public void Progress(String percent) {
            }

            @Override
            public void Retry() {
            }
        });
    }

    public static void showRateDialog(final Activity mActivity) {
        // The parameter shadows the static mActivity, and nothing is shown for an activity that is
        // finishing.
        if (!mActivity.isFinishing()) {
            final Dialog dialog = new Dialog(mActivity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_rate);

            ImageView close = (ImageView) dialog.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only dismisses, so the prompt stays enabled and returns at the next
                    // multiple of the count.
                    dialog.dismiss();
                }
            });

            LinearLayout star = (LinearLayout) dialog.findViewById(R.id.stars);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The prompt is switched off before opening the store, so it stays off even
                    // when no store app is installed.
                    Functions.setShowApprater(mActivity, false);
                    sendCreditsShare();
                    // The market: scheme needs a store app. Without one, startActivity throws
                    // ActivityNotFoundException, and the dialog just closes.
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                    } catch (ActivityNotFoundException e) {
                    }
                    dialog.dismiss();
                }
            });

            CustomTextView buttonrate = (CustomTextView) dialog.findViewById(R.id.buttonRate);
            buttonrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Functions.setShowApprater(mActivity, false);
                    sendCreditsShare();
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                    } catch (ActivityNotFoundException e) {
                    }
                    dialog.dismiss();
                }
            });


            dialog.show();
        }
    }

    public static void rate(Context context) {
        Functions.setShowApprater(context, false);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME));
        // NEW_TASK lets a non-Activity context start the store activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static String playStoreURI(Activity activity) {
        // Any language code containing "en" selects en and every other code selects de, so "fr"
        // gives de.
        return "https://play.google.com/store/apps/details?id=" + APP_PNAME + "&hl=" + (activity.getApplicationContext().getResources().getConfiguration().locale.getLanguage().indexOf("en") > -1 ? "en" : "de");
    }

}
