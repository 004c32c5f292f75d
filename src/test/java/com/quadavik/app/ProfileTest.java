/*
 * Exercises ProfileActivity, the account screen and the main screen's picture grid against the
 * test backend. Helpers talk to the server directly: post sends a URL-encoded form and parses the
 * JSON answer, and profile and listUser read a profile or a list entry as a given token's holder
 * sees it. Through them the tests check server-side effects such as visits, likes, reports, blocks
 * and deleted pictures apart from the UI. Activities are opened with the extras a list or a
 * conversation sends, menu waits for the toolbar menu before an action is fired, and reports reads
 * the server's recorded reports by reflection.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadavik.app.activities.AccountActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;

/** Profiles: view, like and chat, report and block, admin actions, own pictures. */
public class ProfileTest extends BackendTest {

	/** A form POST as the app sends it; the answer's JSON. */
	static JSONObject post(String url, String... kv) throws Exception {
		// The opened connection is cast straight to HttpURLConnection, so url must be http or
		// https.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		// kv holds key/value pairs in turn, and an odd count throws ArrayIndexOutOfBoundsException
		// on the last key. Only values are URL-encoded. With no pairs the body is empty.
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		// HttpURLConnection's getInputStream throws for status 400 and up, so error answers
		// checked through this helper must come with a success status.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** A profile as the server gives it to the holder of token (id 0: the own one). */
	static User profile(String token, int id) throws Exception {
		// The token is appended with "&", so the profile URL must already have a query string. An
		// id of 0 asks for the holder's own profile.
		return JSON.fromJson(User.class, post(URLs.getAPIUrl_UserProfile() + "&token=" + token, "profileUserID", "" + id));
	}

	/** Signs in and loads the own profile into MainActivity.user, as the main screen does. */
	String signInLoaded(String email) throws Exception {
		signIn(email);
		// The signed-in user's token is read back from storage and used both for this load and as
		// the return value.
		MainActivity.user = profile(Functions.getAuthCode(context), 0);
		return Functions.getAuthCode(context);
	}

	/** User id as the holder of token's list (search, visitors, liked, ...) gives it; null when not listed. */
	static JSONObject listUser(String token, String action, int id) {
		try {
			// The other lists are reached by swapping the action in the search URL. If that URL
			// did not contain "action=search", the search list would be queried instead.
			JSONArray users = post(URLs.getAPIUrl_UserSearch().replace("action=search", "action=" + action) + "&token=" + token).getJSONArray("users");
			// A linear scan that returns the first entry with a matching userID.
			for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getInt("userID") == id) return users.getJSONObject(i);
			return null;
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so callers, including the polling lambdas
			// through listed, need no throws clause.
			throw new AssertionError(e);
		}
	}

	static boolean listed(String token, String action, int id) {
		return listUser(token, action, id) != null;
	}

	/** Opens a profile with the extras a list (UsersFragment) gives. */
	ProfileActivity openFromList(User u) {
		// A user with no pictures is opened with an empty pictureMedium string.
		Intent intent = new Intent(context, ProfileActivity.class).putExtra("user", u).putExtra("userID", u.userID)
				.putExtra("fullname", u.fullname).putExtra("like", u.like)
				.putExtra("pictureMedium", u.avatar.size() > 0 ? u.avatar.get(0).pictureMedium : "");
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Menu menu(Activity a) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Right after setup the toolbar menu can still be empty, so the helper waits until it has
		// items.
		assertTrue(idleUntil(() -> menu.size() > 0));
		return menu;
	}

