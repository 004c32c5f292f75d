/*
 * Lets the user earn credits by watching a rewarded video or by opening an offerwall page in
 * WebViewActivity. The video button shows a progress dialog and loads an ad, and the listener
 * shows the ad once it is loaded. On reward, the listener posts the amount to the credits API with
 * the stored auth token. It then copies the returned balance into MainActivity.user and refreshes
 * the credits display. The listener's callbacks use the dialog field, which only the button click
 * assigns.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.WebViewActivity;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnCreditsFragment extends Fragment
{

    RewardedVideoAd mRewardedVideoAd;
    RewardedVideoAdListener mRewardedVideoAdListener;
    String token;
    ProgressDialog dialog;

    Activity activity;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        context = getContext();
        // The auth token is read once per view creation and appended to every reward request.
        token = Functions.getAuthCode(context);

        View view = inflater.inflate(R.layout.fragment_earn_credits, container, false);

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);

        // The listener is also kept in a field so that the click handler can attach it again
        // before each load.
        mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

                // Shows the ad as soon as it loads, closing the loading dialog first if the user
                // has not already cancelled it.
                if (mRewardedVideoAd.isLoaded())
                {
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }

                    mRewardedVideoAd.show();
                }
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
            public void onRewarded(final RewardItem rewardItem) {

                // Shows the amount and type joined by a dash before the server is called.
                Toast.makeText(context, String.valueOf(rewardItem.getAmount()) + "-" + rewardItem.getType(), Toast.LENGTH_SHORT).show();

                // Reports the reward to the server as a manual credit purchase. The token travels
                // in the URL, and the reward type is sent as orderID.
                Ajax request = Ajax.with(context).Url(
                        URLs.getAPIUrl_CreditsBuy() + "&token=" + token
                ).Parameter(new HashMap<String, String>()
                {{

                    put("type", "manual");
                    put("amount", String.valueOf(rewardItem.getAmount()));
                    put("buytoken", "rewarded");
                    put("orderID", rewardItem.getType() );

                }});

                request.Call(new Ajax.Callback() {
                    @Override
                    public void Progress(String progress) {

                    }

                    @Override
                    public void Done(String response, boolean REQUEST_SUCCESSFUL) throws JSONException {

                        JSONObject json = new JSONObject(response);

                        // "ACTIVATED" in the error field marks success. A response without that
                        // key makes getString throw JSONException, which Done declares.
                        if (json.getString("error").equals("ACTIVATED"))
                        {
                            // The balance from the server replaces the local value rather than
                            // having the reward added to it.
                            MainActivity.user.credits = json.getInt("credits");

                            MainActivity.updateCreditsText(0);
                            // The dialog may already have been closed in onRewardedVideoAdLoaded;
                            // dismissing a dialog that is not showing has no effect.
                            dialog.dismiss();
                        }
                        else
                        {
                            Toast.makeText(context, "ERROR!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void Retry() {

                    }
                });
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

                // A failed load closes the loading dialog so the user is not left waiting.
                dialog.dismiss();
                Toast.makeText(activity, "There are right now no ads to show!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        Button rewardedVideoButton = (Button) view.findViewById(R.id.rewardedVideo);
        rewardedVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The dialog is indeterminate and cancelable, so the user can close it with back
                // while the ad is still loading.
                dialog = ProgressDialog.show(context, "", "Loading. Please wait...", true, true);
                // The ad instance is shared with BonusMatchpointsFragment: take its answers back.
                mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
                mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
            }
        });

        Button offerwallButton = (Button) view.findViewById(R.id.offerwallButton);
        offerwallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Builds the offerwall address from the stored user id and the default locale's
                // language and country, then opens it in WebViewActivity with an "Offerwall"
                // headline.
                String user_id = String.valueOf(Functions.getUserID(context));
                String language = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();

                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "https://offerwall.annecy.media?country="+country+"&language="+language+"&idfa_gaid=bar&token=YOUR_OFFERWALL_TOKEN&user_id="+user_id+"&platform=android");
                intent.putExtra("headline","Offerwall");

                startActivity(intent);

            }
        });

        return view;
    }

    /**
     * Builds the fragment with an empty arguments bundle; the adapter flag is not stored anywhere.
     */
    public static EarnCreditsFragment newInstance(boolean adapter) {

        EarnCreditsFragment fragment = new EarnCreditsFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }

}
