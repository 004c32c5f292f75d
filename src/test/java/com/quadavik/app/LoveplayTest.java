/*
 * Robolectric tests of LoveplayFragment's card stack inside MainActivity, covering liking and
 * matching, the dialog for a user without a picture, page loading while cards are swiped, a
 * retried page load, and the CircleTransform bitmaps. start() signs in, builds the activity, waits
 * for the fragment and its top card, and keeps the activity, fragment and stack in fields. tap()
 * presses a button on the top card and advances the clock so the card leaves the stack.
 */
package com.quadavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.fragments.LoveplayFragment;
import com.quadavik.app.util.CircleTransform;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Loveplay cards: max has clara (who likes him), eva has no picture, paul has the 45 women of Munich. */
public class LoveplayTest extends BackendTest {
	MainActivity main;
	LoveplayFragment loveplay;
	CardStackView stack;

	@Before
	public void resetStatics() {
		// The fragment instance is kept in a static field; clearing it makes getInstance() return
		// only this test's fragment.
		LoveplayFragment.loveplayFragment = null;
	}

	void start(String email) {
		signIn(email);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> LoveplayFragment.getInstance() != null));
		loveplay = LoveplayFragment.getInstance();
		stack = loveplay.getView().findViewById(R.id.activity_main_card_stack_view);
		// The test waits for a top card, so there are cards to tap.
		assertTrue(idleUntil(() -> stack.getTopView() != null));
	}

	/** Taps the top card's like or dislike button and lets the card fly out. */
	void tap(int button) {
		stack.getTopView().findViewById(button).performClick();
		// 700 ms of main-looper time lets the card's swipe-out finish before the top index is
		// read.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
	}

	boolean emptyStateShows() {
		return loveplay.getView().findViewById(R.id.nothingToShow).getVisibility() == View.VISIBLE;
	}

	@Test
	public void likingACardSendsTheLikeAMutualLikeMatchesAndTheEmptyStateFollows() {
		start("max@example.com");
		// Max's stack holds a single card, Clara's.
		assertEquals(1, loveplay.userList.size());
		assertTrue(((TextView) stack.getTopView().findViewById(R.id.fullname)).getText().toString().startsWith("Clara, "));
		assertFalse(emptyStateShows());

		// Tapping the card itself opens the profile of its user, with userID 3.
		stack.getTopView().performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("userID", 0));

		// clara liked max before: his like makes a match; the stack ran out, the next page finds nobody
		tap(R.id.like);
		// A top index of 1 is past the only card.
		assertEquals(1, stack.getTopIndex());
		assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && emptyStateShows()));
		// The toast text is the match string formatted with the matched user's name.
		assertEquals(context.getString(R.string.notification_match_text, "Clara"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutOwnPictureTheDialogLeadsToTheOwnProfile() {
		start("eva@example.com");
		// Without her own picture, eva's like does not move the stack: the top index stays 0 and a
		// dialog shows.
		tap(R.id.like);
		assertEquals(0, stack.getTopIndex());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.buttonUpload).performClick();
		assertFalse(dialog.isShowing());
		// The upload button closes the dialog and switches the view pager to page 3.
		assertEquals(3, main.viewpager.getCurrentItem());
	}

	@Test
	public void theNextPageIsAskedForEveryTwentyCardsAndItsCardsFollow() {
		start("paul@example.com");
		// The first load fills the stack with 40 of the 45 women.
		assertEquals(40, loveplay.userList.size());
		for (int i = 1; i <= 45; i++) {
			// The 41st card, the first from the second page, is on top before the 41st dislike.
			if (i == 41) assertTrue(((TextView) stack.getTopView().findViewById(R.id.fullname)).getText().toString().startsWith("Lena 41, "));
			tap(R.id.dislike);
			// Each dislike moves the top index on by exactly one.
			assertEquals(i, stack.getTopIndex());
			if (i == 20) {
				// the page after the first 40 holds the last five, though 20 were disliked since the first page
				assertTrue(idleUntil(() -> loveplay.skip == 60));
				// 40 + 5 = 45: the second page added only the five not yet loaded.
				assertEquals(45, loveplay.userList.size());
			}
		}
		// After all 45 dislikes the empty state shows and the list still holds 45, so no further
		// cards arrived.
		assertTrue(idleUntil(this::emptyStateShows));
		assertEquals(45, loveplay.userList.size());
	}

	@Test
	public void aRetriedPageJoinsTheStackWithoutBringingBackSwipedCards() {
		start("paul@example.com");
		// 19 dislikes, then the 20th, the one that asks for the next page, runs inside
		// unreachable().
		for (int i = 1; i < 20; i++) tap(R.id.dislike);
		unreachable(() -> tap(R.id.dislike));
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The alert dialog's positive button retries the page load.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> loveplay.userList.size() == 45));
		// After the retry, the top index stays at 20 with the 21st woman on top, so the 20 swiped
		// cards did not return.
		assertEquals(20, stack.getTopIndex());
		assertTrue(((TextView) stack.getTopView().findViewById(R.id.fullname)).getText().toString().startsWith("Lena 21, "));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void circlePicturesAreCenteredCropsKeyedByTheirLook() {
		// A border without shadow rings the middle: 42 px left and right of the centre.
		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// A plain 100x100 red square makes any green pixel come from the border.
		red.eraseColor(Color.RED);
		Bitmap ring = new CircleTransform(context, true, 10, Color.GREEN, false, 0, 0, -1).transform(red);
		// Both points on the horizontal middle line fall inside the 10 px green border.
		assertEquals(Color.GREEN, ring.getPixel(7, 50));
		assertEquals(Color.GREEN, ring.getPixel(92, 50));

		// A small 80x60 picture, red left and blue right, grows from its centred square.
		Bitmap halves = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		halves.eraseColor(Color.RED);
		// Columns 40 to 79 turn blue, so the left half is red and the right half blue.
		for (int x = 40; x < 80; x++) for (int y = 0; y < 60; y++) halves.setPixel(x, y, Color.BLUE);
		// The centred 60x60 square covers x 10 to 69: red 10 to 39, blue 40 to 69. Scaled to the
		// 120 passed last, that is a factor of 2, so red covers x 0 to 59 and blue 60 to 119. That
		// puts x 50 in red and x 70 in blue.
		Bitmap grown = new CircleTransform(context, false, 0, 0, false, 0, 0, 120).transform(halves);
		assertEquals(Color.RED, grown.getPixel(50, 60));
		assertEquals(Color.BLUE, grown.getPixel(70, 60));

		// Two transforms differing only in border colour must give different key() values, the
		// cache key of a Picasso Transformation, so their results are not mixed up.
		assertFalse(new CircleTransform(context, true, 5, Color.WHITE, true, 10, 0, false, 1, 0).key()
				.equals(new CircleTransform(context, true, 5, Color.RED, true, 10, 0, false, 1, 0).key()));
	}
}