	@Test
	public void viewProfileFromListAndFromConversation() throws Exception {
		String token = signInLoaded("max@example.com");
		String anna = server.tokenFor("anna@example.com");
		// Before the profile is opened, user 1 is not among user 2's visitors. Opening it must
		// record the visit.
		assertFalse(listed(anna, "visitors", 1));

		// The search list's user shows at once; about me, details and interests come with the whole profile.
		ProfileActivity fromList = openFromList(JSON.fromJson(User.class, listUser(token, "search", 2)));
		// The name comes from the list's extras, so it is checked without waiting. The texts below
		// need the full profile.
		assertTrue(text(fromList, R.id.profileName).startsWith("Anna, "));
		assertTrue(idleUntil(() -> listed(anna, "visitors", 1)));
		assertTrue(idleUntil(() -> "Painter, runner.".equals(text(fromList, R.id.profileAboutMe))));
		assertEquals("Relationship", text(fromList, R.id.profileDetails));
		assertEquals("Sport, Music, Movies", text(fromList, R.id.profileInterests));

		// A conversation gives only the user's id: the profile is loaded; one the server refuses (greta, deleted) stays empty.
		ProfileActivity refused = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("userID", 7)).setup().get();
		Intent intent = new Intent(context, ProfileActivity.class).putExtra("userID", 4);
		ProfileActivity fromChat = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertTrue(idleUntil(() -> text(fromChat, R.id.profileName).startsWith("Dora, ")));
		// The refused profile is checked only after the other load has arrived, so an empty name
		// is not just a load that is still running.
		assertEquals("", text(refused, R.id.profileName));
		assertEquals("Hamburg", text(fromChat, R.id.profileCity));
		assertEquals("Sailing on weekends.", text(fromChat, R.id.profileAboutMe));
	}

	@Test
	public void likeAndChatFromProfile() throws Exception {
		String token = signInLoaded("max@example.com");
		ProfileActivity p = openFromList(profile(token, 4));
		View like = p.findViewById(R.id.buttonLike);
		like.performClick();
		assertTrue(idleUntil(() -> listed(token, "liked", 4)));
		// This moves the main looper's clock on by 400 ms, so UI work posted with a delay after
		// the like has run before the icon is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(R.drawable.like_active, shadowOf(((android.widget.ImageView) like).getDrawable()).getCreatedFromResId());

		// From a conversation (id only) the loaded user reaches the actions: unlike anna, chat with her.
		Intent intent = new Intent(context, ProfileActivity.class).putExtra("userID", 2);
		ProfileActivity fromChat = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertTrue(idleUntil(() -> text(fromChat, R.id.profileName).startsWith("Anna")));
		fromChat.findViewById(R.id.buttonLike).performClick();
		// The loaded user is already liked, so the same button now takes the like back.
		assertTrue(idleUntil(() -> !listed(token, "liked", 2)));
		fromChat.findViewById(R.id.buttonChat).performClick();
		assertTrue(idleUntil(() -> shadowOf(fromChat).peekNextStartedActivity() != null));
		Intent chat = shadowOf(fromChat).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("userID", 0));
		// Users 1 and 2 already share conversation 1 in the seeded data, and the chat is opened
		// with it.
		assertEquals(1, chat.getIntExtra("conversationID", 0));
		assertEquals("Anna", chat.getStringExtra("fullname"));
		// The chat gets the medium size of the user's first picture.
		assertEquals(profile(token, 2).avatar.get(0).pictureMedium, chat.getStringExtra("profilePicture"));
	}

	@Test
	public void withoutOwnPictureChatAndLikeShowTheNoPictureDialog() throws Exception {
		String token = signInLoaded("eva@example.com");
		ProfileActivity p = openFromList(profile(token, 1));
		p.findViewById(R.id.buttonChat).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each action shows its own headline: chat shows variant 3 and like shows variant 2.
		assertEquals(context.getString(R.string.dialog_no_picture_headline_3), ((TextView) dialog.findViewById(R.id.headline)).getText().toString());
		dialog.dismiss();
		p.findViewById(R.id.buttonLike).performClick();
		assertEquals(context.getString(R.string.dialog_no_picture_headline_2),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.headline)).getText().toString());
		openFromList(profile(token, 4));   // its profile view goes out after anything the taps sent
		String dora = server.tokenFor("dora@example.com");
		// Waiting for this visit gives the earlier taps time to reach the server, so the checks
		// below are meaningful.
		assertTrue(idleUntil(() -> listed(dora, "visitors", 5)));
		assertNull(shadowOf(p).getNextStartedActivity());
		// Neither the chat nor the like may have gone through without an own picture.
		assertFalse(listed(token, "liked", 1));
	}

	/** Checks the reason at position in the report/block dialog and taps its button. */
	static void choose(Dialog dialog, int position) {
		// The report and block dialogs share this list and button. A negative position taps the
		// button with nothing checked.
		ListView list = dialog.findViewById(R.id.listView);
		if (position >= 0) list.setItemChecked(position, true);
		dialog.findViewById(R.id.buttonBlock).performClick();
	}

	@Test
	public void reportAndBlockAUserWithoutPicture() throws Exception {
		String token = signInLoaded("max@example.com");
		ProfileActivity p = openFromList(profile(token, 5));
		Menu menu = menu(p);
		// A viewer without admin rights gets no remove-picture item. The admin test below uses it.
		assertNull(menu.findItem(R.id.item_remove_avatar));

		menu.performIdentifierAction(R.id.icon_report, 0);
		Dialog report = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.report_user_headline), ((TextView) report.findViewById(R.id.subheadline)).getText().toString());
		choose(report, -1);   // nothing chosen: nothing sent, only the next tap's reason arrives
		choose(report, 2);
		assertTrue(finishRequests());   // the answer, not only the server's record, has to arrive
		// Only one record exists, so the tap with nothing chosen sent nothing. List position 2
		// arrives as type 2, from user 1 to user 5.
		assertEquals("[{\"from\":1,\"to\":5,\"type\":2}]", reports());
		AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.report_message), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the report's message closes the profile.
		assertTrue(idleUntil(p::isFinishing));

		ProfileActivity p2 = openFromList(profile(token, 5));
		menu(p2).performIdentifierAction(R.id.item_block, 0);
		choose(ShadowDialog.getLatestDialog(), 1);
		assertTrue(idleUntil(p2::isFinishing));
		// The block toast's text is compared literally.
		assertEquals("User wurde gelöscht", ShadowToast.getTextOfLatestToast());
		// After the block, the server no longer gives user 5's profile to this viewer.
		assertEquals("USER_NOT_FOUND", post(URLs.getAPIUrl_UserProfile() + "&token=" + token, "profileUserID", "5").getString("error"));
	}

	/** The reports the server recorded, as a JSON list. */
	String reports() {
		try {
			return field(field(server, "store"), "reports").toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void adminRemovesAPictureAndBlocks() throws Exception {
		String token = signInLoaded("felix@example.com");
		ProfileActivity p = openFromList(profile(token, 2));
		GridView grid = p.findViewById(R.id.avatars);
		// The admin sees both of the user's pictures. Removing one must shrink the grid and the
		// server's list to one.
		assertEquals(2, grid.getAdapter().getCount());
		menu(p).performIdentifierAction(R.id.item_remove_avatar, 0);
		assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 1));
		assertEquals(1, profile(token, 2).avatar.size());

		// Anna's personal information offers only her name and about me.
		p.findViewById(R.id.buttonPersonalInformation).performClick();
		AccountActivity info = Robolectric.buildActivity(AccountActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("Anna", text(info, R.id.accountFullname));
		// For another user's information these rows are hidden, which leaves the name and about
		// me.
		for (int row : new int[] {R.id.accountInterests, R.id.accountNotifications, R.id.accountChangePassword, R.id.accountDeleteAccount}) {
			assertEquals(View.GONE, info.findViewById(row).getVisibility());
		}

		menu(p).performIdentifierAction(R.id.item_block, 0);
		choose(ShadowDialog.getLatestDialog(), 0);
		assertTrue(idleUntil(p::isFinishing));
		// Block reason 0 from an admin locks the account, so its login answers ACCOUNT_BLOCKED.
		assertEquals("ACCOUNT_BLOCKED", post(URLs.getAPIUrl_Login(), "user", "anna@example.com", "password", "anna12345").getString("error"));
	}

	@Test
	public void ownPicturesAreAddedAndRemovedOnPage3() throws Exception {
		signIn("max@example.com");
		// The controller is kept so the screen can be paused and resumed at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertTrue(idleUntil(() -> MainActivity.user != null && main.viewpager.getAdapter() != null));
		main.viewpager.setCurrentItem(3);
		assertTrue(idleUntil(() -> main.findViewById(R.id.avatars) != null));
		GridView grid = main.findViewById(R.id.avatars);
		// The grid shows one cell per picture plus an empty upload slot. Here that is 2 pictures
		// plus 1 slot, 4 cells after the add, and 3 again after the removal.
		assertTrue(idleUntil(() -> grid.getChildCount() == 3));

		// The empty last slot opens the system's picker; the picker hands back a small PNG.
		grid.getChildAt(2).findViewById(R.id.upload).performClick();
		// Only peekNextStartedActivityForResult keeps the request details that receiveResult needs
		// to deliver the picked file.
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = File.createTempFile("picked", ".png");
		// The temporary file is removed when the JVM exits.
		png.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(png)) {
			out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
		}
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(idleUntil(() -> MainActivity.user.avatar.size() == 3 && grid.getAdapter().getCount() == 4));
		assertEquals(3, profile(Functions.getAuthCode(context), 0).avatar.size());

		// A long press on a picture shows its remove button.
		View first = grid.getChildAt(0);
		first.findViewById(R.id.pictureLarge).performLongClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.remove).getVisibility());
		first.findViewById(R.id.remove).performClick();
		assertTrue(idleUntil(() -> MainActivity.user.avatar.size() == 2 && grid.getAdapter().getCount() == 3));
		// The cell that showed the third picture is now the empty slot, with its add icon back.
		assertNotNull(((ImageView) grid.getChildAt(2).findViewById(R.id.placeholder)).getDrawable());
		// The server's first picture must now be the one with ID 2.
		assertEquals(2, profile(Functions.getAuthCode(context), 0).avatar.get(0).ID);

		main.findViewById(R.id.buttonPersonalInformation).performClick();
		// Only the started activity is checked. The name change is then saved by a direct POST.
		assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// What the personal information saved shows once the main screen resumes.
		post(URLs.getAPIUrl_SaveFullname() + "&token=" + Functions.getAuthCode(context), "fullname", "Maximilian");
		// Pausing and resuming makes the screen show the server's current profile.
		controller.pause().resume();
		assertTrue(idleUntil(() -> text(main, R.id.profileName).startsWith("Maximilian, ")));
	}
}
