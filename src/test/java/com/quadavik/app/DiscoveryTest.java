/*
 * Robolectric tests of MainActivity's bottom-bar pages, run against the backend data that
 * BackendTest serves for the signed-in account: badge counts and credits, the search grid with
 * paging and unlocking, the search filter, and the news tabs. Each test signs in through start(),
 * which builds the activity and waits for its view pager. searchList() or loaded() then wait for a
 * UsersFragment to finish loading and return its RecyclerView, which names() and assertNames()
 * read. The UsersFragment and NewsFragment instances and loaded flags live in static fields that
 * outlive a test, so resetStatics() clears them before every test.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.adapters.UsersAdapter;
import com.quadavik.app.classes.User;
import com.quadavik.app.classes.UserSearch;
import com.quadavik.app.fragments.NewsFragment;
import com.quadavik.app.fragments.UsersFragment;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Main screen, search with its filter, and the news lists, with max (Berlin) and paul (Munich, 45 women around). */
public class DiscoveryTest extends BackendTest {

	@Before
	public void resetStatics() {
		// Without this reset, getSearchInstance() and the other getters could return a fragment
		// from an earlier test's activity. The loaded flags must also start false, because
		// newsListsShowCountsAndSeenTabsDropTheBadges asserts that only the visitors list has
		// loaded.
		UsersFragment.usersSearchFragment = UsersFragment.usersVisitorsFragment = null;
		UsersFragment.usersLikesFragment = UsersFragment.usersMatchesFragment = null;
		UsersFragment.usersVisitorsLoaded = UsersFragment.usersMatchesLoaded = false;
		NewsFragment.newsFragment = null;
	}

