/*
 * Drives the shop's earn page and bonus page against the per-test backend and checks the credit
 * balance after each reward. Each test opens the shop on a chosen pager page through shopAt, which
 * reuses CreditsTest's sign-in and shop opening. It then clicks page controls and waits with
 * idleUntil until the server's answer has been delivered on the main looper. Rewarded videos are
 * queued with MobileAds.giveRewardedVideo before a click, and without one the no-ads toast shows.
 * Started activities are read from the shop's shadow, and share and rating results are fed back to
 * the shop with receiveResult. The asserts show a starting balance of 100.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.activities.WebViewActivity;
import com.quadavik.app.fragments.BonusMatchpointsFragment;
import com.quadavik.app.fragments.EarnCreditsFragment;
import com.quadavik.app.util.Functions;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Earning credits: rewarded videos, the offerwall, shares and rating. */
public class BonusTest extends BackendTest {

	/**
	 * Opens the shop for the seeded account and moves its pager to page. The looper is idled so
	 * that the page's fragment exists before CreditsTest.page searches for it. These tests use
	 * page 2 for the earn page and page 3 for the bonus page.
	 */
	static UpgradeActivity shopAt(BackendTest test, int page) {
		UpgradeActivity shop = CreditsTest.openShop(test, "max@example.com");
		((ViewPager) shop.findViewById(R.id.viewpager_upgrade)).setCurrentItem(page);
		ShadowLooper.idleMainLooper();
		return shop;
	}

