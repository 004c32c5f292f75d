package com.quadavik.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.fragments.BonusMatchpointsFragment;
import com.quadavik.app.fragments.BuyCreditsFragment;
import com.quadavik.app.fragments.EarnCreditsFragment;
import com.quadavik.app.fragments.VIPMemberFragment;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

/**
 * The shop: buy credits, VIP, earn credits and bonus pages, with the credits in the action bar.
 * The billing inventory goes to the pages that registered a FragmentRefreshListener; purchases
 * are reported to the server as in ProfileActivity.
 */
public class UpgradeActivity extends AppCompatActivity {

	Activity	activity;
	Context 	context;
	String		token;

	static UpgradeActivity upgradeActivity;

	IabHelper 	mHelper;
	Inventory	mInventory;

	String		selectedItemSKU;

	String 		two_unlimted 					= "two_premium_abo";

	FragmentRefreshListener fragmentRefreshListener, fragmentRefreshListener2;

	public interface FragmentRefreshListener {
		void onRefresh(Inventory inventory);
	}

	public static UpgradeActivity getInstance() {
		return upgradeActivity;
	}

	/**
	 * Shows MainActivity.user.credits in the action bar; callable from any thread.
	 */
	public static void updateCreditsTextActionBar() {
		final UpgradeActivity instance = upgradeActivity;
		if (instance != null && MainActivity.user != null) {
			final String text = MainActivity.user.credits + " " + instance.getString(R.string.credits);
			instance.runOnUiThread(new Runnable() {
				public void run() {
					instance.getSupportActionBar().setSubtitle(text);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);

		activity = this;
		context = getApplicationContext();
		token	= Functions.getAuthCode(context);

		upgradeActivity = this;

		getSupportActionBar().setTitle(getString(R.string.upgrade_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		updateCreditsTextActionBar();

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_upgrade);
		viewPager.setAdapter(new UpgradePagerAdapter(getSupportFragmentManager()));
		((TabLayout) findViewById(R.id.tabs_upgrade)).setupWithViewPager(viewPager);

		mHelper					= new IabHelper(context, Functions.getBase64AppKey());
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					List<String> mSkuList	= new ArrayList<>();
					mSkuList.add("two_500_credits");
					mSkuList.add("two_1000_credits");
					mSkuList.add("two_2000_credits");
					mSkuList.add("two_5000_credits");
					mSkuList.add(two_unlimted);
					mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
				}
			}
		});
	}

	public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
		this.fragmentRefreshListener = fragmentRefreshListener;
		// A page created after the inventory arrived gets it at once.
		if (mInventory != null) fragmentRefreshListener.onRefresh(mInventory);
	}

	public void setFragmentRefreshListener2(FragmentRefreshListener fragmentRefreshListener2) {
		this.fragmentRefreshListener2 = fragmentRefreshListener2;
		if (mInventory != null) fragmentRefreshListener2.onRefresh(mInventory);
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) return;

			if (result.isFailure()) return;

			mInventory	= inventory;

			if (fragmentRefreshListener != null) fragmentRefreshListener.onRefresh(inventory);
			if (fragmentRefreshListener2 != null) fragmentRefreshListener2.onRefresh(inventory);
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				Toast.makeText(context, getString(R.string.canceld_purchase_flow), Toast.LENGTH_LONG).show();
				return;
			}

			if (!info.getSku().equals(selectedItemSKU)) {
				return;
			}

			// The subscription SKU and credit packs go to different endpoints.
			if (selectedItemSKU.equals(two_unlimted)) {
				Ajax.with(context)
					.Url(URLs.getAPIUrl_AddSubscription() + "&token=" + token)
					.Parameter(new HashMap<String, String>() {
						{
							put("type", selectedItemSKU);
							put("buytoken", info.getToken());
							put("orderID", info.getOrderId());
							put("expires", "0");
							put("startTime", "0");
						}
					})
					.Call(new Ajax.Callback() {
						public void Done(String Response, boolean Connected) throws JSONException {
							JSONObject jsonobj = new JSONObject(Response);
							if (jsonobj.getString("response").equals("USER_ADD_SUBSCRIPTION")) {
								MainActivity.user.userHasSubscription = true;
								MainActivity.updateCreditsText(0);

								Functions.setPremiumUser(context, true);
							}
							showPurchasedDialog(selectedItemSKU);
						}

						public void Progress(String Response) {}

						@Override
						public void Retry() {}
					});
			}
			else {
				Ajax.with(context)
					.Url(URLs.getAPIUrl_CreditsBuy() + "&token=" + token)
					.Parameter(new HashMap<String, String>() {
						{
							put("type", selectedItemSKU);
							put("buytoken", info.getToken());
							put("orderID", info.getOrderId());
						}
					})
					.Call(new Ajax.Callback() {
						public void Done(String Response, boolean Connected) throws JSONException {
							JSONObject jsonobj = new JSONObject(Response);
							// For credits, success comes back in the "error" field as "ACTIVATED"
							// with the new total.
							if (jsonobj.getString("error").equals("ACTIVATED")) {
								int credits = jsonobj.getInt("credits");
								MainActivity.user.credits = credits;
								MainActivity.updateCreditsText(0);
								updateCreditsTextActionBar();
								Toast.makeText(context, getString(R.string.thank_you_for_buying_credits), Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(context, "ERROR!", Toast.LENGTH_LONG).show();
							}
						}

						public void Progress(String Response) {}

						@Override
						public void Retry() {}
					});
			}
		}
	};

	public void purchaseFlow(String sku) {
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}

		// Nothing happens if the inventory has not loaded yet.
		if (mInventory != null) {
			selectedItemSKU = sku;
			mHelper.launchPurchaseFlow(activity, sku, 10001, mPurchaseFinishedListener);
		}
	}

	public void subscriptionFlow(String sku) {
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}

		// Nothing happens if the inventory has not loaded yet.
		if (mInventory != null) {
			// An owned subscription just shows the confirmation dialog again.
			if (mInventory.getPurchase(sku) == null) {
				selectedItemSKU = sku;
				mHelper.launchSubscriptionPurchaseFlow(activity, sku, 10001, mPurchaseFinishedListener);
			}
			else {
				showPurchasedDialog(sku);
			}
		}
	}

	/**
	 * Only the subscription SKU has a dialog.
	 */
	public void showPurchasedDialog(String SKU) {
		if (!SKU.equals(two_unlimted)) return;

		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_purchased);

		ImageView close = (ImageView) dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		((CustomTextView) dialog.findViewById(R.id.headline)).setText(getString(R.string.vip_purchased_headline));
		((CustomTextView) dialog.findViewById(R.id.text)).setText(getString(R.string.vip_purchased_text));
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper consumes the results of its purchase flows; the rest go to the pages.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (upgradeActivity == this) {
			upgradeActivity = null;
		}
	}

	class UpgradePagerAdapter extends FragmentPagerAdapter {

		UpgradePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return BuyCreditsFragment.newInstance(true);
				case 1:
					return VIPMemberFragment.newInstance(true);
				case 2:
					return EarnCreditsFragment.newInstance(true);
				default:
					return BonusMatchpointsFragment.newInstance(true);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.upgrade_tab_buy_credits);
				case 1:
					return getString(R.string.upgrade_tab_vip);
				case 2:
					return getString(R.string.upgrade_tab_earn_credits);
				default:
					return getString(R.string.upgrade_tab_bonus);
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
