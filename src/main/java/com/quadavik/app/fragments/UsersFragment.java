/*
 * Shows a two-column grid of user profiles fetched page by page from one of four server lists
 * (search, matches, likes or visitors), chosen by the int "type" passed to newInstance.
 * onCreateView reads that type, records the instance in a matching static slot, and wires the
 * grid, pull-to-refresh and endless scrolling. Every load goes through initUsersearch, which posts
 * the search filter held in MainActivity.user together with skip and take. The first page installs
 * a new UsersAdapter2, and later pages are appended to it. The fields skip, userLoaded and idle
 * are shared between the scroll, refresh and network callbacks, and tapping a locked user first
 * spends credits before the profile can open.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.adapters.UsersAdapter;
import com.quadavik.app.adapters.UsersAdapter2;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.EndlessRecyclerOnScrollListener;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends Fragment {
    /**
     * One static slot per type, filled in onCreateView by the instance whose view was created last
     * for that type and read through the getters near the end of the class.
     */
    public static UsersFragment usersSearchFragment = null;
    public static UsersFragment usersVisitorsFragment = null;
    public static UsersFragment usersLikesFragment = null;
    public static UsersFragment usersMatchesFragment = null;

    /**
     * Each flag is set to true in the search callback after a successful response for the matching
     * type and is never reset here.
     */
    public static boolean usersSearchLoaded = false;
    public static boolean usersVisitorsLoaded = false;
    public static boolean usersLikesLoaded = false;
    public static boolean usersMatchesLoaded = false;

    /**
     * The type is stored under "type" in the arguments so it survives re-creation; onCreateView
     * reads it back, and a fragment without it falls back to type 0, the user search.
     */
    public static UsersFragment newInstance(int type) {
        UsersFragment fragment = new UsersFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * configuration goes through newInstance instead.
     */
    public UsersFragment() {

    }

    AdView adView;
    View view = null;
    GridLayoutManager usersLayoutManager;
    UsersAdapter usersAdapter;
    UsersAdapter2 usersAdapter2;
    Activity activity;
    Context context;

    /**
     * Reset in onCreate, in onCreateView and on every forced reload; the adapter is built from
     * each response's own list, while loadNativeExpressAd reads ad views from this field.
     */
    public List<Object> userList;
    RecyclerView userList2;
    GridView gridView;

    SwipeRefreshLayout swiperefresh;

    ProgressBar progressBar;

    String token;

    Toolbar toolbar;

    /**
     * take is the page size and skip the offset of the next page; each load-more adds take, so
     * after two load-mores skip is 60 and the server is asked for items 61 to 90.
     */
    int take = 30;
    public int skip = 0;

    /**
     * Cleared when a search request starts and set again when its callback finishes, whether it
     * succeeded or failed.
     */
    boolean idle = true;
    LinearLayout nothingToShow;
    TextView no_content, no_content_text;
    ImageView no_content_image;

    boolean fragmentLoaded = false;

    /**
     * Set after the first successful response, even an empty one; from then on, calls with
     * resetPaging are ignored unless overrideReload is also true.
     */
    public boolean userLoaded = false;
    public int type = 0;

    /**
     * The first request uses a 500 ms timeout; the Retry callback raises it to 5000 before asking
     * again.
     */
    int timeout = 500;

    /**
     * In a pager the page can become visible after its view exists, so the first load also starts
     * here; onCreateView covers the case where the page is already visible when its view is built.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !userLoaded && view != null)
            initUsersearch(false, true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentLoaded = true;

        this.userList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the context stored by onAttach with the application context, which every later
        // Picasso call, string lookup and premium check uses.
        context = getActivity().getApplicationContext();
        activity = getActivity();
        // The token is read once per view and appended to every search URL; the refresh handler
        // reads it again for its own request.
        token = Functions.getAuthCode(context);

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("type")) {
            type = bundle.getInt("type", 0);
        }

        // A type outside 0 to 3 leaves all four static slots unchanged.
        if (type == 0) {
            usersSearchFragment = this;
        } else if (type == 1) {
            usersMatchesFragment = this;
        } else if (type == 2) {
            usersLikesFragment = this;
        } else if (type == 3) {
            usersVisitorsFragment = this;
        }

        userList = new ArrayList<>();

        view = inflater.inflate(R.layout.fragment_users, container, false);

        // Default empty-state image; the search callback swaps it for a type-specific icon when a
        // first page comes back empty.
        Picasso.with(context).load(R.drawable.no_messages).into((ImageView) view.findViewById(R.id.no_content_image));

        nothingToShow = (LinearLayout) view.findViewById(R.id.nothingToShow);
        no_content = (TextView) view.findViewById(R.id.no_content);
        no_content_text = (TextView) view.findViewById(R.id.no_content_text);
        no_content_image = (ImageView) view.findViewById(R.id.no_content_image);

        userList2 = (RecyclerView) view.findViewById(R.id.userList2);
        userList2.setHasFixedSize(true);

        // Space 5 gives each grid tile 5 px on its outer side, 2 px on its inner side (5 / 2 in
        // integer division) and 5 px below.
        userList2.addItemDecoration(new SpacesItemDecoration(5));

        usersLayoutManager = new GridLayoutManager(context, 2);
        // For non-premium users every eleventh position (10, 21, 32 and so on) spans both columns,
        // since (10 + 1) % 11 == 0; premium users get single-span tiles only. initUsersearch
        // applies the same lookup again on each call.
        if (!Functions.getPremiumUser(context)) {
            usersLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if ((position + 1) % 11 != 0)
                        return 1;
                    return 2;
                }
            });
        } else {
            usersLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
        }

        userList2.setLayoutManager(usersLayoutManager);

        gridView = (GridView) view.findViewById(R.id.userList);

        swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // A pull to refresh reloads the first page, tells the server this list has been viewed,
        // and replaces every scroll listener with one new load-more listener.
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                skip = 0;

                // overrideReload true gets past the userLoaded guard, and reload false makes the
                // callback install a fresh adapter instead of appending.
                initUsersearch(false, true, true);

                // Maps the fragment type to the ViewAll type: 3 stays 3, 1 becomes 2, 2 becomes 1,
                // and 0 stays 0. In Done, viewType 2 clears the match count, 1 clears likes and 3 clears
                // visitors.
                final int viewType = type == 3 ? 3 : (type == 1 ? 2 : (type == 2 ? 1 : 0));

                // This call puts the token after "?", while the search URLs add theirs after "&".
                Ajax.with(context)
                        .Url(URLs.getAPIUrl_ViewAll() + "?token=" + Functions.getAuthCode(context))
                        .Parameter(new HashMap<String, String>() {{
                            put("type", String.valueOf(viewType));
                        }})
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Done(String responseBody, boolean success) throws JSONException {
                                // The counters are cleared only when the request got through. The
                                // badge then shows the sum of the three remaining counts.
                                if (MainActivity.user != null && success) {
                                    if (viewType == 2) {
                                        MainActivity.user.countNotificationsMatchOfProfile = 0;
                                    } else if (viewType == 1) {
                                        MainActivity.user.countNotificationsLikesOfProfile = 0;
                                    } else if (viewType == 3) {
                                        MainActivity.user.countNotificationsVisitorsOfProfile = 0;
                                    }
                                }

                                // The news titles are refreshed even when the request failed.
                                NewsFragment newsFragment = NewsFragment.getInstance();

                                if (newsFragment != null) {
                                    newsFragment.updateTitles(context);
                                }

                                // The badge is the sum of the three counters; for example, with 2
                                // matches, 4 likes and 3 visitors, a successful refresh of the
                                // likes list gives a badge of 2 + 0 + 3 = 5.
                                if (MainActivity.mainActivity != null && MainActivity.user != null) {
                                    MainActivity.mainActivity.updateNewsBadge(MainActivity.user.countNotificationsMatchOfProfile + MainActivity.user.countNotificationsLikesOfProfile + MainActivity.user.countNotificationsVisitorsOfProfile);
                                }
                            }

                            @Override
                            public void Progress(String progress) {

                            }

                            @Override
                            public void Retry() {

                            }
                        });

                // Clearing first keeps only one load-more listener attached, so a single scroll to
                // the end advances skip only once.
                userList2.clearOnScrollListeners();
                userList2.addOnScrollListener(new EndlessRecyclerOnScrollListener(usersLayoutManager) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        skip = skip + take;
                        // reload true sends the result to the append branch, and resetPaging false
                        // keeps skip at the value just raised and bypasses the userLoaded guard.
                        initUsersearch(true, false, false);
                    }
                });

                if (MainActivity.mainActivity != null) {
                    MainActivity.mainActivity.initNewsBadge();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The swipe layout's own spinner is used as the loading indicator instead of this bar.
        progressBar.setVisibility(View.GONE);

        // Each time the scroll listener reports the end of the list, the offset moves forward by
        // one page and the next page is appended.
        userList2.addOnScrollListener(new EndlessRecyclerOnScrollListener(usersLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                skip = skip + take;
                initUsersearch(true, false, false);
            }
        });

        // Starts the first load at once when the page is already visible; otherwise
        // setUserVisibleHint starts it later.
        if (getUserVisibleHint() && !userLoaded) {
            initUsersearch(false, true, false);
        }

        return view;
    }

    /**
     * Resets the try counter that initFacebook checks and, for the search list only, makes the ad
     * container visible again.
     */
    public void reloadAd() {
        adsTryCounter = 1;

        if (view != null) {
            if (type == 0) {
                view.findViewById(R.id.ad).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * initFacebook hides the ad container once this reaches 3; reloadAd sets it back to 1.
     */
    int adsTryCounter = 1;

    /**
     * Increments the banner-ad counter stored through Functions by one on each call.
     */
    public void initBannerAds(View view) {
        Functions.setCounterForBannerAds(context, Functions.getCounterForBannerAds(context)+1);
    }

    public void initAdsense(final View view) {
    }

    /**
     * Once adsTryCounter has reached 3, the ad container inside the given view is hidden.
     */
    public void initFacebook(View view) {
        if (adsTryCounter >= 3) {
            view.findViewById(R.id.ad).setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Three call patterns: (false, true, false) loads the first page only if nothing is loaded
     * yet; (false, true, true) is the forced reload from refresh and Retry; (true, false, false)
     * appends the next page for endless scrolling.
     */
    public void initUsersearch(final boolean reload, final boolean resetPaging, final boolean overrideReload) {
        if (resetPaging && userLoaded && !overrideReload)
            return;

        // The span lookup is set again on each call so the layout follows the premium flag as it
        // stands at this request.
        if (usersLayoutManager != null) {
            if (!Functions.getPremiumUser(context)) {
                usersLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if ((position + 1) % 11 != 0)
                            return 1;
                        return 2;
                    }
                });
            } else {
                usersLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return 1;
                    }
                });
            }
        }

        idle = false;

        if (resetPaging) {
            // Load-more calls keep the offset they have already advanced.
            skip = 0;
        }

        // Type 0, and any type outside 1 to 3, uses the search endpoint.
        String Url = URLs.getAPIUrl_UserSearch();

        if (type == 1) {
            Url = URLs.getAPIUrl_UserMatches();
        } else if (type == 2) {
            Url = URLs.getAPIUrl_UserLikes();
        } else if (type == 3) {
            Url = URLs.getAPIUrl_UserVisitors();
        }

        // The matches, likes and visitors lists size their refresh layout to wrap_content with
        // zero margins, and the change runs on the UI thread.
        if (type > 0) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    swiperefresh.setLayoutParams(params);
                }
            });
        }

        // Nothing is requested unless MainActivity.user, its userInterests and its search filter
        // are present. In that case no spinner is shown and idle stays false.
        if (MainActivity.user != null && MainActivity.user.userInterests != null && MainActivity.user.userSearch != null) {
            if (swiperefresh != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        swiperefresh.setRefreshing(true);
                    }
                });
            }

            Functions.createLog();

            // The token and language are appended with "&", so the endpoint URL already carries a
            // query string; the language comes from the device locale, for example "de".
            Ajax ajax = Ajax.with(activity, timeout).Url(Url + "&token=" + token + "&lang=" + Locale.getDefault().getLanguage());
            // The decimal point in the coordinates is turned into a comma, so a latitude of 52.52
            // is sent as "52,52".
            ajax.Parameter(new HashMap<String, String>() {{
                put("skip", String.valueOf(skip));
                put("take", String.valueOf(take));
                put("Lat", String.valueOf(MainActivity.user.userSearch.Lat).replace(".", ","));
                put("Lng", String.valueOf(MainActivity.user.userSearch.Lng).replace(".", ","));
                put("AgeFrom", String.valueOf(MainActivity.user.userSearch.AgeFrom));
                put("AgeTo", String.valueOf(MainActivity.user.userSearch.AgeTo));
                put("RadiusFrom", String.valueOf(MainActivity.user.userSearch.RadiusFrom));
                put("RadiusTo", String.valueOf(MainActivity.user.userSearch.RadiusTo));
                put("GenderFemale", String.valueOf(MainActivity.user.userSearch.GenderFemale));
                put("GenderMale", String.valueOf(MainActivity.user.userSearch.GenderMale));
                put("City", String.valueOf(MainActivity.user.userSearch.City));
                put("AddressName", String.valueOf(MainActivity.user.userSearch.AddressName));
                put("SexualOrientation", String.valueOf(MainActivity.user.userSearch.SexualOrientation));
            }}).Call(new Ajax.Callback() {
                @Override
                public void Done(String responseBody, boolean success) throws JSONException {
                    // On failure userLoaded stays false, so the next time the page becomes visible
                    // setUserVisibleHint tries the first load again.
                    if (!success) {
                        if (swiperefresh != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    swiperefresh.setRefreshing(false);
                                }
                            });
                        }

                        idle = true;
                        return;
                    }

                    // The body must be a JSON object with a "users" array; otherwise the
                    // JSONException goes out of Done.
                    JSONObject responseObject = new JSONObject(responseBody);

                    // This local list shadows the field of the same name, which is why the field
                    // is reached through UsersFragment.this below.
                    List<User> userList = JSON.fromJson(User.class, (JSONArray) responseObject.get("users"));

                    userLoaded = true;

                    // On a forced reload an empty result hides the list, and the field list starts
                    // over.
                    if (overrideReload) {
                        if (userList.size() == 0) {
                            userList2.setVisibility(View.GONE);
                        }

                        UsersFragment.this.userList = new ArrayList<>();
                    }

                    // First-page path: a new adapter with this page replaces any earlier one, so a
                    // refresh drops previously appended pages. Native ads are passed only to
                    // non-premium users and only when MainActivity has an instance; otherwise the
                    // adapter gets null.
                    if (!reload && userList.size() > 0) {
                        userList2.setVisibility(View.VISIBLE);

                        boolean loadAds = !Functions.getPremiumUser(context);

                        NativeAdsManager ads = null;

                        if (loadAds && MainActivity.getInstance() != null) {
                            ads = MainActivity.getInstance().nativeAdsManager;
                        }

                        usersAdapter2 = new UsersAdapter2(context, userList, ads, new UsersAdapter2.ItemClickListener() {
                            @Override
                            public void onItemClick(final View view, int position, final ImageView imageView, final User user, final LinearLayout layout) {
                                // A locked user who has at least one avatar is first unlocked
                                // through the credits endpoint; unlocked users, and locked users
                                // with no avatar, open the profile directly.
                                if (!user.unlocked && user.avatar.size() > 0){
                                    Ajax.with(activity)
                                            .Url(URLs.getAPIUrl_CreditsSet()+"&type=profile&userID="+user.userID+"&token="+token)
                                            .Call(new Ajax.Callback() {
                                                @Override
                                                public void Done(String responseBody, boolean success) throws JSONException {
                                                    // The credits reply needs an "error" boolean and a
                                                    // "credits" int; getInt throws if "credits" is
                                                    // missing, even when error is true.
                                                    JSONObject creditsResponse = new JSONObject(responseBody);
                                                    boolean creError = creditsResponse.getBoolean("error");
                                                    final int credits = creditsResponse.getInt("credits");

                                                    // After a successful unlock the new balance is
                                                    // stored and the full-size picture is loaded; the
                                                    // tapped view gets a click listener that opens the
                                                    // profile only once the picture has arrived, so the
                                                    // tap that unlocks does not open the profile.
                                                    if (!creError) {
                                                        MainActivity.user.credits = credits;
                                                        user.unlocked = true;

                                                        MainActivity.updateCreditsText(20);

                                                        layout.setVisibility(View.VISIBLE);

                                                        Picasso.with(context).load(user.avatar.get(0).pictureExtraLarge).into(imageView, new Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                view.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        MainActivity.selectedUser = user;

                                                                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                                                        intent.putExtra("user", user);
                                                                        intent.putExtra("userID", user.userID);
                                                                        intent.putExtra("fullname", user.fullname);
                                                                        intent.putExtra("like", user.like);
                                                                        intent.putExtra("pictureMedium", user.avatar.size() > 0 ? user.avatar.get(0).pictureMedium : "");
                                                                        startActivity(intent);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onError() {

                                                            }
                                                        });
                                                    } else {
                                                        // When the server reports an error, the buy-credits
                                                        // dialog opens with the first avatar's small picture
                                                        // hash.
                                                        Functions.showBuyCreditsDialog(activity, context, "profile", user.avatar.get(0).pictureHashSmall);
                                                    }
                                                }

                                                @Override
                                                public void Progress(String progress) {

                                                }

                                                @Override
                                                public void Retry() {

                                                }
                                            });
                                } else {
                                    // The user is both stored in the static
                                    // MainActivity.selectedUser and put into the intent;
                                    // pictureMedium falls back to an empty string when the user
                                    // has no avatar.
                                    MainActivity.selectedUser = user;

                                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                    intent.putExtra("user", user);
                                    intent.putExtra("userID", user.userID);
                                    intent.putExtra("fullname", user.fullname);
                                    intent.putExtra("like", user.like);
                                    intent.putExtra("pictureMedium", user.avatar.size() > 0 ? user.avatar.get(0).pictureMedium : "");
                                    startActivity(intent);
                                    activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                                }
                            }
                        }
                        );

                        userList2.setAdapter(usersAdapter2);

                        Functions.getPremiumUser(context);
                    } else if (userList.size() > 0){
                        usersAdapter2.addAll(userList);
                        usersAdapter2.notifyDataSetChanged();
                    }

                    if (swiperefresh != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                swiperefresh.setRefreshing(false);
                            }
                        });
                    }

                    // Only a first page can show the empty state; an empty load-more page goes to
                    // the else branch and leaves the grid visible. Search and visitors share the
                    // same icon but have their own texts.
                    if (userList.size() == 0 && !reload) {
                        gridView.setVisibility(View.GONE);
                        if (type == 0) {
                            Picasso.with(context).load(R.drawable.visitors_icon).into(no_content_image);
                            no_content.setText(context.getString(R.string.no_content_user_search));
                            no_content_text.setText(context.getString(R.string.no_content_user_search_text));
                        } else if (type == 1) {
                            Picasso.with(context).load(R.drawable.matches_icon).into(no_content_image);
                            no_content.setText(context.getString(R.string.no_content_user_matches));
                            no_content_text.setText(context.getString(R.string.no_content_user_matches_text));
                        } else if (type == 2) {
                            Picasso.with(context).load(R.drawable.likes_icon).into(no_content_image);
                            no_content.setText(context.getString(R.string.no_content_user_likes));
                            no_content_text.setText(context.getString(R.string.no_content_user_likes_text));
                        } else if (type == 3) {
                            Picasso.with(context).load(R.drawable.visitors_icon).into(no_content_image);
                            no_content.setText(context.getString(R.string.no_content_user_visitors));
                            no_content_text.setText(context.getString(R.string.no_content_user_visitors_text));
                        }

                        nothingToShow.setVisibility(View.VISIBLE);
                    } else {
                        gridView.setVisibility(View.VISIBLE);
                        nothingToShow.setVisibility(View.GONE);
                    }

                    // Marks the request finished and records that this type has loaded at least
                    // once.
                    idle = true;

                    if (type == 0) {
                        usersSearchLoaded = true;
                    } else if (type == 1) {
                        usersMatchesLoaded = true;
                    } else if (type == 2) {
                        usersLikesLoaded = true;
                    } else if (type == 3) {
                        usersVisitorsLoaded = true;
                    }
                }

                // When Ajax calls Retry, the load starts again from the first page with the longer
                // timeout, and overrideReload gets past the userLoaded guard.
                @Override
                public void Retry() {
                    timeout = 5000;
                    initUsersearch(false, true, true);
                }

                @Override
                public void Progress(String progress) {

                }
            });
        }
    }

    /**
     * Loads native ad views one after another: the view at index is loaded, and when it loads or
     * fails the method moves on to index + Functions.countAdsInListAdmob. The chain stops past the
     * end of the list or at the first position that does not hold an ad view.
     */
    private void loadNativeExpressAd(final int index, final List<Object> items) {

        if (index >= items.size()) {
            return;
        }

        Object item = items.get(index);

        if (!(item instanceof NativeExpressAdView)) {
            return;
        }

        NativeExpressAdView adView =
                (NativeExpressAdView) userList.get(index);

        // Set an AdListener on the NativeExpressAdView to wait for the previous Native Express ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The previous Native Express ad loaded successfully, call this method again to
                // load the next ad in the items list.
                loadNativeExpressAd(index + Functions.countAdsInListAdmob, items);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The previous NativeExpress ad failed to load, call this method again to load
                // the next ad in the items list.
                super.onAdFailedToLoad(errorCode);
                Log.e("HomeFragment",
                        "The Previous native ad failed to load, attempting to"
                                + " load next ad in item list");
                loadNativeExpressAd(index
                        + Functions.countAdsInListAdmob, items);
            }
        });

        // Load the Native Express ad.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Adds a load-more listener without removing the existing ones, unlike the refresh handler,
     * and does nothing before the view and layout manager exist.
     */
    public void refreshScrollListener() {
        if (userList2 != null) {
            if (usersLayoutManager != null) {
                userList2.addOnScrollListener(new EndlessRecyclerOnScrollListener(usersLayoutManager) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        skip = skip + take;
                        initUsersearch(true, false, false);
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept only until onCreateView replaces it with the application context.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each getter returns null until a view of that type has been created.
     */
    public static UsersFragment getSearchInstance() {
        return usersSearchFragment;
    }

    public static UsersFragment getUsersVisitorsFragment() {
        return usersVisitorsFragment;
    }

    public static UsersFragment getUsersLikesFragment() {
        return usersLikesFragment;
    }

    public static UsersFragment getUsersMatchesFragment() {
        return usersMatchesFragment;
    }

    /**
     * Spacing that follows the grid layout. Positions 10, 21, 32 and so on get no side space,
     * matching the full-width span. Other tiles get the full space on one side and half on the
     * other: with space 5, position 0 gets left 5 and right 2, and position 1 gets left 2 and
     * right 5. Every tile gets the full space at the bottom and none at the top.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if ((parent.getChildLayoutPosition(view)+1) % 11 == 0) {
                outRect.left = 0;
                outRect.right = 0;
            } else {
                // Left or right is chosen from the parity of the layout position, not from the
                // column in which the tile is drawn.
                if (parent.getChildLayoutPosition(view) % 2 == 0) {
                    outRect.left = space;
                    outRect.right = space / 2;
                } else {
                    outRect.left = space / 2;
                    outRect.right = space;
                }
            }

            outRect.bottom = space;

            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = 0;
            }
        }
    }

    NativeAdsManager mAds;

    /**
     * Stores the given native ads manager in mAds.
     */
    public void setAds(NativeAdsManager mAds) {
        this.mAds = mAds;
    }

    private static final String APP_KEY = "YOUR_APP_KEY";
}