	/** A delivered rewarded video adds its amount; no ad shows the "no ads" path; the offerwall opens. */
	@Test
	public void earnCredits() {
		UpgradeActivity shop = shopAt(this, 2);
		EarnCreditsFragment earn = CreditsTest.page(shop, EarnCreditsFragment.class);

		earn.getView().findViewById(R.id.rewardedVideo).performClick();
		// No rewarded video has been queued yet, so the click ends in the no-ads toast. Waiting on
		// the toast text, instead of a fixed time, lets the asynchronous ad load finish first.
		assertTrue(idleUntil(() -> "There are right now no ads to show!".equals(ShadowToast.getTextOfLatestToast())));

		// Queues one rewarded video worth 30. The next click shows it, and the server adds 30 to
		// the starting 100, giving 130 both in the user object and in the main screen's credits
		// label.
		MobileAds.giveRewardedVideo(30, "coins");
		earn.getView().findViewById(R.id.rewardedVideo).performClick();
		assertTrue(idleUntil(() -> MainActivity.user.credits == 130));
		assertEquals("130 credits", CreditsTest.mainCredits());

		earn.getView().findViewById(R.id.offerwallButton).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity is checked only once.
		Intent offerwall = shadowOf(shop).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), offerwall.getComponent().getClassName());
		assertEquals("Offerwall", offerwall.getStringExtra("headline"));
		// the offerwall learns who earns by the user id, never the sign-in token
		assertTrue(offerwall.getStringExtra("url").contains("&user_id=1&"));
		assertFalse(offerwall.getStringExtra("url").contains(Functions.getAuthCode(context)));
	}

	/** The share target: answers the intent the bonus page started for result, then the share request's answer arrives. */
	static void shareReturns(UpgradeActivity shop, BonusMatchpointsFragment bonus, int sharer) {
		bonus.getView().findViewById(sharer).performClick();
		// Returns RESULT_OK for the intent that the click started, as a share target would, and
		// this lets the page send its share request.
		shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivity(), Activity.RESULT_OK, null);
		// The dialog shown while the share request runs is captured before waiting, because its
		// closing marks that the answer has been handled.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(idleUntil(() -> !progress.isShowing()));
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Each share type credits once, with the increase dialog; a second share of a type credits nothing. */
	@Test
	public void sharesCreditOncePerType() {
		UpgradeActivity shop = shopAt(this, 3);
		BonusMatchpointsFragment bonus = CreditsTest.page(shop, BonusMatchpointsFragment.class);
		int[] sharers = {R.id.facebookSharer, R.id.googleSharer, R.id.twitterSharer, R.id.instagramSharer};
		String[] types = {"facebook", "googleplus", "twitter", "instagram"};
		// Worked values: the balance starts at 100, so the four shares give 150, 200, 250 and 300
		// for i = 0 to 3, matching 150 + 50 * i.
		for (int i = 0; i < 4; i++) {
			shareReturns(shop, bonus, sharers[i]);
			assertEquals(150 + 50 * i, MainActivity.user.credits);
			assertEquals("Shared on " + types[i], dialogText(R.id.headline));
			assertEquals("You earned 50 credits.", dialogText(R.id.text));
		}
		// Repeating the first share type leaves the total at 300. The latest dialog then has no
		// headline TextView, which shows that no increase dialog appeared.
		shareReturns(shop, bonus, R.id.facebookSharer);
		assertEquals(300, MainActivity.user.credits);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.headline) instanceof TextView);
	}

	/** Rating opens the store, stops the rater and credits googleplay once. */
	@Test
	public void ratingOpensStoreAndCreditsOnce() {
		UpgradeActivity shop = shopAt(this, 3);
		BonusMatchpointsFragment bonus = CreditsTest.page(shop, BonusMatchpointsFragment.class);
		bonus.getView().findViewById(R.id.rateButton).performClick();
		// peekNextStartedActivity leaves the store intent in the queue, so the later
		// getNextStartedActivity can still hand it to receiveResult.
		Intent store = shadowOf(shop).peekNextStartedActivity();
		assertEquals("market://details?id=com.quadavik.app", store.getDataString());
		// The rater flag is cleared by the click itself, before any result comes back.
		assertFalse(Functions.getShowApprater(context));
		// The store returns RESULT_CANCELED, yet the rating is still credited: 100 is added,
		// taking 100 to 200.
		shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(idleUntil(() -> MainActivity.user.credits == 200));
		assertEquals("You earned 100 credits.", dialogText(R.id.text));

		// A second rating goes through the same result path as a share and adds nothing, so the
		// total stays at 200.
		shareReturns(shop, bonus, R.id.rateButton);
		assertEquals(200, MainActivity.user.credits);
	}

	/** The bonus page's rewarded video credits its amount; both offerwalls open, one with the advertising id. */
	@Test
	public void bonusRewardedVideoAndOfferwalls() throws Exception {
		UpgradeActivity shop = shopAt(this, 3);
		BonusMatchpointsFragment bonus = CreditsTest.page(shop, BonusMatchpointsFragment.class);
		// 25 coins on top of the starting 100 give 125. The dialog headline states the amount in
		// its own wording.
		MobileAds.giveRewardedVideo(25, "coins");
		bonus.getView().findViewById(R.id.buttonRewardedVideo).performClick();
		assertTrue(idleUntil(() -> MainActivity.user.credits == 125));
		assertEquals("+25 lovePoints", dialogText(R.id.headline));
		assertEquals("125 credits", shop.getSupportActionBar().getSubtitle().toString());

		String userId = "&user_id=1&";
		bonus.getView().findViewById(R.id.linearLayoutOfferwall).performClick();
		String url = shadowOf(shop).getNextStartedActivity().getDataString();
		// The first offerwall opens at once with the id value bar as idfa_gaid and with the user
		// id, and the token is absent.
		assertTrue(url.startsWith("https://offerwall.annecy.media?") && url.contains("&idfa_gaid=bar&") && url.contains(userId));
		assertFalse(url.contains(Functions.getAuthCode(context)));

		// The test stands for the geo lookup (ip-api.com), reached through a proxy on loopback.
		HttpServer geo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The local server answers every path with a success body carrying country DE. The
		// http.proxyHost and http.proxyPort properties route the app's plain HTTP lookups through
		// it.
		geo.createContext("/", ex -> {
			byte[] body = "{\"status\":\"success\",\"countryCode\":\"DE\"}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		geo.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(geo.getAddress().getPort()));
		// The finally block clears the proxy properties and stops the server even when the wait
		// fails, so later tests reach the backend directly.
		try {
			AdvertisingIdClient.giveId("ad-id-1");
			bonus.getView().findViewById(R.id.buttonOfferwall).performClick();
			// This offerwall starts its activity only after the country answer arrives, so the
			// test waits for a started intent instead of checking at once.
			assertTrue(idleUntil(() -> shadowOf(shop).peekNextStartedActivity() != null));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			geo.stop(0);
		}
		url = shadowOf(shop).getNextStartedActivity().getDataString();
		// The looked-up country becomes the country parameter, and the id set just before the
		// click becomes idfa_gaid.
		assertTrue(url.contains("?country=DE&") && url.contains("&idfa_gaid=ad-id-1&") && url.contains(userId));
		assertFalse(url.contains(Functions.getAuthCode(context)));
	}

	/** A rewarded video that does not load says so and credits nothing. */
	@Test
	public void bonusVideoWithoutAnAdEarnsNothing() {
		UpgradeActivity shop = shopAt(this, 3);
		BonusMatchpointsFragment bonus = CreditsTest.page(shop, BonusMatchpointsFragment.class);
		// No video is queued, so the click shows only the toast, and the balance stays at the
		// starting 100.
		bonus.getView().findViewById(R.id.buttonRewardedVideo).performClick();
		assertTrue(idleUntil(() -> "There are right now no ads to show!".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.headline) instanceof TextView);
		assertEquals(100, MainActivity.user.credits);
	}
}
