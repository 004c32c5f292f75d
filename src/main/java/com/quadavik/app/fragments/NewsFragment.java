/*
 * Shows three tabs of user lists (visitors, likes and matches), each with a count, a title and an
 * unread badge, plus a banner ad for users who are not premium. onCreateView stores the context,
 * registers this instance in a static field, builds the pager and tabs through update() and loads
 * the ad. Tab listeners send a view-all request and, once it succeeds, zero the matching counter
 * in MainActivity.user. They then redraw the tab texts through updateTitles and push the summed
 * badge to MainActivity. setTabLayout reads counts and badges from MainActivity.user, so every
 * count shown comes from that shared object.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.adapters.UsersAdapter;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class NewsFragment extends Fragment {
    /**
     * Static handle that getInstance returns and the tab callbacks use; it is set in onCreateView
     * and cleared in onDestroy only while it still points to this instance.
     */
    public static NewsFragment newsFragment;
    Context context;
    Activity activity;
    AdView adView;
    ProgressBar progressBar;
    GridView gridView;
    int take = 10;
    int skip = 0;
    String token;
    boolean loading = true;
    View view;
    Toolbar toolbar;
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Built anew on each update(); setUserVisibleHint and setTabLayout read it, so both depend on
     * update() having run.
     */
    SimpleFragmentPagerAdapter adapter;
    List<User> userList;
    SwipeRefreshLayout swiperefresh;
    UsersAdapter usersAdapter;
    /**
     * Set back to 1 by reloadAd before the ad is loaded again.
     */
    int adsTryCounter = 1;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility is passed on to the page the adapter last marked as primary, so a child list
        // learns when the whole news screen is shown or hidden; before the adapter exists nothing
        // is passed on.
        super.setUserVisibleHint(isVisibleToUser);
        if (adapter != null && adapter.getCurrentFragment() != null) {
            adapter.getCurrentFragment().setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The application context outlives the activity and is the one handed to the Ajax calls
        // and to getTabView inflation.
        context = getActivity().getApplicationContext();
        activity = getActivity();
        // The Ajax calls below read the auth code again instead of using this field.
        token = Functions.getAuthCode(context);

        // Points to the fragment whose view was created last; onDestroy clears it.
        newsFragment = this;

        view = inflater.inflate(R.layout.fragment_news, container, false);

        // Set TabLayout
        update();

        initBannerAds(view);

        return view;
    }

    public void update() {
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // With three pages, a limit of 3 keeps every page fragment alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        // The child fragment manager ties the page fragments to this fragment's lifecycle, so they
        // are detached along with it.
        adapter = new SimpleFragmentPagerAdapter(context, getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout)view.findViewById(R.id.sliding_tabs);
        // Creates one tab per page from getPageTitle; setTabLayout at the end of update() then
        // swaps those plain titles for custom views, so it must run after this.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Entering the likes or matches tab marks it seen. Position 1 yields type 1 and
                // position 2 yields type 2, which zero the likes counter and the match counter in
                // Done.
                if(tab.getPosition() > 0) {
                    final int viewType = (tab.getPosition() == 0) ? 3 : (tab.getPosition() == 1) ? 1 : (tab.getPosition() == 2) ? 2 : 0;

                    Ajax
                        .with(context)
                        .Url(URLs.getAPIUrl_ViewAll() + "?token=" + Functions.getAuthCode(context))
                        .Parameter(new HashMap<String, String>() {{
                            put("type", String.valueOf(viewType));
                        }})
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Done(String html, boolean success) throws JSONException {
                                // The counter is zeroed only when the request got through.
                                if (MainActivity.user != null && success) {
                                    if (viewType == 2) {
                                        MainActivity.user.countNotificationsMatchOfProfile = 0;
                                    } else if (viewType == 1) {
                                        MainActivity.user.countNotificationsLikesOfProfile = 0;
                                    } else if (viewType == 3) {
                                        MainActivity.user.countNotificationsVisitorsOfProfile = 0;
                                    }
                                }
                                // Goes through the static instance rather than the enclosing
                                // fragment, so titles are redrawn on whichever fragment is
                                // registered now; after onDestroy it is null and the redraw is
                                // skipped.
                                NewsFragment instance = getInstance();
                                if(instance != null){
                                    instance.updateTitles(context);
                                }
                                if(MainActivity.user != null && MainActivity.mainActivity != null ){
                                    // The badge gets the sum of the three unread counters; for
                                    // example match 2, likes 0 and visitors 5 give 7.
                                    MainActivity.mainActivity.updateNewsBadge(
                                            MainActivity.user.countNotificationsMatchOfProfile +
                                            MainActivity.user.countNotificationsLikesOfProfile +
                                            MainActivity.user.countNotificationsVisitorsOfProfile
                                    );
                                }
                            }
                            @Override
                            public void Progress(String progress) {}
                            @Override
                            public void Retry() {}
                        });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The visitors tab is marked seen only when it is left, not when it is entered:
                // position 0 yields type 3, which zeroes the visitors counter.
                if( tab.getPosition() == 0) {
                    final int viewType = (tab.getPosition() == 0) ? 3 : (tab.getPosition() == 1) ? 1 : (tab.getPosition() == 2) ? 2 : 0;

                    Ajax
                        .with(context)
                        .Url(URLs.getAPIUrl_ViewAll() + "?token=" + Functions.getAuthCode(context))
                        .Parameter(new HashMap<String, String>() {{
                            put("type", String.valueOf(viewType));
                        }})
                        .Call(new Ajax.Callback() {
                            @Override
                            public void Done(String html, boolean success) throws JSONException {
                                if (MainActivity.user != null && success) {
                                    if (viewType == 2) {
                                        MainActivity.user.countNotificationsMatchOfProfile = 0;
                                    } else if (viewType == 1) {
                                        MainActivity.user.countNotificationsLikesOfProfile = 0;
                                    } else if (viewType == 3) {
                                        MainActivity.user.countNotificationsVisitorsOfProfile = 0;
                                    }
                                }
                                NewsFragment instance = getInstance();
                                if(instance != null){
                                    instance.updateTitles(context);
                                }
                                if( MainActivity.mainActivity != null && MainActivity.user != null ) {
                                    MainActivity.mainActivity.updateNewsBadge(
                                            MainActivity.user.countNotificationsMatchOfProfile +
                                            MainActivity.user.countNotificationsLikesOfProfile +
                                            MainActivity.user.countNotificationsVisitorsOfProfile
                                    );
                                }
                            }
                            @Override
                            public void Progress(String progress) {}
                            @Override
                            public void Retry() {}
                        });
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // False builds new custom tab views; later redraws pass true and only rewrite the texts in
        // place.
        setTabLayout(false, context);
    }

    /**
     * Reloads the ad only while a view exists, because initBannerAds looks the AdView up inside
     * it.
     */
    public void reloadAd(){
        adsTryCounter = 1;
        if(view != null){
            initBannerAds(view);
        }
    }

    /**
     * Index j selects the same column in all three lists: 0 visitors, 1 likes, 2 matches, which
     * matches the tab order. Without a user nothing changes. When count is true, tabs without a
     * custom view are left alone; when false, each tab gets a new view from getTabView.
     */
    public void setTabLayout(boolean count, Context ctx){
        if(MainActivity.user == null) {
            return;
        }
        List<Integer> counts = new ArrayList<>();
        counts.add(MainActivity.user.countVisitors);
        counts.add(MainActivity.user.countLikeYou);
        counts.add(MainActivity.user.countMatches);

        List<Integer> badges = new ArrayList<>();
        badges.add(MainActivity.user.countNotificationsVisitorsOfProfile);
        badges.add(MainActivity.user.countNotificationsLikesOfProfile);
        badges.add(MainActivity.user.countNotificationsMatchOfProfile);

        List<String> titles = new ArrayList<>();
        titles.add(ctx.getString(R.string.news_tab_visitors));
        titles.add(ctx.getString(R.string.news_tab_likes));
        titles.add(ctx.getString(R.string.news_tab_matches));


        // The tab count comes from the children of the tab strip, the first child of TabLayout, so
        // the loop covers the tabs that are on screen.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = tabStrip.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            TabLayout.Tab tab = tabLayout.getTabAt(j);
            if(count) {
                View customView = tab.getCustomView();
                if(customView != null) {
                    ((CustomTextView) customView.findViewById(R.id.count)).setText(String.valueOf(counts.get(j)));
                    ((CustomTextView) customView.findViewById(R.id.text)).setText(String.valueOf(titles.get(j)));
                    ((CustomTextView) customView.findViewById(R.id.badge)).setText(String.valueOf(badges.get(j)));
                    // A zero badge is removed from layout with GONE rather than showing "0".
                    if(badges.get(j) == 0){
                        customView.findViewById(R.id.badge).setVisibility(View.GONE);
                    } else {
                        customView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                tab.setCustomView(adapter.getTabView(counts.get(j), titles.get(j), badges.get(j)));
            }
        }
    }

    public void initBannerAds(View view){
        // Each call stores the counter plus one, so a stored 4 becomes 5; the ad loads whatever
        // the counter holds.
        int counterForBannerAds = Functions.getCounterForBannerAds(context);

        {
            initAdsense(view);
        }

        // Update banner ads counter
        Functions.setCounterForBannerAds(context, counterForBannerAds + 1);
    }

    public void initAdsense(View view){
        // Premium users get no AdView lookup and no request at all.
        if (!Functions.getPremiumUser(context)) {
            adView = (AdView) view.findViewById(R.id.adViewAdsense);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad view and its children are made non-focusable so they do not take focus away
            // from the rest of the screen.
            for (int i =0; i < adView.getChildCount(); i++) {
                adView.getChildAt(i).setFocusable(false);
            }
            adView.setFocusable(false);
            adView.loadAd(adRequest);
        }
    }

    public void refresh() {
        // Detaching and attaching this fragment destroys and recreates its view, so onCreateView
        // and update() run again and build a fresh adapter and tab views.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void updateTitles(Context ctx){
        setTabLayout(true, ctx);
    }

    public void setCurrentItem(int tab){
        // Needs viewPager, so it works only after update() has run.
        viewPager.setCurrentItem(tab);
    }

    public static NewsFragment getInstance(){
        return newsFragment;
    }

    /**
     * Supplies the three list pages, the starting tab titles and the custom tab views, and records
     * which page is primary for setUserVisibleHint.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Fragment mCurrentFragment;
        private Context mContext;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Page position maps to UsersFragment.newInstance with 3, 2 and 1; this mapping is
            // separate from the type numbers sent to the view-all request.
            if (position == 0) {
                return UsersFragment.newInstance(3);
            } else if (position == 1) {
                return UsersFragment.newInstance(2);
            } else if (position == 2) {
                return UsersFragment.newInstance(1);
            } else {
                // getCount of 3 keeps the pager from asking for any other position.
                return new UsersFragment();
            }
        }

        public View getTabView(Integer number, String title, Integer badge) {
            // Inflates with the enclosing fragment's context field and no parent;
            // TabLayout.setCustomView attaches the view later.
            View custom_view = LayoutInflater.from(context).inflate(R.layout.viewpager_tab, null);
            CustomTextView textCount = ((CustomTextView) custom_view.findViewById(R.id.count));
            textCount.setText(String.valueOf(number));
            CustomTextView textView = ((CustomTextView) custom_view.findViewById(R.id.text));
            textView.setText(title);
            CustomTextView textBadge = ((CustomTextView) custom_view.findViewById(R.id.badge));
            textBadge.setText(String.valueOf(badge));
            // Same rule as setTabLayout: a zero badge is hidden and any other value is shown.
            if(badge == 0){
                textBadge.setVisibility(View.GONE);
            } else {
                textBadge.setVisibility(View.VISIBLE);
            }
            return custom_view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            if(MainActivity.user != null) {
                switch (position) {
                    case 0:
                        return MainActivity.user.countVisitors + "\n" + getString(R.string.news_tab_visitors);
                    case 1:
                        return MainActivity.user.countLikeYou + "\n" + getString(R.string.news_tab_likes);
                    case 2:
                        return MainActivity.user.countMatches + "\n" + getString(R.string.news_tab_matches);
                    default:
                        return null;
                }
            } else {
                return null;
            }
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only the reference is stored; setUserVisibleHint later forwards visibility to this
            // page.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Must equal the three entries per list in setTabLayout, which are read by tab index.
            return 3;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer instance may already have registered itself in onCreateView; only clearing a
        // reference to this instance keeps that registration.
        if (newsFragment == this) {
            newsFragment = null;
        }
    }
}
