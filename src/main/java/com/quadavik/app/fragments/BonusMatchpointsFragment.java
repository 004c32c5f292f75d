/*
 * Shows a screen where the user earns credits by sharing, rating the app, watching rewarded video
 * ads or opening an offerwall. Share and rate buttons start activities with request codes 1111 to
 * 5555; onActivityResult maps each code to a type name and calls share(type), which posts it to
 * the credits share API and, on "USER_SHARED", copies the server's credit total into
 * MainActivity.user and shows a result dialog. The video buttons show a spinner and load an ad;
 * the listener shows the ad once loaded and, on reward, posts to the credits buy API. The field
 * dialog is shared by both flows and replaced on each video click.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.plus.PlusShare;
import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomButton;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusMatchpointsFragment extends Fragment {

    /**
     * Set in onCreateView and returned by getInstance, so it is null until a view has been created
     * and then points at the latest one.
     */
    public static BonusMatchpointsFragment fragment;
    Context context;
    Activity activity;
    String shareURL = "";
    String shareText = "";
    String share = "";
    /**
     * Captured once in onCreateView and appended to the credits buy URL; share(type) reads the
     * auth code again on every call instead.
     */
    String token = "";
    RewardedVideoAd mRewardedVideoAd;
    /**
     * Kept in a field so each video click can attach it again before loading.
     */
    RewardedVideoAdListener mRewardedVideoAdListener;
    /**
     * Shared by share(type) and the rewarded video flow; each video click replaces it with a new
     * ProgressDialog.show result, so later dismiss calls act on the most recent one.
     */
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach also sets these, but only assigns activity when the context is a MainActivity;
        // this line sets activity in every case.
        activity = getActivity();
        context = getContext();
        fragment = BonusMatchpointsFragment.this;

        shareText = getString(R.string.share_text);
        shareURL = getString(R.string.share_url);
        // The share(appPackage, requestCode) method builds the same text itself rather than
        // reading this field.
        share = shareText + " " + shareURL;
        token = Functions.getAuthCode(context);
        // The offerwall AsyncTask later calls FacebookSdk.getApplicationContext(), which relies on
        // this initialization having run.
        FacebookSdk.sdkInitialize(context);

        View view = inflater.inflate(R.layout.fragment_bonus_matchpoints, container, false);
        // The first dialog used by share(type) after a share activity returns.
        dialog = new ProgressDialog(activity);

        // Handle image background
        ImageView background = (ImageView) view.findViewById(R.id.background);
        Picasso.with(context).load(R.drawable.bonus).into(background);

        LinearLayout facebookSharer = (LinearLayout) view.findViewById(R.id.facebookSharer);
        facebookSharer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1111 is mapped back to "facebook" in onActivityResult.
                share("com.facebook.katana", 1111);
            }
        });

        LinearLayout googleSharer = (LinearLayout) view.findViewById(R.id.googleSharer);
        googleSharer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Google+ share intent with the same text and URL; its request code 2222
                // maps to "googleplus".
                Intent shareIntent = new PlusShare.Builder(activity)
                        .setType("text/plain")
                        .setText(shareText)
                        .setContentUrl(Uri.parse(shareURL))
                        .getIntent();
                startActivityForResult(shareIntent, 2222);
            }
        });

        LinearLayout twitterSharer = (LinearLayout) view.findViewById(R.id.twitterSharer);
        twitterSharer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3333 maps to "twitter" in onActivityResult.
                share("com.twitter.android", 3333);
            }
        });

        LinearLayout instagramSharer = (LinearLayout) view.findViewById(R.id.instagramSharer);
        instagramSharer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4444 maps to "instagram" in onActivityResult.
                share("com.instagram.android", 4444);
            }
        });

        CustomTextView rateButton = (CustomTextView) view.findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set apprater to not show this dialog any more
                Functions.setShowApprater(context, false);
                // Open PlayStore
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+Functions.packageName));
                // Request code 5555 maps to "googleplay"; onActivityResult posts that type to the
                // server when control returns, without checking resultCode.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 5555);
            }
        });

        // Initialize AdMob SDK
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        // Obtains the rewarded video instance; ads are loaded only on button clicks below.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The spinner is closed before the ad is shown, so the ad is not shown beneath it.
                if (mRewardedVideoAd.isLoaded()) {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    mRewardedVideoAd.show();
                }
            }

            @Override
            public void onRewarded(final RewardItem rewardItem) {
                // The reward's amount and type are sent as parameters; for an amount of 10 the
                // server gets "10", and on success the dialog reads "+10 lovePoints".
                Ajax.with(context).Url(URLs.getAPIUrl_CreditsBuy() + "&token=" + token)
                        .Parameter(new HashMap<String, String>() {{
                            put("type", "manual");
                            put("amount", String.valueOf(rewardItem.getAmount()));
                            put("buytoken", "rewarded");
                            put("orderID", rewardItem.getType());
                        }})
                        .Call(new Ajax.Callback() {
                    @Override
                    public void Done(String result, boolean connected) throws JSONException {
                        JSONObject json = new JSONObject(result);
                        String error = json.getString("error");
                        // Success is signalled by the value ACTIVATED in the error field; the
                        // credits value from the server replaces the local one.
                        if (error.equals("ACTIVATED")) {
                            int credits = json.getInt("credits"); // get current credits from server
                            MainActivity.user.credits = credits; // sync back to user
                            MainActivity.updateCreditsText(0); // update credits in navigation dach
                            UpgradeActivity.updateCreditsTextActionBar(); // update credits in actionbar
                            showEarnedCreditsDialog(activity, context, rewardItem.getAmount());
                            dialog.dismiss();
                        } else {
                            // Any other error value only shows a generic toast; credits are left
                            // unchanged.
                            Toast.makeText(context, "ERROR!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void Progress(String result) {

                    }

                    @Override
                    public void Retry() {

                    }
                });
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Closes the spinner so the screen is not left blocked when no ad arrives.
                dialog.dismiss();
                Toast.makeText(activity, "There are right now no ads to show!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        LinearLayout linearLayoutRewarded = (LinearLayout) view.findViewById(R.id.linearLayoutRewarded);
        linearLayoutRewarded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indeterminate and cancelable, so the user can back out while the ad loads.
                dialog = ProgressDialog.show(context, "", "", true, true);
                // The listener is attached again before every load.
                mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
                // load rewarded video ad
                mRewardedVideoAd.loadAd(
                        "ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build());
            }
        });

        LinearLayout linearLayoutOfferwall = (LinearLayout) view.findViewById(R.id.linearLayoutOfferwall);
        linearLayoutOfferwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path sends the device locale's country and a fixed idfa_gaid value;
                // buttonOfferwall instead looks up the country from a remote endpoint and the real
                // advertising ID.
                String USER_ID = String.valueOf(Functions.getUserID(context));
                String language = Locale.getDefault().getLanguage();
                String countryCode = Locale.getDefault().getCountry();

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://offerwall.annecy.media"
                                + "?country=" + countryCode
                                + "&language=" + language
                                + "&idfa_gaid=" + "bar"
                                + "&token=" + "YOUR_OFFERWALL_TOKEN"
                                + "&user_id=" + USER_ID
                                + "&platform=android"));
                startActivity(intent);
            }
        });

        CustomButton buttonRewardedVideo = (CustomButton) view.findViewById(R.id.buttonRewardedVideo);
        buttonRewardedVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = ProgressDialog.show(context, "", "", true, true);
                mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
                // load rewarded video ad
                mRewardedVideoAd.loadAd(
                        "ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build());
            }
        });

        CustomButton buttonOfferwall = (CustomButton) view.findViewById(R.id.buttonOfferwall);
        buttonOfferwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks a remote endpoint for the country of the current IP, reading countryCode
                // from its JSON, then fetches the advertising ID before opening the offerwall in a
                // browser.
                Ajax.with(context).Url("http://ip-api.com/json")
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Done(String result, boolean connected) throws JSONException {
                                JSONObject json = new JSONObject(result);
                                final String countryCode = json.getString("countryCode");
                                final String language = Locale.getDefault().getLanguage();
                                final String USER_ID = String.valueOf(Functions.getUserID(context));

                                // getAdvertisingIdInfo blocks and must not run on the main thread,
                                // so it runs in doInBackground; onPostExecute runs back on the UI
                                // thread to start the browser.
                                new AsyncTask<Void, Void, String>() {
                                    protected String doInBackground(Void... params) {
                                        AdvertisingIdClient.Info adInfo = null;
                                        try {
                                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FacebookSdk.getApplicationContext());
                                        } catch (GooglePlayServicesNotAvailableException e) {
                                            e.printStackTrace();
                                        } catch (GooglePlayServicesRepairableException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // without Google Play Services adInfo stays null and the id stays null
                                        String adsId = null;
                                        try {
                                            // When adInfo is null the NullPointerException is
                                            // caught here; string concatenation below then writes
                                            // the text null into idfa_gaid.
                                            adsId = adInfo.getId();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        return adsId;
                                    }

                                    @Override
                                    protected void onPostExecute(String adsId) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://offerwall.annecy.media"
                                                        + "?country=" + countryCode
                                                        + "&language=" + language
                                                        + "&idfa_gaid=" + adsId
                                                        + "&token=" + "YOUR_OFFERWALL_TOKEN"
                                                        + "&user_id=" + USER_ID
                                                        + "&platform=android"));
                                        startActivity(intent);
                                    }

                                }.execute();
                            }

                            @Override
                            public void Progress(String result) {
                            }

                            @Override
                            public void Retry() {
                            }
                        });
            }
        });

        // Load icons
        ImageView iconRewardedVideos = (ImageView) view.findViewById(R.id.icon_rewarded_videos);
        // Icons are loaded through Picasso like the background above.
        Picasso.with(context).load(R.drawable.ic_rewarded_videos).into(iconRewardedVideos);
        ImageView iconOfferwall = (ImageView) view.findViewById(R.id.icon_offerwall);
        Picasso.with(context).load(R.drawable.ic_offerwall).into(iconOfferwall);

        return view;
    }

    /**
     * Static so other screens can show it with their own activity; the headline is built from
     * credits, for example 25 gives "+25 lovePoints".
     */
    public static void showEarnedCreditsDialog(Activity activity, Context context, int credits){
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_earned_credits);

        ImageView picture = (ImageView) dialog.findViewById(R.id.picture);
        CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
        CustomTextView buttonClose = (CustomTextView) dialog.findViewById(R.id.buttonClose);

        Picasso.with(activity.getApplicationContext()).load(R.mipmap.ic_lowebow).into(picture);
        headline.setText("+"+credits+" lovePoints");
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only show dialog if activity is not finishing, otherwise, this may result in a
        // android.view.WindowManager$BadTokenException error message
        if(activity.isFinishing()==false) {
            dialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (this.context instanceof MainActivity) {
            activity = (MainActivity) this.context;
        }
    }

    /**
     * setPackage limits ACTION_SEND to the given app; the chooser result returns to
     * onActivityResult with requestCode, which picks the type sent to the server.
     */
    public void share(String appPackage, int requestCode){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText + " " + shareURL);
        share.setPackage(appPackage);
        startActivityForResult(Intent.createChooser(share, ""), requestCode);
    }

    /**
     * Creates the fragment with an empty arguments bundle; the static fragment field is set only
     * later in onCreateView.
     */
    public static BonusMatchpointsFragment newInstance(boolean arg) {
        BonusMatchpointsFragment fragment = new BonusMatchpointsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the fragment whose view was created most recently, or null before any.
     */
    public static BonusMatchpointsFragment getInstance() {
        return fragment;
    }

    /**
     * Shows the shared spinner, posts the share type, and on "USER_SHARED" stores the server's
     * credit total, refreshes the navigation counter and opens showPurchasedDialog with the
     * reported increase. Any other error value only closes the spinner. The user null check here
     * allows the update to be skipped when no user is loaded.
     */
    public void share(final String type){
        dialog.show();
        Ajax.with(context).Url(URLs.getAPIUrl_CreditsShare() + "&token=" + Functions.getAuthCode(context)).Parameter(
            new HashMap<String, String>() {{
                put("type", type);
            }}
        ).Call(new Ajax.Callback() {
            @Override
            public void Done(String response, boolean connected) throws JSONException {
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");
                String error = json.getString("error");
                if (error.equals("USER_SHARED")) {
                    int credits = json.getInt("credits"); // get current credits from server
                    int increase = json.getInt("increase"); // get increase
                    if(MainActivity.user!=null) {
                        MainActivity.user.credits = credits; // sync back to user
                    }
                    MainActivity.updateCreditsText(0); // update credits in navigation dach
                    dialog.dismiss();
                    showPurchasedDialog(type, increase);
                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void Progress(String progress) {}
            @Override
            public void Retry() {}
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Maps request codes from the share and rate launches back to type names: 1111 facebook,
        // 2222 googleplus, 3333 twitter, 4444 instagram, 5555 googleplay.
        String type = "";
        if(requestCode==1111){
            type = "facebook";
        }else if(requestCode==2222){
            type = "googleplus";
        }else if(requestCode==3333){
            type = "twitter";
        }else if(requestCode==4444){
            type = "instagram";
        }else if(requestCode==5555){
            type = "googleplay";
        }
        // Called for every returned activity, so the server decides whether the share earns
        // credits.
        share(type);
    }

    /**
     * Formats the headline with the type name and the text with the increase; for type "twitter"
     * and increase 5, the text resource gets "5". Uses the fragment's getString, so the fragment
     * must still be attached when the server replies.
     */
    public void showPurchasedDialog(final String type, int increase){
        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_purchased);

        ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
        CustomTextView text = (CustomTextView) dialog.findViewById(R.id.text);

        headline.setText(getString(R.string.bonus_shared_headline, type));
        text.setText(getString(R.string.bonus_shared_text, String.valueOf(increase)));

        dialog.show();

    }
}
