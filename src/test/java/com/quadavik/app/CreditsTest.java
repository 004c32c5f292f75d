/*
 * Tests the shop and the other places where credits and the VIP subscription are bought or spent.
 * openShop signs in, builds MainActivity through openMain and follows the credits label's click to
 * UpgradeActivity; BonusTest reuses it. page finds a pager's fragment by its type. Products and
 * purchases come from the IabHelper hooks. giveProducts registers five SKUs with their prices, and
 * setNextPurchase decides whether the next purchase flow completes; without it the flow ends
 * cancelled. Balances are read from MainActivity.user after idleUntil has waited for the server's
 * answer.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quadavik.app.activities.BuyCreditsActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.fragments.UsersFragment;
import com.quadavik.app.fragments.VIPMemberFragment;
import com.quadavik.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.IabHelper;
import util.Purchase;
import util.SkuDetails;

/** The shop: prices, buying credits and VIP through the billing stand-in, unlocking. */
public class CreditsTest extends BackendTest {

	/** Signs in, opens the main pages and from their credits display the shop. */
	static UpgradeActivity openShop(BackendTest test, String email) {
		// openMain waits until the user has loaded, so the credits label is filled in before it is
		// clicked.
		MainActivity main = openMain(test, email);
		main.getSupportActionBar().getCustomView().findViewById(R.id.textCredits).performClick();
		// The click only records the intent in the shadow. The shop is then built from that same
		// intent, so it receives the same extras.
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), shop.getComponent().getClassName());
		return Robolectric.buildActivity(UpgradeActivity.class, shop).setup().get();
	}

	static MainActivity openMain(BackendTest test, String email) {
		test.signIn(email);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity.user is cleared before each test, so a non-null value means this sign-in's
		// profile has arrived.
		assertTrue(idleUntil(() -> MainActivity.user != null));
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String mainCredits() {
		// Reads the credits label of the static main screen, which must still be set by an earlier
		// openMain.
		return ((TextView) MainActivity.mainActivity.getSupportActionBar().getCustomView().findViewById(R.id.textCredits)).getText().toString();
	}

	/**
	 * Returns the first attached fragment of the given type, or null if there is none. Only
	 * fragments already created are searched, which is why shopAt idles the looper after paging.
	 */
	static <T extends Fragment> T page(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		return null;
	}

	static void giveProducts() {
		IabHelper.addSkuDetails(new SkuDetails("two_500_credits", "500 Credits (App)", "5,00 €"));
		IabHelper.addSkuDetails(new SkuDetails("two_1000_credits", "1000 Credits (App)", "9,00 €"));
		IabHelper.addSkuDetails(new SkuDetails("two_2000_credits", "2000 Credits (App)", "15,99 €"));
		IabHelper.addSkuDetails(new SkuDetails("two_5000_credits", "5000 Credits (App)", "34,99 €"));
		IabHelper.addSkuDetails(new SkuDetails("two_premium_abo", "VIP (App)", "9,99 €"));
	}

	/** The shop shows its prices, with whole prices read ("9,00 €": 10% cheaper than "5,00 €") and the currency taken from the 500 pack's. */
	@Test
	public void shopShowsPricesCreditsAndSavings() {
		// The products are registered before the shop opens. Without them the price fields stay
		// empty, as the next test shows.
		giveProducts();
		UpgradeActivity shop = openShop(this, "max@example.com");
		// Worked numbers: 500 credits at 5 give 1€ per 100, and 1000 credits at 9 give 0.9€ per
		// 100. A price with cents, such as the VIP one, keeps its decimals as 9,99€.
		assertEquals("5€", text(shop, R.id.textViewPriceOption1));
		assertEquals("500", text(shop, R.id.textViewCreditsOption1));
		assertEquals("1€ / 100 credits", text(shop, R.id.baseCreditsTest));
		assertEquals("9€", text(shop, R.id.textViewPriceOption2));
		assertEquals("0.9€ / 100 credits", text(shop, R.id.baseCreditsTest2));
		assertEquals("10% cheaper", text(shop, R.id.textViewDealOption1));
		assertEquals("21% cheaper", text(shop, R.id.textViewDealOption2));
		assertEquals("9,99€", text(shop, R.id.textViewPriceOption5));
		assertEquals("Best value", text(shop, R.id.textViewDealOption5));
		// The shop's subtitle shows this account's starting balance of 100.
		assertEquals("100 credits", shop.getSupportActionBar().getSubtitle().toString());
	}

	/** Buying credits: without products the layout's texts stay; unpaid the flow ends cancelled; paid the new total shows. */
	@Test
	public void buyCreditsUnpaidThenPaid() {
		UpgradeActivity shop = openShop(this, "max@example.com");
		// With no products registered, the price field keeps its empty layout text.
		assertEquals("", text(shop, R.id.textViewPriceOption1));

		shop.findViewById(R.id.linearLayoutBuyCreditsOption1).performClick();
		// No purchase is queued, so the billing flow ends cancelled and the balance stays at 100.
		assertTrue(idleUntil(() -> "The purchase was cancelled.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(100, MainActivity.user.credits);

		// A paid 500 pack raises the balance from 100 to 600, shown both on the main screen and in
		// the shop's subtitle.
		IabHelper.setNextPurchase(new Purchase("two_500_credits", "GPA.1", "token-1"));
		shop.findViewById(R.id.linearLayoutBuyCreditsOption1).performClick();
		assertTrue(idleUntil(() -> MainActivity.user.credits == 600));
		assertEquals("600 credits", mainCredits());
		assertEquals("600 credits", shop.getSupportActionBar().getSubtitle().toString());

		// The server counts a purchase token once.
		IabHelper.setNextPurchase(new Purchase("two_500_credits", "GPA.1", "token-1"));
		shop.findViewById(R.id.linearLayoutBuyCreditsOption1).performClick();
		// Reusing the same token gives the error toast and leaves the balance at 600.
		assertTrue(idleUntil(() -> "ERROR!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(600, MainActivity.user.credits);
	}

	/** VIP: the VIP page shows the price; unpaid nothing changes; paid the user becomes premium. */
	@Test
	public void vipPageSubscribes() {
		giveProducts();
		UpgradeActivity shop = openShop(this, "max@example.com");
		VIPMemberFragment vip = page(shop, VIPMemberFragment.class);
		// The VIP price text is built from the registered premium SKU's price.
		assertEquals("Only 9,99€ a month", ((TextView) vip.getView().findViewById(R.id.price)).getText().toString());

		vip.getView().findViewById(R.id.button).performClick();
		assertTrue(idleUntil(() -> "The purchase was cancelled.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(Functions.getPremiumUser(context));

		IabHelper.setNextPurchase(new Purchase("two_premium_abo", "GPA.2", "token-vip"));
		vip.getView().findViewById(R.id.button).performClick();
		// Premium is checked three ways: the app's stored flag, the user object and the welcome
		// dialog.
		assertTrue(idleUntil(() -> Functions.getPremiumUser(context)));
		assertTrue(MainActivity.user.userHasSubscription);
		assertEquals("Welcome, VIP member!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.headline)).getText().toString());
	}

	/** VIP, ProfileActivity's subscriptionFlow: a finished VIP purchase reaches the server (selectedItemSKU set). */
	@Test
	public void profileVipPurchaseIsNotDropped() {
		openMain(this, "max@example.com");
		// The purchase is queued before the profile opens, so subscriptionFlow completes it at
		// once. The outcome is checked the same way as a VIP purchase made in the shop.
		IabHelper.setNextPurchase(new Purchase("two_premium_abo", "GPA.3", "token-vip-2"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(context, ProfileActivity.class).putExtra("userID", 2)).setup().get();
		profile.subscriptionFlow();
		assertTrue(idleUntil(() -> Functions.getPremiumUser(context)));
		assertTrue(MainActivity.user.userHasSubscription);
		assertEquals("Welcome, VIP member!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.headline)).getText().toString());
	}

	/** BuyCreditsActivity opens and shows the shop's prices. */
	@Test
	public void buyCreditsActivityShowsShop() {
		giveProducts();
		signIn("max@example.com");
		// The activity is built directly, without the main screen, and reads the same registered
		// SKUs. Option 4 is the 5000 pack.
		BuyCreditsActivity buy = Robolectric.buildActivity(BuyCreditsActivity.class).setup().get();
		assertEquals("5€", text(buy, R.id.textViewPriceOption1));
		assertEquals("5000", text(buy, R.id.textViewCreditsOption4));
	}

	/** Unlocking from the search list without enough credits leads to the shop. */
	@Test
	public void unlockWithoutEnoughCreditsOffersShop() {
		// Clears the static loaded flag so that the search list loads again for this test's
		// account.
		UsersFragment.usersSearchLoaded = false;
		// This account holds 10 credits, too few to unlock, as the last assert confirms.
		MainActivity main = openMain(this, "clara@example.com");
		RecyclerView list = main.findViewById(R.id.userList2);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0));
		list.getChildAt(0).performClick();
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You need credits to see this. Buy credits now?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the shop, and the balance is still 10 because nothing was
		// unlocked.
		assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(10, MainActivity.user.credits);
	}
}
