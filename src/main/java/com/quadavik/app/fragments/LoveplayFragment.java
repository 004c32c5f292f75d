/*
 * A screen that shows other users as a stack of cards, loads them page by page from a match
 * endpoint, and shows a banner ad to users who are not premium. onCreateView wires the views and
 * calls initLoveplay(false), which fetches the first page, builds a LoveplayAdapter whose like and
 * dislike callbacks start an animated swipe, and attaches the card listener. The listener handles
 * each reported swipe: it sends a like or dislike for the card that left the top, asks for an
 * interstitial ad, and on every twentieth card or at the end of the list calls initLoveplay(true)
 * to append more. skip, take, userList and nextEmpty are shared by these paths, and canSwipe
 * blocks a second animated swipe until the first one ends.
 */
package com.quadavik.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.adapters.LoveplayAdapter;
import com.quadavik.app.classes.Avatar;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.SwipeDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveplayFragment extends Fragment {
    Activity activity;
    Context context;
    String token;
    View view;
    /**
     * Set on every onCreateView, so getInstance returns the most recently created fragment, or
     * null before any exists.
     */
    public static LoveplayFragment loveplayFragment;
    LoveplayAdapter adapter;

    /**
     * Holds every user fetched so far, in the order fetched, and is never trimmed on swipe, so the
     * card stack's top index can be mapped back to an entry.
     */
    public List<User> userList;
    /**
     * Offset sent as the skip parameter; it grows by take after each page is added, e.g. 0, then
     * 40 after the first page, then 60 and 80 once swipes set take to 20.
     */
    public int skip = 0;
    int take = 40;

    /**
     * Request timeout in milliseconds passed to Ajax; Retry sets it back to 5000.
     */
    int timeout = 5000;

    AdView adView;

    int adsTryCounter = 1;

    ProgressBar progressBar;

    /**
     * Set when a page returns fewer users than take; the next response then shows the
     * nothing-to-show panel.
     */
    boolean nextEmpty = false;

    /**
     * False while performManualSwipe's animation runs, so like or dislike taps made during it are
     * ignored.
     */
    boolean canSwipe = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = this.getActivity().getApplicationContext();
        token = Functions.getAuthCode(context);

        loveplayFragment = this;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_loveplay, container, false);


        Picasso.with(context).load(R.drawable.match_cards).into(((ImageView) view.findViewById(R.id.no_content_image)));

        progressBar = (ProgressBar)view.findViewById(R.id.progressBarLovePlay);

        cardStackView = (CardStackView) view.findViewById(R.id.activity_main_card_stack_view);

        // Dragging is kept off, so cards leave only through performManualSwipe; the animation end
        // and the swipe listener both turn it off again.
        cardStackView.setSwipeEnabled(false);

        userList = new ArrayList<>();

        // Must come after progressBar and cardStackView are assigned, since initLoveplay and its
        // callback use both.
        initLoveplay(false);

        initBannerAds(view);

        return view;
    }

    public void initBannerAds(View view) {
        // The counter is read before the ad request and stored plus one afterwards, so it counts
        // banner initialisations.
        int bannerAdsCounter = Functions.getCounterForBannerAds(context);

        initAdsense(view);

        Functions.setCounterForBannerAds(context, bannerAdsCounter + 1);
    }

    public void initAdsense(final View view) {
        // Premium users get no ad request, and adView then stays null.
        if (!Functions.getPremiumUser(context)) {

            adView = (AdView)view.findViewById(R.id.adViewAdsense);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // The ad view and its children are made non-focusable so the banner does not take
            // focus.
            for (int i = 0; i < adView.getChildCount(); i++)  adView.getChildAt(i).setFocusable(false);
            adView.setFocusable(false);
            adView.loadAd(adRequest);
        }
    }

    public void reloadAd() {
        adsTryCounter = 1;
        // view is only set in onCreateView, so a reload before that does nothing.
        if(this.view != null) {
            initBannerAds(this.view);
        }
    }

    public void initLoveplay(final boolean reload) {
        // Only the first load shows the spinner and clears nextEmpty; a paging reload runs without
        // visible progress.
        if (!reload) {
            progressBar.setVisibility(View.VISIBLE);
            nextEmpty = false;
        }

        String url = URLs.getAPIUrl_UserMatch() + "&token=" + token;

        Ajax
            .with(activity, timeout)
            .Url(url)
            .Parameter(new HashMap<String, String>() {{
                // skip and take form the page window, e.g. skip 40 and take 20 asks for users 41
                // to 60.
                put("skip", String.valueOf(skip));
                put("take", String.valueOf(take));
                put("lang", Locale.getDefault().getLanguage());
            }})
            .Call(new Ajax.Callback() {
                @Override
                public void Progress(String progress) { }

                @Override
                public void Retry() {
                    // A retry restores the default timeout and asks again as the failed call did:
                    // a first load builds the adapter, a paging reload appends to the shown stack.
                    timeout = 5000;
                    initLoveplay(reload);
                }

                @Override
                public void Done(String result, boolean connected) throws JSONException {
                    JSONObject jsonResult = new JSONObject(result);
                    List<User> newList = JSON.fromJson(User.class, (JSONArray)jsonResult.get("users"));

                    // Each page is appended to userList, on reloads as well as on the first load.
                    for (int i = 0; i < newList.size(); i++) {
                        userList.add(newList.get(i));
                    }

                    cardStackView.getTopIndex();
                    cardStackView.getChildCount();
                    cardStackView.getBottom();

                    // The panel shows when the previous page marked the end or a first load
                    // returned nobody; otherwise it is hidden.
                    if (nextEmpty || (!reload && userList.size() == 0)) {
                        ((LinearLayout) view.findViewById(R.id.nothingToShow)).setVisibility(View.VISIBLE);
                    } else {
                        ((LinearLayout) view.findViewById(R.id.nothingToShow)).setVisibility(View.GONE);
                    }

                    // A page shorter than take marks the next page as empty.
                    nextEmpty = newList.size() < take;

                    // The first load creates the adapter, and only this branch attaches the card
                    // listener.
                    if (!reload) {
                        adapter = new LoveplayAdapter(context, new LoveplayAdapter.Callback() {
                            @Override
                            public void Like(int index, final User user) {
                                // When Avatar.exists returns false, the adapter is set again and
                                // no swipe runs; the dialog callback's Click switches the main
                                // screen's tab and pager to position 3.
                                if(!Avatar.exists(activity, "loveplay",
                                    new Avatar.Callback() {
                                        @Override
                                        public void Click(Dialog dialog) {
                                            MainActivity.mainActivity.bottomBar.selectTabAtPosition(3, true);
                                            MainActivity.mainActivity.viewpager.setCurrentItem(3);
                                        }
                                    }
                                )) {
                                    cardStackView.setAdapter(adapter);
                                }
                                else {
                                    if (!canSwipe) {
                                        return;
                                    }

                                    // A like tilts the top card by 10 degrees and throws it 2000
                                    // pixels right; Dislike uses the same call with both values
                                    // negated.
                                    performManualSwipe(SwipeDirection.Right, cardStackView, cardStackView.getTopView(), 10f, 2000f);
                                }
                            }

                            @Override
                            public void Dislike(int index, final User user) {
                                if(!Avatar.exists(activity, "loveplay",
                                    new Avatar.Callback() {
                                        @Override
                                        public void Click(Dialog dialog) {
                                            MainActivity.mainActivity.bottomBar.selectTabAtPosition(3, true);
                                            MainActivity.mainActivity.viewpager.setCurrentItem(3);
                                        }
                                    }
                                )) {
                                    // Unlike Like, a false Avatar.exists here just returns without
                                    // setting the adapter again.
                                    return;
                                }
                                else {
                                    if (!canSwipe) {
                                        return;
                                    }

                                    performManualSwipe(SwipeDirection.Left, cardStackView, cardStackView.getTopView(), -10f, -2000f);
                                }
                            }
                        });

                        adapter.addAll(userList);
                        cardStackView.setCardEventListener(listener);
                        cardStackView.setAdapter(adapter);
                        cardStackView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // skip moves forward only after the adapter holds the first page.
                        skip += take;
                    } else {
                        // If even this page left the list empty, the offset goes back to zero and
                        // a paging request is sent again.
                        if (userList.size() == 0) {
                            skip = 0;
                            initLoveplay(true);
                        } else {
                            // The stack is told a page is being appended before the adapter grows
                            // with only the new users.
                            cardStackView.setPaginationReserved();
                            if(adapter != null && newList != null) {
                                adapter.addAll(newList);
                                adapter.notifyDataSetChanged();

                                // skip advances only when an adapter exists to receive the page.
                                skip += take;
                            }
                        }
                    }
                }
            });
    }

    /**
     * The rotation takes 200 ms from the start, while both translations wait 100 ms and then run
     * 500 ms, so the card also drops 500 pixels and the set ends at about 600 ms. canSwipe stays
     * false until onAnimationEnd, which also turns dragging off again. The set is passed to
     * cardStackView.swipe, which plays it for the given direction.
     */
    void performManualSwipe(SwipeDirection swipeDirection, final CardStackView cardStackView, View target, float rotation, float translation) {
        canSwipe = false;
        final ValueAnimator rotationAnimator = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat("rotation", rotation));
        rotationAnimator.setDuration(200L);
        final ValueAnimator translationX = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("translationX", 0f, translation)
        );
        final ValueAnimator translationY = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("translationY", 0f, 500f)
        );
        translationX.setStartDelay(100);
        translationY.setStartDelay(100);
        translationX.setDuration(500L);
        translationY.setDuration(500L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotationAnimator, translationX, translationY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                canSwipe = true;
                cardStackView.setSwipeEnabled(false);
            }
        });
        cardStackView.swipe(swipeDirection, animatorSet);
    }


    public static LoveplayFragment getInstance() {
        return loveplayFragment;
    }

    String LOG_TAG = "amazonAdView";

    /**
     * Maps codes 0 to 3 to short text; any other code gives an empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case 0:
                errorReason = "Internal error";
                break;
            case 1:
                errorReason = "Invalid request";
                break;
            case 2:
                errorReason = "Network Error";
                break;
            case 3:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    /**
     * Assigned in onCreateView and used later by the adapter callbacks and the listener, so those
     * must not run before it is set.
     */
    CardStackView cardStackView;

    CardStackView.CardEventListener listener = new CardStackView.CardEventListener() {
        @Override
        public void onCardDragging(float percentX, float percentY) {}

        @Override
        public void onCardSwiped(SwipeDirection direction) {
            // Uses the same avatar check as the adapter's Like callback, so a drag without an
            // avatar also resets the stack.
            if (!Avatar.exists(activity, "loveplay",
                new Avatar.Callback() {
                    @Override
                    public void Click(Dialog dialog) {
                        MainActivity.mainActivity.bottomBar.selectTabAtPosition(3, true);
                        MainActivity.mainActivity.viewpager.setCurrentItem(3);
                    }
                }
            )) {
                cardStackView.setAdapter(adapter);
            }
            else {
                // Dragging is switched off again after every swipe that passes the avatar check.
                cardStackView.setSwipeEnabled(false);

                if (direction == SwipeDirection.Left) {
                    // The swiped user is taken at top index minus one, e.g. swiping the first card
                    // gives top index 1 and idx 0; the bounds check skips the dislike when that is
                    // out of range.
                    int idx = cardStackView.getTopIndex() - 1;
                    if (userList != null && userList.size() > idx && idx >= 0) {
                        Functions.dislike(activity, context, userList.get(idx).userID, userList.get(idx).fullname, token);
                    }

                    // Every left or right swipe asks the ad helper for an interstitial, passing
                    // Functions.maxMatchesToShowAd.
                    MainActivity.getInstance().adHelper.showInterstitialAds(Functions.maxMatchesToShowAd);
                } else if (direction == SwipeDirection.Right) {
                    int idx = cardStackView.getTopIndex() - 1;

                    // When the list is shorter than top index minus one, idx falls back to 0, e.g.
                    // 5 users and top index 8 send the like for the first user.
                    if(userList.size() < cardStackView.getTopIndex() - 1) {
                        idx = 0;
                    }

                    if (userList != null && userList.size() > idx && idx >= 0) {
                        Functions.like(getActivity(), context, userList.get(idx).userID, userList.get(idx).fullname, token, userList.get(idx).gender);
                    }

                    MainActivity.getInstance().adHelper.showInterstitialAds(Functions.maxMatchesToShowAd);
                }

                // More users are fetched at top index 20, 40, 60 and so on, or when the last
                // loaded card is gone; e.g. after a first page of 40, both conditions hold at 40.
                // take is lowered to 20 for this and every later page.
                if (cardStackView.getTopIndex() % 20 == 0 || userList.size() == cardStackView.getTopIndex()) {
                    take = 20;
                    initLoveplay(true);
                }
            }
        }

        @Override
        public void onCardReversed() {
            Log.d("CardStackView", "onCardReversed");
        }

        @Override
        public void onCardMovedToOrigin() {
            Log.d("CardStackView", "onCardMovedToOrigin");
        }

        @Override
        public void onCardClicked(int position) {
            // A position outside userList opens nothing.
            if (userList != null && userList.size() > position && position >= 0) {
                User user = userList.get(position);

                // The user is stored in MainActivity's static field and also passed whole and
                // field by field in the intent.
                MainActivity.selectedUser = user;

                final Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);

                profileIntent.putExtra("user", user);

                profileIntent.putExtra("userID", user.userID);
                profileIntent.putExtra("fullname", user.fullname);
                profileIntent.putExtra("like", user.like);
                // Uses the first avatar's medium picture, or an empty string when the user has no
                // avatar.
                profileIntent.putExtra("pictureMedium", user.avatar.size() > 0 ? user.avatar.get(0).pictureMedium : "");

                startActivity(profileIntent);
                // Replaces the default activity transition with the reverse zoom animations.
                activity.overridePendingTransition(R.anim.zoom_exit_reverse, R.anim.zoom_enter_reverse);
            }
        }
    };
}
