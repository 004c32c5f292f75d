package com.quadavik.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAdsManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quadavik.app.FCM.FirebaseInstanceIDService;
import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.fragments.AccountFragment;
import com.quadavik.app.fragments.LoveplayFragment;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.fragments.NewsFragment;
import com.quadavik.app.fragments.SearchFilterFragment;
import com.quadavik.app.fragments.UsersFragment;
import com.quadavik.app.util.AdHelper;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.AppRater;
import com.quadavik.app.util.Application;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Without a stored token it opens IntroActivity. With one it loads the own profile into
 * user, and either sends an incomplete profile to StepsActivity or shows the main pages: 0 search,
 * 1 Loveplay, 2 news, 3 own profile, 4 messages.
 */
public class MainActivity extends AppCompatActivity {

	public static User user;
	public static MainActivity mainActivity;
	public static User selectedUser;
	public static AlertDialog.Builder noConnectionBuilder;

	public AdHelper adHelper;
	public BottomBar bottomBar;
	public ViewPager viewpager;
	public NativeAdsManager nativeAdsManager;

	Activity activity;
	Context context;
	String token;
	TextView textCredits, buttonFilter;

	// News sub-tab named by a notification (0 visitors, 1 likes, 2 matches), or -1.
	int newsTab = -1;

	public static MainActivity getInstance() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		context = getApplicationContext();
		token = Functions.getAuthCode(context);

