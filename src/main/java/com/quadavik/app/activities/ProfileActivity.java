/*
 * Shows one user's profile inside a ProfileFragment and binds the chat, like, report, block and
 * remove-avatar actions around it, and also runs an in-app subscription purchase. onCreate sends
 * users without an auth token to IntroActivity. Otherwise it reads the profile from intent extras:
 * either a ready User object, or a userID whose User arrives later through the fragment's Loaded
 * callback. The action buttons are bound once a User is known, either right away or in that
 * callback. Billing runs alongside: a successful setup queries the inventory that subscriptionFlow
 * and hasSubscription read, and a purchase result is posted to the server before
 * showPurchasedDialog runs. The static profileActivity exposes the live instance through
 * getInstance until onDestroy clears it.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.fragments.ProfileFragment;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.RoundedImageButton;
import com.quadavik.app.util.URLs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class ProfileActivity extends AppCompatActivity {

	Activity	activity;
	Context 	context;
	/**
	 * Auth code read in onCreate and appended as a "&token=" query parameter to every API call
	 * made here.
	 */
	String		token;

	Toolbar 				mToolbar;
	ActionBarDrawerToggle 	mDrawerToggle;

	/**
	 * Set in onCreate only when a token exists. onDestroy clears it only if it still points at
	 * this instance, so a newer ProfileActivity is not dropped.
	 */
	public static ProfileActivity profileActivity;

	/**
	 * Id sent by chat, like, report and block. It stays 0 when the "userID" extra is absent.
	 */
	int				userID;
	/**
	 * The field shares its type's name. In expressions such as User.like Java resolves the name to
	 * this field, not the class, so those reads need it non-null.
	 */
	User 			User;
	String			fullname;
	String			pictureMedium;
	boolean    		like = false;

	boolean 	sendMessage 	= false;

	IabHelper 	mHelper;
	Inventory	mInventory;

	/**
	 * Set just before a purchase flow is launched. mPurchaseFinishedListener ignores any purchase
	 * whose SKU differs from it.
	 */
	String		selectedItemSKU;

	/**
	 * The one subscription SKU, used both for the inventory query and for the purchase and
	 * owned-purchase checks.
	 */
	String 		two_unlimted 					= "two_premium_abo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		activity = this;
		context = getApplicationContext();
		token	= Functions.getAuthCode(context);

		// With no token the activity still runs but skips everything below, so mHelper stays null.
		// The null checks in onActivityResult and the inventory listener allow for that.
		if (token.equals("")) {
			Intent intent = new Intent(ProfileActivity.this, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {

			profileActivity	= this;

			Bundle extras	= getIntent().getExtras();
			// Each extra is read only when its key is present, so missing keys leave the field
			// defaults of 0, null and false.
			if(extras != null) {
				if(extras.containsKey("userID")) 			userID 			= getIntent().getIntExtra("userID", 0);
				if(extras.containsKey("user")) 				User 			= (User) getIntent().getSerializableExtra("user");
				if(extras.containsKey("fullname")) 			fullname 		= getIntent().getStringExtra("fullname");
				if(extras.containsKey("pictureMedium")) 	pictureMedium 	= getIntent().getStringExtra("pictureMedium");
				if(extras.containsKey("like")) 				like 			= getIntent().getBooleanExtra("like", false);
			}

			String Base64AppKey		= Functions.getBase64AppKey();

			// Setup is asynchronous. Only a successful setup queries the inventory; on failure
			// mInventory stays null and subscriptionFlow does nothing.
			mHelper					= new IabHelper(context, Base64AppKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						List<String> mSkuList	= new ArrayList<>();
						mSkuList.add(two_unlimted);
						mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
					}
				}
			});

			// A passed User, or no positive id, takes this branch. For example, extras {user: u}
			// or no extras at all land here, while {userID: 42} alone goes to the else branch.
			// With no extras User is null, so neither the actions nor the view call below run.
			if (User != null || userID <= 0) {
				mToolbar = (Toolbar) findViewById(R.id.toolbar);

				ProfileFragment profileFragment = ProfileFragment.newInstance(User);

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.framelayout_profile, profileFragment);
				transaction.commit();

				initToolbar();
				if (User != null) initActions();

				if (User != null) {
					// Records a profile view on the server. Every callback is empty, so the
					// response is ignored.
					Ajax.with(context)
						.Url(URLs.getAPIUrl_ProfileViews() + "&token=" + Functions.getAuthCode(context))
						.Parameter(new HashMap<String, String>() {
							{
								put("profileUserID", String.valueOf(User.userID));
							}
						})
						.Call(new Ajax.Callback() {
							public void Done(String Response, boolean Connected) throws JSONException {}

							public void Progress(String Response) {}

							@Override
							public void Retry() {}
						});
				}
			} else {
				mToolbar = (Toolbar) findViewById(R.id.toolbar);

				// The fragment loads the profile by id and reports it through Loaded, which fills
				// the fields the actions need and binds them.
				ProfileFragment profileFragment	= ProfileFragment.newInstance(userID, new ProfileFragment.Loaded() {

					@Override
					public void User(User user) {
						// The loaded user is kept in the static ProfileFragment.SelectedUser for
						// other code to read, and in this activity's own fields for the actions.
						ProfileFragment.SelectedUser = user;
						ProfileActivity.this.User = user;
						fullname = user.fullname;
						// An empty avatar list gives "", which makes the dialogs skip loading a
						// picture through their isNullOrEmpty check.
						pictureMedium = user.avatar.size() > 0 ? user.avatar.get(0).pictureMedium : "";
						initActions();
					}
				});

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.framelayout_profile, profileFragment);
				transaction.commit();

				initToolbar();
			}

            // The interstitial is shown only when MainActivity is alive and its ad helper exists.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().adHelper != null) {
                MainActivity.getInstance().adHelper.showInterstitialProfile(7);
            }
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Guards against mHelper being null when the result arrives.
			if (mHelper == null) return;

			if (result.isFailure()) return;

			// A null mInventory means no inventory has loaded yet. subscriptionFlow and
			// hasSubscription both treat that case as nothing to do or false.
			mInventory	= inventory;
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// A failed result, including one the user cancelled, only shows a toast and posts
			// nothing.
			if (result.isFailure()) {
				Toast.makeText(context, getString(R.string.canceld_purchase_flow), Toast.LENGTH_LONG).show();
				return;
			}

			if (!info.getSku().equals(selectedItemSKU)) {
				return;
			}
			
			// The subscription SKU is registered with "expires" and "startTime" sent as "0"; any
			// other SKU is posted as a credits purchase.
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
							// The purchased dialog shows on either response. Only
							// "USER_ADD_SUBSCRIPTION" also marks the local user and stored flag as
							// premium.
							if (jsonobj.getString("response").equals("USER_ADD_SUBSCRIPTION")) {
								MainActivity.user.userHasSubscription = true;
								MainActivity.updateCreditsText(0);

								Functions.setPremiumUser(context, true);

								showPurchasedDialog(selectedItemSKU);
							}
							else {
								showPurchasedDialog(selectedItemSKU);
							}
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
							// Success here is signalled by the "error" field reading "ACTIVATED".
							// The returned "credits" count then replaces the local one. A missing
							// key makes getString or getInt throw JSONException out of Done.
							if (jsonobj.getString("error").equals("ACTIVATED")) {
								int credits = jsonobj.getInt("credits");
								MainActivity.user.credits = credits;
								MainActivity.updateCreditsText(0);
								showPurchasedDialog(selectedItemSKU);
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

	public void subscriptionFlow() {
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}

		String randomString	= new Date().toString();
		Functions.MD5(randomString);

		// Without a loaded inventory the call returns silently and gives no feedback.
		if (mInventory != null) {

			Purchase purchase;
			
			purchase	= mInventory.getPurchase(two_unlimted);

			// Not yet owned, so the flow is launched. The helper matches request code 10001 when
			// handleActivityResult receives the result. An owned subscription only shows the
			// purchased dialog again.
			if (purchase == null ) {
				selectedItemSKU = two_unlimted;
				mHelper.launchSubscriptionPurchaseFlow(activity, two_unlimted, 10001,
					mPurchaseFinishedListener);
			} 
			else {
				showPurchasedDialog(two_unlimted);
			}
		}
	}

	/**
	 * Returns false until the inventory query has finished successfully.
	 */
	public boolean hasSubscription() {
		if (mInventory != null && mInventory.hasPurchase(two_unlimted)) {
			return true;
		}
		else {
			return false;
		}
	}

	public void showPurchasedDialog(String SKU) {
		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_purchased);

		ImageView close = (ImageView) dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
		CustomTextView text = (CustomTextView) dialog.findViewById(R.id.text);

		// Only the subscription SKU fills and shows the dialog; for any other SKU it is built but
		// never shown.
		if(SKU.equals(two_unlimted)) {
			headline.setText(getString(R.string.vip_purchased_headline));
			text.setText(getString(R.string.vip_purchased_text));
			dialog.show();
		} 
	}

	/**
	 * Needs mToolbar, which both onCreate branches look up before calling this.
	 */
	void initToolbar() {
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mHelper == null) return;

		// The helper consumes results belonging to its purchase flow. Other request codes fall
		// through to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Restarts with the same intent, so the same extras pick the same onCreate branch.
	 */
	public void refresh() {
		finish();
		startActivity(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (profileActivity == this) {
			profileActivity = null;
		}
	}

	public static ProfileActivity getInstance() {
		return profileActivity;
	}

	/**
	 * Requires User to be non-null because User.like is read below. It is called only when User
	 * was passed or after Loaded delivered it.
	 */
	void initActions() {
		// chat
		RoundedImageButton buttonChat = (RoundedImageButton) findViewById(R.id.buttonChat);
		buttonChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Functions.message(activity, context, userID, pictureMedium, fullname, token);
			}
		});
		// like
		final RoundedImageButton buttonLike = (RoundedImageButton) findViewById(R.id.buttonLike);

		if (User.like) buttonLike.setImageResource(R.drawable.like_active);

		buttonLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scales the button from 0 to full size about its center over 300 ms. fillAfter
				// keeps the final scale.
				final ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						// The icon and User.like flip only when the animation ends, while the
						// server call below is made at once on the tap.
						if (User.like) {
							User.like = false;
							buttonLike.setImageResource(R.drawable.like_inactive);
						}
						else {
							User.like = true;
							buttonLike.setImageResource(R.drawable.like_active);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});

				buttonLike.startAnimation(animation);
				Functions.like(activity, context, userID, User.fullname, token, User.gender);
			}
		});
	}

	/**
	 * Reuses the block-user layout, relabelled for reporting and offering five reasons.
	 */
	public void ReportDialog() {

		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_block_user);

		ImageView close = (ImageView) dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
		CustomTextView subheadline = (CustomTextView) dialog.findViewById(R.id.subheadline);

		headline.setText(getString(R.string.report_user));
		subheadline.setText(getString(R.string.report_user_headline));

		ImageView profilePicture = (ImageView) dialog.findViewById(R.id.profilePicture);
		if (!Functions.isNullOrEmpty(pictureMedium)) Picasso.with(context).load(pictureMedium).into(profilePicture);

		final ListView listView = (ListView) dialog.findViewById(R.id.listView);
		String[] values = new String[] {
			getString(R.string.report_user_option_1),
			getString(R.string.report_user_option_2),
			getString(R.string.report_user_option_3),
			getString(R.string.report_user_option_4),
			getString(R.string.report_user_option_5)
		};
		ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.check_list_row, values);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);

		final ProgressDialog progressDialog = new ProgressDialog(activity);

		final CustomTextView buttonBlock = (CustomTextView) dialog.findViewById(R.id.buttonBlock);
		buttonBlock.setText(getString(R.string.report_user));
		buttonBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With single choice mode this is the ticked row, or INVALID_POSITION when none is
				// ticked, so an unticked tap does nothing.
				final int selectedItem = listView.getCheckedItemPosition();

				if (selectedItem == AdapterView.INVALID_POSITION) {
					// do nothing
					return;
				}

				progressDialog.show();

				Ajax.with(context)
					.Url(URLs.getAPIUrl_UserReport() + "&token=" + token)
					.Parameter(new HashMap<String, String>() {
						{
							put("profileUserID", String.valueOf(userID));
							// The reason is the zero-based row position; for example, the third
							// option is sent as "2".
							put("type", String.valueOf(selectedItem));
						}
					})
					.Call(new Ajax.Callback() {
						// The progress dialog stays up until the user confirms. OK then closes
						// both dialogs and finishes the activity, whatever the response said.
						public void Done(String Response, boolean Connected) throws JSONException {
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight));
							builder.setMessage(getString(R.string.report_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int id) {
										progressDialog.dismiss();
										dialog.dismiss();
										finish();
									}
								})
								.show();
						}

						public void Progress(String Response) {}

						@Override
						public void Retry() {}
					});
			}
		});

		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				activity.overridePendingTransition(R.anim.zoom_exit_reverse, R.anim.zoom_enter_reverse);
				return true;
			case R.id.item_remove_avatar: {
				// Delegates to the static ProfileFragment instance, which must exist when this
				// menu item is tapped.
				ProfileFragment.getInstance().deleteAvatar(activity);
				return true;
			}
			case R.id.item_block: {
				final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
				dialog.setContentView(R.layout.dialog_block_user);

				ImageView close = (ImageView) dialog.findViewById(R.id.close);
				close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				ImageView profilePicture = (ImageView) dialog.findViewById(R.id.profilePicture);
				if (!Functions.isNullOrEmpty(pictureMedium)) Picasso.with(context).load(pictureMedium).into(profilePicture);

				final ListView listView = (ListView) dialog.findViewById(R.id.listView);
				// The block list uses four fixed labels, so "type" is sent as 0 to 3.
				String[] values = new String[] {"Fakeprofil", "Regelverstöße", "Betrug", "Anderes"};
				ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.check_list_row, values);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(adapter);

				final ProgressDialog progressDialog = new ProgressDialog(activity);

				final CustomTextView buttonBlock = (CustomTextView) dialog.findViewById(R.id.buttonBlock);
				buttonBlock.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int selectedItem = listView.getCheckedItemPosition();

						if (selectedItem == AdapterView.INVALID_POSITION) {
							// do nothing
							return;
						}

						progressDialog.show();

						Ajax.with(context)
							.Url(URLs.getAPIUrl_UserBlock() + "&token=" + token)
							.Parameter(new HashMap<String, String>() {
								{
									put("profileUserID", String.valueOf(userID));
									put("type", String.valueOf(selectedItem));
								}
							})
							.Call(new Ajax.Callback() {
								// Done ignores the response text. Any completed call shows the
								// toast, closes the dialogs and finishes.
								public void Done(String Response, boolean Connected) throws JSONException {
									Toast.makeText(activity, "User wurde gelöscht", Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();
									dialog.dismiss();
									finish();
								}

								public void Progress(String Response) {}

								@Override
								public void Retry() {}
							});
					}
				});

				dialog.show();
				return true;
			}
			case R.id.icon_report:
				ReportDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the home arrow: it finishes with the reverse zoom transition.
		finish();
		activity.overridePendingTransition(R.anim.zoom_exit_reverse, R.anim.zoom_enter_reverse);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Admins get the full menu. Other users get the report/block menu only on someone else's
		// profile: for example, user 5 viewing userID 5 gets no items. With no logged-in user, no
		// menu is inflated.
		if(MainActivity.user != null){
			if (MainActivity.user.isAdmin) {
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.menu_profile, menu);
			}
			else {
				if (MainActivity.user.userID != userID) {
					MenuInflater menuInflater = getMenuInflater();
					menuInflater.inflate(R.menu.menu_profile_other, menu);

					MenuItem item = menu.findItem(R.id.icon_report);
					Drawable icon = item.getIcon();
					if (icon != null) {
						// important or else both items are changed!
						icon.mutate();

						// SRC_ATOP tints the icon's visible pixels white and keeps its
						// transparency.
						icon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
		}

		// Returns true even when nothing was inflated, which leaves an empty menu.
		return true;
	}
}
