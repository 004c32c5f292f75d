/*
 * Tests the app-wide pieces, either on a signed-in MainActivity or on a bare Activity: the install
 * referrer broadcast, AppRater's launch counting, the measured size of two card views, the consent
 * form, and the interstitial and native ads. State carries between steps through the preferences
 * behind Functions. The static MainActivity.mainActivity is cleared before each test so that no
 * earlier test's screen is reused.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.quadavik.app.activities.AdTestActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.adapters.UsersAdapter2;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.AdHelper;
import com.quadavik.app.util.AppRater;
import com.quadavik.app.util.Application;
import com.quadavik.app.util.CardViewVertical;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.SquareCardview;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The install referrer receiver, the app rater, the consent form and the ads. */
public class SystemTest extends BackendTest {

	@Before
	public void resetMain() {
		// A static field outlives the test that set it in the same JVM, so it is reset here.
		MainActivity.mainActivity = null;
	}

	/**
	 * Signs in max, starts the main screen and returns once the view pager has its adapter, so the
	 * signed-in pages are loaded.
	 */
	MainActivity startMain() {
		signIn("max@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		return main;
	}

	@Test
	public void installReferrerIsStoredAndReportedOnlyWhileSignedOut() {
		// setPackage makes the broadcast go only to this app's receiver.
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
		signIn("max@example.com");
		context.sendBroadcast(install.putExtra("referrer", "utm_source=signed_in"));
		// While signed in, the referrer is only stored. The server list checked later holds just
		// the second value, which shows that this one was never reported.
		settleLooper();
		assertEquals("utm_source=signed_in", context.getSharedPreferences(Functions.packageName, 0).getString("referrer", ""));
		// Clearing the auth code signs the user out before the second broadcast.
		Functions.setAuthCode(context, "");
		context.sendBroadcast(new Intent(install).putExtra("referrer", "utm_source=news&utm_medium=mail"));
		// Reports go out one after the other, so a report of the first would have come before.
		assertTrue(idleUntil(() -> !server.referrers().isEmpty()));
		assertEquals("[utm_source=news&utm_medium=mail]", server.referrers().toString());
		assertEquals("utm_source=news&utm_medium=mail",
				context.getSharedPreferences(Functions.packageName, 0).getString("referrer", ""));
	}

	@Test
	public void appRaterOnTheFifthLaunchRatesInTheStore() {
		// With the count set to 4, this start of the main screen is the fifth launch, and the rate
		// dialog is expected.
		Functions.setCountAppRater(context, 4);
		MainActivity main = startMain();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.buttonRate).performClick();
		assertFalse(rate.isShowing());
		assertEquals("market://details?id=com.quadavik.app", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(Functions.getShowApprater(context));
		// Rating also changes max's credits on the server to 200, which is checked by waiting for
		// the server field.
		assertTrue(idleUntil(() -> server.field("max@example.com", "credits").equals("200")));
	}

	@Test
	public void appRaterCountsLaunchesUntilRated() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int launch = 1; launch <= 9; launch++) {
			AppRater.app_launched(activity, context);
			// The dialog is showing only on launch 5. It is then closed, so on launches 6 to 9 the
			// latest dialog is that closed one.
			assertEquals(launch == 5, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			if (launch == 5) {
				// Closing keeps the prompt for later launches.
				ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
			}
		}
		AppRater.app_launched(activity, context);
		// Launch 10 shows a second dialog, so closing did not end the prompts.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// Choosing the stars stops the count at 10. The five later launches add no dialog and
		// leave the count unchanged.
		ShadowDialog.getLatestDialog().findViewById(R.id.stars).performClick();
		assertEquals(10, Functions.getCountAppRater(context));
		for (int launch = 11; launch <= 15; launch++) {
			AppRater.app_launched(activity, context);
		}
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(10, Functions.getCountAppRater(context));
	}