		if (token.equals("")) {
			startActivity(new Intent(this, IntroActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		mainActivity = this;
		adHelper = new AdHelper(this);

		// After a login the token is new to the running app: the updates socket connects now.
		try {
			((Application) getApplication()).connectSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_main);

		textCredits = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textCredits);
		textCredits.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
			}
		});

		// The filter lies over the search page; closing it (button or back) saves it in
		// SearchFilterFragment.onDetach and reloads the search list.
		buttonFilter = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.buttonFilter);
		buttonFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					getSupportFragmentManager().beginTransaction()
							.add(R.id.framelayout_searchfilter, SearchFilterFragment.newInstance(false))
							.addToBackStack(null)
							.commit();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && UsersFragment.getSearchInstance() != null) {
					UsersFragment.getSearchInstance().initUsersearch(false, true, true);
				}
			}
		});

		// A news page created after a notification asked for a sub-tab opens on that sub-tab.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				if (f instanceof NewsFragment && newsTab >= 0) {
					((NewsFragment) f).setCurrentItem(newsTab);
					newsTab = -1;
				}
			}
		}, false);

		viewpager = (ViewPager) findViewById(R.id.viewpager_main);

		bottomBar = (BottomBar) findViewById(R.id.bottomBar);
		bottomBar.setItems(R.xml.bottombar_tabs);

		loadProfile();
	}

	void loadProfile() {
		Ajax.with(activity)
				.Url(URLs.getAPIUrl_UserProfile() + "&token=" + token + "&lang=" + Locale.getDefault().getLanguage())
				.Call(new Ajax.Callback() {
					public void Done(String result, boolean ServerConnection) throws JSONException {
						if (ServerConnection) {
							user = JSON.fromJson(User.class, new JSONObject(result));

							Functions.setUserID(context, user.userID);

							String fcmToken = FirebaseInstanceId.getInstance().getToken();
							if (fcmToken != null) {
								FirebaseInstanceIDService.sendToServer(context, fcmToken);
							}

							// What the getting-started wizard collects is missing: run it first.
							if (user.gender <= 0 || user.birthday_converted.contains("1900") || user.location == null) {
								Intent intent = new Intent(MainActivity.this, StepsActivity.class);
								intent.putExtra("user", user);
								startActivity(intent);
								finish();
							} else {
								initPages();
							}
						}
					}

					public void Progress(String msg) {
					}

					public void Retry() {
						loadProfile();
					}
				});
	}

	void initPages() {
		if (!Functions.getPremiumUser(context)) {
			nativeAdsManager = new NativeAdsManager(activity, "YOUR_FACEBOOK_PLACEMENT_ID", 5);
			nativeAdsManager.loadAds();
		}
		adHelper.preloadInterstitial();

		viewpager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

		bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelected(int tabId) {
				int position = bottomBar.findPositionForTabWithId(tabId);
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStack();
				}
				buttonFilter.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				viewpager.setCurrentItem(position);
			}
		});

		updateCreditsText(0);
		initNewsBadge();
		initMessagesBadge();

		goTo(getIntent());

		AppRater.app_launched(activity, context);

		((Application) getApplication()).initConsentInfo(this);
	}

	/**
	 * Opens what a notification names: goTo "news" with goTo2 likes/matches/visitors, "messages"
	 * (and the chat when otherID holds a conversation), "offerwall" (the shop).
	 */
	void goTo(Intent intent) {
		String goTo = intent.getStringExtra("goTo");
		if (goTo == null) return;

		if (goTo.equals("news")) {
			String goTo2 = intent.getStringExtra("goTo2");
			int tab = "likes".equals(goTo2) ? 1 : "matches".equals(goTo2) ? 2 : 0;
			showPage(2);
			NewsFragment newsFragment = NewsFragment.getInstance();
			if (newsFragment != null && newsFragment.getView() != null) {
				newsFragment.setCurrentItem(tab);
			} else {
				newsTab = tab;
			}
		} else if (goTo.equals("messages")) {
			showPage(4);
			int conversationID = intent.getIntExtra("otherID", 0);
			if (conversationID > 0) {
				Intent message = new Intent(this, MessageActivity.class);
				message.putExtra("userID", intent.getIntExtra("userID", 0));
				message.putExtra("conversationID", conversationID);
				message.putExtra("fullname", intent.getStringExtra("fullname"));
				message.putExtra("profilePicture", intent.getStringExtra("icon"));
				startActivity(message);
			}
		} else if (goTo.equals("offerwall")) {
			startActivity(new Intent(this, UpgradeActivity.class));
		}
	}

	void showPage(int position) {
		bottomBar.selectTabAtPosition(position, false);
		viewpager.setCurrentItem(position);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Before the profile has loaded, initPages reads the intent itself.
		if (viewpager != null && viewpager.getAdapter() != null) {
			goTo(intent);
		}
	}

	/**
	 * Shows user.credits; callable from any thread. The argument is not needed for that.
	 */
	public static void updateCreditsText(int change) {
		final MainActivity instance = mainActivity;
		if (instance != null && user != null) {
			final String text = user.credits + " " + instance.getString(R.string.credits);
			instance.runOnUiThread(new Runnable() {
				public void run() {
					instance.textCredits.setText(text);
				}
			});
		}
	}

	public static void updateCreditsTextActionBar() {
		updateCreditsText(0);
	}

	public void updateNewsBadge(int count) {
		setBadge(2, count);
	}

	void setBadge(int position, int count) {
		if (count > 0) {
			bottomBar.getTabAtPosition(position).setBadgeCount(count);
		} else {
			bottomBar.getTabAtPosition(position).removeBadge();
		}
	}

	/**
	 * Asks the server for the unseen news; callable from any thread.
	 */
	public void initNewsBadge() {
		loadBadge(URLs.getAPIUrl_CountOfNews(), 2);
	}

	/**
	 * Asks the server for the unread messages; callable from any thread.
	 */
	public void initMessagesBadge() {
		loadBadge(URLs.getAPIUrl_GetCountOfUnreadedMessages(), 4);
	}

	void loadBadge(final String url, final int position) {
		runOnUiThread(new Runnable() {
			public void run() {
				Ajax.with(context).Url(url + "&token=" + token).Call(new Ajax.Callback() {
					public void Done(String result, boolean ServerConnection) throws JSONException {
						if (ServerConnection) {
							setBadge(position, new JSONObject(result).getInt("count"));
						}
					}

					public void Progress(String msg) {
					}

					public void Retry() {
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mainActivity == this) {
			mainActivity = null;
		}
	}

	class MainPagerAdapter extends FragmentPagerAdapter {

		MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return UsersFragment.newInstance(0);
				case 1:
					return new LoveplayFragment();
				case 2:
					return new NewsFragment();
				case 3:
					return AccountFragment.newInstance(false, false, null);
				default:
					return new MessagesFragment();
			}
		}

		@Override
		public int getCount() {
			return 5;
		}
	}
}