	/** The Picasso of an earlier test no longer answers here: a test that needs its answers starts a new one. */
	static void freshPicasso() throws Exception {
		// Clearing Picasso's private static singleton field makes the next lookup of the shared
		// instance build a new one for this test's context.
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	/**
	 * setup() drives the activity through its lifecycle up to resumed. The pages exist only once
	 * the view pager has an adapter, so the test waits for that; assertTrue fails the test if
	 * idleUntil gives up.
	 */
	MainActivity start(String email) {
		signIn(email);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> main.viewpager.getAdapter() != null));
		return main;
	}

	static RecyclerView loaded(UsersFragment list) {
		// The RecyclerView is read only after userLoaded is set, so its rows reflect the server's
		// answer.
		assertTrue(idleUntil(() -> list.userLoaded));
		return (RecyclerView) list.getView().findViewById(R.id.userList2);
	}

	static RecyclerView searchList() {
		// The search fragment may appear after the activity is set up, so its instance is awaited
		// before waiting for its load.
		assertTrue(idleUntil(() -> UsersFragment.getSearchInstance() != null));
		return loaded(UsersFragment.getSearchInstance());
	}

	/** The first names on the user tiles laid out (ad tiles have none). */
	static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<>();
		// Only children currently laid out are read, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.fullname);
			// A tile text such as "Eva, 25" splits on the comma to give "Eva"; ad tiles have no
			// fullname view and are skipped.
			if (name != null) names.add(name.getText().toString().split(",")[0]);
		}
		return names;
	}

	static void assertNames(RecyclerView list, String... expected) {
		// The idleUntil result is ignored on purpose: the assertEquals that follows reports
		// expected against actual lists when the wait times out.
		idleUntil(() -> names(list).equals(Arrays.asList(expected)));
		assertEquals(Arrays.asList(expected), names(list));
	}

	static TextView badge(MainActivity main, int tab) {
		// The first child of a bottom-bar tab is read as that tab's badge.
		return (TextView) main.bottomBar.getTabAtPosition(tab).getChildAt(0);
	}

	static TextView actionBarView(MainActivity main, int id) {
		// The credits text and the filter button both sit in the support action bar's custom view.
		return (TextView) main.getSupportActionBar().getCustomView().findViewById(id);
	}

	@Test
	public void mainScreenSwitchesPagesAndShowsCreditsAndUnseenCounts() {
		MainActivity main = start("max@example.com");
		// news: clara's like, the match with anna, dora's visit; messages: anna's answer, clara's request
		assertTrue(idleUntil(() -> badge(main, 2).getVisibility() == View.VISIBLE && badge(main, 4).getVisibility() == View.VISIBLE));
		assertEquals("3", badge(main, 2).getText().toString());
		assertEquals("2", badge(main, 4).getText().toString());
		// Tab 1 has nothing unseen, so its badge stays hidden rather than showing 0.
		assertEquals(View.GONE, badge(main, 1).getVisibility());
		// The credits text is the count, a space and the credits string, so 100 here is max's
		// starting balance.
		assertEquals("100 " + context.getString(R.string.credits), actionBarView(main, R.id.textCredits).getText().toString());

		// A bottom-bar tab click moves the view pager to the page with the same index.
		main.bottomBar.getTabAtPosition(1).performClick();
		assertEquals(1, main.viewpager.getCurrentItem());
		main.bottomBar.getTabAtPosition(4).performClick();
		assertEquals(4, main.viewpager.getCurrentItem());

		actionBarView(main, R.id.textCredits).performClick();
		// getNextStartedActivity() takes the intent from the shadow's queue, so the credits tap
		// must have started UpgradeActivity.
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchShowsFoundUsersAndOpensThemUnlockingForCredits() {
		MainActivity main = start("max@example.com");
		RecyclerView list = searchList();
		// The list holds only three users, so no ad tile comes before them and child indexes 1 and
		// 2 equal adapter positions.
		assertNames(list, "Eva", "Anna", "Clara");

		// anna (a match) is unlocked: the tap opens her profile
		list.getChildAt(1).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// userID 2 is the id sent for the second tile.
		assertEquals(2, profile.getIntExtra("userID", 0));

		// clara is locked: the tap spends 20 credits on her, after that her profile opens
		list.getChildAt(2).performClick();
		// 100 credits − 20 for the unlock = 80, shown both in the user object and in the action
		// bar.
		assertTrue(idleUntil(() -> MainActivity.user.credits == 80));
		assertEquals("80 " + context.getString(R.string.credits), actionBarView(main, R.id.textCredits).getText().toString());
		// Null proves the unlocking tap started no activity, since the earlier profile intent was
		// already taken from the queue.
		assertNull(shadowOf(main).getNextStartedActivity());
		list.getChildAt(2).performClick();
		// After the unlock, a second tap on the same tile opens her profile, with userID 3.
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("userID", 0));
	}

	@Test
	public void searchPagesShowOnePageAScrollAndPullToRefreshStartsOver() throws Exception {
		start("paul@example.com");
		UsersFragment search = UsersFragment.getSearchInstance();
		RecyclerView list = searchList();
		GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
		// 30 women and, without premium, an ad row after every ten of them
		assertEquals(33, list.getAdapter().getItemCount());

		// the end of the first page loads the second, which shows on scrolling on
		list.scrollBy(0, 100000);
		// 45 women plus ad rows after the 10th, 20th, 30th and 40th give 45 + 4 = 49 items.
		assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 49));
		list.scrollBy(0, 100000);
		// The last of 49 positions is 48, so the second scroll reached the end of both pages.
		assertEquals(48, grid.findLastVisibleItemPosition());
		List<String> shown = names(list);
		assertEquals("Lena 45", shown.get(shown.size() - 1));

		// pull to refresh (the pull ends in the layout's listener; its animation does not run here):
		// the first page again, and one scroll to its end loads one page, from 30 on
		RecyclerView.Adapter<?> before = list.getAdapter();
		// A pull cannot be simulated, so the SwipeRefreshLayout's private mListener is read by
		// reflection and called directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(search.getView().findViewById(R.id.swiperefresh));
		refresh.onRefresh();
		// Requiring a new adapter object, and not only 33 items, shows the list was rebuilt from
		// the first page rather than trimmed.
		assertTrue(idleUntil(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 33));
		list.scrollBy(0, 100000);
		assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 49));
		// A skip of 30 after one more page shows the refresh restarted the count instead of
		// continuing past the 45 already loaded.
		assertEquals(30, search.skip);
	}

	@Test
	public void aTileReusedAfterAnUnlockActsForItsNewUser() throws Exception {
		// Without a fresh Picasso, the picture load this test waits for would not hand back its
		// result.
		freshPicasso();
		MainActivity main = start("paul@example.com");
		RecyclerView list = searchList();
		View tile = list.getChildAt(0);
		// The listener the tile has before unlocking is kept; a different listener later means the
		// tile switched to opening the profile.
		View.OnClickListener own = shadowOf(tile).getOnClickListener();
		tile.performClick();
		// unlocked (20 credits); once her picture has loaded the tile opens her profile
		assertTrue(idleUntil(() -> MainActivity.user.credits == 80));
		// (Picasso hands its results over after a delay: let the clock run too)
		for (int i = 0; i < 200 && shadowOf(tile).getOnClickListener() == own; i++) {
			// Each round advances the main looper's clock by 100 ms and sleeps 25 ms of real time
			// for Picasso's background work, for at most 200 rounds or until the listener changes.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue(shadowOf(tile).getOnClickListener() != own);

		// scrolled on, the tile shows another (locked) woman: a tap unlocks her, not opens the first
		for (int i = 0; i < 20 && (tile.getParent() != list || list.getChildAdapterPosition(tile) <= 0); i++) {
			list.scrollBy(0, 150);
		}
		assertTrue(list.getChildAdapterPosition(tile) > 0);
		tile.performClick();
		// 80 − 20 = 60: the recycled tile's tap unlocked its new user rather than opening the
		// first woman's profile.
		assertTrue(idleUntil(() -> MainActivity.user.credits == 60));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void searchFilterIsSavedAndTheListReloadsWithIt() {
		MainActivity main = start("max@example.com");
		RecyclerView list = searchList();
		assertNames(list, "Eva", "Anna", "Clara");

		actionBarView(main, R.id.buttonFilter).performClick();
		// Idling lets the fragment transaction put the filter fragment into
		// framelayout_searchfilter.
		ShadowLooper.idleMainLooper();
		View filter = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_searchfilter).getView();
		// The male checkbox and the second orientation option are read back later as GenderMale
		// true and SexualOrientation 1.
		filter.findViewById(R.id.checkBoxMale).performClick();
		filter.findViewById(R.id.sexualOrientation2).performClick();
		((CrystalRangeSeekbar) filter.findViewById(R.id.seekbarAge)).setMinStartValue(30).setMaxStartValue(40).apply();
		((CrystalSeekbar) filter.findViewById(R.id.seekbarDistance)).setMinStartValue(40).apply();
		// The distance label follows the seekbar's value of 40.
		assertEquals("<= 40", ((TextView) filter.findViewById(R.id.textDistanceMax)).getText().toString());
		// The location row starts an activity for a result; the test answers that same intent with
		// RESULT_OK and Place Autocomplete's name, latitude and longitude extras.
		filter.findViewById(R.id.linearLayoutSearchLocation).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PlaceAutocomplete.EXTRA_NAME, "Potsdam").putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 52.3906)
				.putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, 13.0645));
		assertEquals("Potsdam", ((TextView) filter.findViewById(R.id.textviewCity)).getText().toString());

		// closing the filter saves it and reloads the list: men into men, 30 to 40, within 40 km of Potsdam
		actionBarView(main, R.id.buttonFilter).performClick();
		assertNames(list, "Felix");

		// the next start reads it back from the server
		MainActivity.user = null;
		start("max@example.com");
		assertTrue(idleUntil(() -> MainActivity.user != null));
		UserSearch saved = MainActivity.user.userSearch;
		// The order is AgeFrom, AgeTo, RadiusTo, SexualOrientation, matching 30 to 40 years within
		// 40 km.
		assertEquals(Arrays.asList(30, 40, 40, 1), Arrays.asList(saved.AgeFrom, saved.AgeTo, saved.RadiusTo, saved.SexualOrientation));
		assertTrue(saved.GenderMale);
		assertFalse(saved.GenderFemale);
		assertEquals(52.3906, saved.Lat, 1e-6);
		assertEquals(13.0645, saved.Lng, 1e-6);
		// The saved address is the place name followed by ", ,".
		assertEquals("Potsdam, ,", saved.AddressName);
	}

	@Test
	public void theFilterOpensAndClosesForAUserWithoutASearchFilter() {
		MainActivity main = start("max@example.com");
		searchList();
		// A filter that is null after loading checks that opening and closing cope with a missing
		// filter.
		MainActivity.user.userSearch = null;
		actionBarView(main, R.id.buttonFilter).performClick();
		ShadowLooper.idleMainLooper();
		actionBarView(main, R.id.buttonFilter).performClick();
		ShadowLooper.idleMainLooper();
		// After one open and one close, the back stack is empty and no filter fragment remains.
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.framelayout_searchfilter));
	}

	@Test
	public void newsListsShowCountsAndSeenTabsDropTheBadges() {
		MainActivity main = start("max@example.com");
		// The badge on tab 2 totals 1 visitor + 1 like + 1 match = 3.
		assertTrue(idleUntil(() -> "3".equals(badge(main, 2).getText().toString())));
		main.bottomBar.getTabAtPosition(2).performClick();
		// The visitors list fragment exists only after the news page is opened.
		assertTrue(idleUntil(() -> UsersFragment.getUsersVisitorsFragment() != null));
		assertNames(loaded(UsersFragment.getUsersVisitorsFragment()), "Dora");
		// Only the visible visitors tab has loaded; the matches flag stays false until that tab is
		// chosen.
		assertTrue(UsersFragment.usersVisitorsLoaded);
		assertFalse(UsersFragment.usersMatchesLoaded);
		TabLayout tabs = NewsFragment.getInstance().getView().findViewById(R.id.sliding_tabs);
		// Arguments are tab, count and badge: visitors 1/1, likes 2/1, matches 1/1.
		assertTab(tabs, 0, "1", "1");
		assertTab(tabs, 1, "2", "1");
		assertTab(tabs, 2, "1", "1");

		// opening likes marks likes and (left) visitors seen
		tabs.getTabAt(1).select();
		// With likes and visitors seen, only the unseen match is left, so the badge drops from 3
		// to 1.
		assertTrue(idleUntil(() -> "1".equals(badge(main, 2).getText().toString())));
		assertNames(loaded(UsersFragment.getUsersLikesFragment()), "Clara", "Anna");
		assertTab(tabs, 0, "1", null);
		assertTab(tabs, 1, "2", null);

		tabs.getTabAt(2).select();
		// Seeing matches leaves nothing unseen, so the badge hides.
		assertTrue(idleUntil(() -> badge(main, 2).getVisibility() == View.GONE));
		assertNames(loaded(UsersFragment.getUsersMatchesFragment()), "Anna");
		assertTrue(UsersFragment.usersMatchesLoaded);
		assertTab(tabs, 2, "1", null);

		// the server keeps them seen
		MainActivity.user = null;
		start("max@example.com");
		assertTrue(idleUntil(() -> MainActivity.user != null));
		// A sum of zero over the three counters read back from the server shows the seen state was
		// stored there.
		assertEquals(0, MainActivity.user.countNotificationsLikesOfProfile + MainActivity.user.countNotificationsMatchOfProfile
				+ MainActivity.user.countNotificationsVisitorsOfProfile);
	}

	@Test
	public void theUsersGridShowsAUserAsAUserCell() {
		// A plain Activity is enough, since the adapter is used here without MainActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UsersAdapter grid = new UsersAdapter(activity);
		User anna = new User();
		anna.fullname = "Anna";
		anna.avatar = new ArrayList<>();
		grid.add(anna);
		// getView with a null convertView makes the adapter inflate a new cell.
		View cell = grid.getView(0, null, new FrameLayout(activity));
		assertEquals("Anna", ((TextView) cell.findViewById(R.id.fullname)).getText().toString());
	}

	/** A news tab's count and its badge (null: hidden). */
	static void assertTab(TabLayout tabs, int position, String count, String badge) {
		// Each news tab carries a custom view holding the count and badge TextViews.
		View tab = tabs.getTabAt(position).getCustomView();
		assertEquals(count, ((TextView) tab.findViewById(R.id.count)).getText().toString());
		TextView b = tab.findViewById(R.id.badge);
		// A hidden badge compares as null, so callers pass null for "no badge".
		assertEquals(badge, b.getVisibility() == View.VISIBLE ? b.getText().toString() : null);
	}
}