	@Test
	public void ratingWithoutAStoreAppClosesTheDialog() {
		// With checkActivities on, Robolectric's startActivity throws when no activity can handle
		// the intent, which imitates a device without a store app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Functions.setCountAppRater(context, 4);
		AppRater.app_launched(activity, context);
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.stars).performClick();
		assertFalse(rate.isShowing());
		AppRater.rate(context);
		assertFalse(Functions.getShowApprater(context));
	}

	@Test
	public void cardsTakeTheirHeightFromTheWidthInAScrollingList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Width 400 is exact and height is unspecified, so each card must compute its height from
		// the width: 500 for CardViewVertical and 400 for SquareCardview.
		int width = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		CardViewVertical tall = new CardViewVertical(activity, null);
		tall.measure(width, height);
		// Comparing with getMeasuredHeightAndState also requires that no too-small state bit is
		// set.
		assertEquals(500, tall.getMeasuredHeightAndState());
		SquareCardview square = new SquareCardview(activity, null);
		square.measure(width, height);
		assertEquals(400, square.getMeasuredHeight());
	}

	@Test
	public void requiredConsentFormIsLoadedShownOnceAndOpensAgain() {
		List<Activity> shown = new ArrayList<>();
		// The given form records the activity it is shown on, so the list counts how often it
		// appeared.
		UserMessagingPlatform.giveForm(ConsentInformation.ConsentStatus.REQUIRED, (activity, dismissed) -> shown.add(activity));
		MainActivity main = startMain();
		assertEquals(1, shown.size());
		assertEquals(main, shown.get(0));
		// A second start of the main screen does not ask again.
		startMain();
		assertEquals(1, shown.size());
		((Application) main.getApplication()).showConsentForm(main);
		assertEquals(2, shown.size());
	}

	@Test
	public void consentFormNotRequiredIsLoadedButNotShown() {
		List<Activity> shown = new ArrayList<>();
		ConsentForm form = (activity, dismissed) -> shown.add(activity);
		// With consent already OBTAINED the form is loaded and ready, but it is shown only when
		// showConsentForm is called.
		UserMessagingPlatform.giveForm(ConsentInformation.ConsentStatus.OBTAINED, form);
		MainActivity main = startMain();
		Application app = (Application) main.getApplication();
		assertTrue(app.isConsentFormReady());
		assertTrue(shown.isEmpty());
		app.showConsentForm(main);
		assertEquals(1, shown.size());
	}

	@Test
	public void loveplayLikeShowsAnInterstitialWhenTheCountersSaySo() {
		// The ads-type counter starts at 6, and a Facebook interstitial is given. The like on the
		// Loveplay tab must then show that interstitial, move the counter to 7 and advance the
		// card stack to index 1.
		Functions.setCounterForAdsType(context, 6);
		com.facebook.ads.InterstitialAd.giveAd();
		MainActivity main = startMain();
		assertTrue(idleUntil(() -> main.adHelper.interstitialFacebookAd.isAdLoaded()));
		main.bottomBar.selectTabAtPosition(1, false);
		CardStackView cards = (CardStackView) main.findViewById(R.id.activity_main_card_stack_view);
		assertTrue(idleUntil(() -> cards.getTopView() != null));
		cards.getTopView().findViewById(R.id.like).performClick();
		// Moves the main looper's clock one second ahead, so tasks posted for up to that time run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(idleUntil(() -> main.adHelper.interstitialFacebookAd.isShowing()));
		assertEquals(1, cards.getTopIndex());
		assertEquals(7, Functions.getCounterForAdsType(context));
	}

	@Test
	public void adCountersDecideAndPremiumUsersGetNoAds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdHelper ads = new AdHelper(activity);
		ads.preloadInterstitial();
		settleLooper();
		// No fill: nothing is loaded, and asking for an ad shows none.
		assertFalse(ads.interstitialFacebookAd.isAdLoaded());
		// Loveplay asks on every third swipe (1, 4, 7); each ask moves the type counter.
		for (int swipe = 1; swipe <= 7; swipe++) {
			ads.showInterstitialAds(Functions.maxMatchesToShowAd);
		}
		// Seven swipes give three asks, which move the type counter to 3; four profile openings
		// then move it to 7.
		assertEquals(3, Functions.getCounterForAdsType(context));
		// Profiles ask on every opening; at type 6 Facebook's slot finds no ad and nothing shows.
		for (int open = 1; open <= 4; open++) {
			ads.showInterstitialProfile(7);
		}
		assertEquals(7, Functions.getCounterForAdsType(context));
		assertFalse(ads.interstitialFacebookAd.isShowing());
		// The AdColony interstitial field stays null.
		assertNull(ads.interstitialAdcolony);

		// Native ads fill the search list's slot 10 for users without premium.
		List<User> users = new ArrayList<>();
		// Eleven users make position 10 exist, and that position's view type creates the native ad
		// slot. Binding it must fill the title from the given ad.
		for (int i = 0; i < 11; i++) {
			users.add(new User());
		}
		NativeAdsManager.giveAd(new NativeAd("Shop", "", "Body", "Install"));
		UsersAdapter2 list = new UsersAdapter2(activity, users, new NativeAdsManager(activity, "id", 5), null);
		RecyclerView.ViewHolder slot = list.onCreateViewHolder(new FrameLayout(activity), list.getItemViewType(10));
		list.onBindViewHolder(slot, 10);
		assertEquals("Shop", ((TextView) slot.itemView.findViewById(R.id.native_ad_title)).getText().toString());

		Functions.setPremiumUser(context, true);
		Functions.setCounterForAdsChats(context, 9);
		// For a premium user positions 9 and 10 have the same view type, so slot 10 no longer
		// holds an ad.
		assertEquals(list.getItemViewType(9), list.getItemViewType(10));
		AdHelper premium = new AdHelper(activity);
		premium.preloadInterstitial();
		premium.showInterstitialAds(Functions.maxMatchesToShowAd);
		premium.showInterstitialProfile(7);
		// A premium AdHelper creates no interstitials and leaves the type counter at 7.
		assertNull(premium.interstitialFacebookAd);
		assertNull(premium.interstitialAdsenseAd);
		assertEquals(7, Functions.getCounterForAdsType(context));
	}

	@Test
	public void adTestActivityToastsTheOutcome() {
		// The first build has an ad given and must toast Klappte. The second build has none given
		// and must toast 3.
		AdLoader.giveAd(new NativeContentAd());
		Robolectric.buildActivity(AdTestActivity.class).setup();
		settleLooper();
		assertEquals("Klappte", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(AdTestActivity.class).setup();
		settleLooper();
		assertEquals("3", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs every task already queued on the main looper.
	 */
	static void settleLooper() {
		ShadowLooper.idleMainLooper();
	}
}
