package com.dratetec.rugbynations10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.openfeint.api.resource.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, scores and achievements, and the OpenFeint screens, through the renderer's java* calls. */
@RunWith(RobolectricTestRunner.class)
public class OpenFeintTest extends GameTestBase {
	private final int[] scores = new int[DemoRenderer.NUM_LEADERBOARDS];
	private final int[] achievements = new int[DemoRenderer.NUM_ACHIEVEMENTS];

	private void signIn(DemoRenderer game, String player) {
		System.setProperty("openfeint.user", player);
		game.javaOpenFeintInit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void signInFlagsTheFirstPlayerAndReplacesForAnother() {
		assertFalse(renderer.javaLoggedIn());
		signIn(renderer, "Alice");
		assertTrue(renderer.javaLoggedIn());
		assertTrue(renderer.javaNetworkConnected());
		assertTrue(renderer.javaOFUserChanged());
		// The user-changed flag reads true once and then false.
		assertFalse(renderer.javaOFUserChanged());
		assertFalse(renderer.javaOFGetReplaceType());
		assertEquals("Alice", DemoRenderer.readLastUser(activity));

		// The activity is rebuilt in the same process, so the stored last user is still Alice when
		// Bob signs in.
		controller.pause().stop().destroy();
		DemoActivity again = Robolectric.buildActivity(DemoActivity.class).setup().get();
		DemoRenderer game = ((DemoGLSurfaceView) again.findViewById(0xFFAAAAFF)).mRenderer;
		signIn(game, "Bob");
		// A different player from the stored one sets the replace type instead of the user-changed
		// flag.
		assertTrue(game.javaOFGetReplaceType());
		assertFalse(game.javaOFUserChanged());
		assertEquals("Bob", DemoRenderer.readLastUser(again));
	}

	@Test public void submittedScoresAndAchievementsAreCollected() {
		signIn(renderer, "Carol");
		renderer.javaSubmitScore(0, 40, false);
		renderer.javaSubmitScore(0, 0, true);
		renderer.javaSubmitScore(1, 250, false);
		renderer.javaSubmitAchievement(3, false);
		// This id is not one of the game's own; the final array shows only index 3, so it is not
		// collected.
		new Achievement("999999", false).unlock(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(renderer.javaOFGetNewScores());
		// Like the user flag, the new-scores flag clears when read.
		assertFalse(renderer.javaOFGetNewScores());
		assertTrue(renderer.javaLoggedIn());
		assertEquals(2, renderer.javaGetScoresPoll(scores, achievements));
		// Polling again without idling still gives 2, because the posted replies have not yet run;
		// after idling it gives 3.
		assertEquals(2, renderer.javaGetScoresPoll(scores, achievements));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, renderer.javaGetScoresPoll(scores, achievements));
		assertArrayEquals(new int[] { 40, 250 }, scores);
		int[] unlocked = new int[DemoRenderer.NUM_ACHIEVEMENTS];
		unlocked[3] = 1;
		assertArrayEquals(unlocked, achievements);
	}

	@Test public void failedRepliesAreAskedAgainAndOfflinePollsFail() {
		signIn(renderer, "Dave");
		renderer.javaSubmitScore(0, 75, true);
		shadowOf(Looper.getMainLooper()).idle();
		renderer.javaOFGetNewScores();
		assertEquals(2, renderer.javaGetScoresPoll(scores, achievements));

		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, polls return -1 and the pending replies fail when the Looper
		// runs.
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(renderer.javaNetworkConnected());
		assertEquals(-1, renderer.javaGetScoresPoll(scores, achievements));

		shadowOf(network).setActiveNetworkInfo(online);
		assertEquals(2, renderer.javaGetScoresPoll(scores, achievements));
		// Once back online, the failed requests are asked again: the poll is back at 2 with
		// nothing filled, and the next idle brings 75.
		assertArrayEquals(new int[] { 0, 0 }, scores);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, renderer.javaGetScoresPoll(scores, achievements));
		assertArrayEquals(new int[] { 75, 0 }, scores);
	}

	@Test public void screensOpenTheDashboard() {
		printed();
		renderer.javaOpenDashBoard();
		renderer.javaOpenLeaderboard(DemoRenderer.leaderboards_list[1]);
		assertEquals("openfeint: dashboard\nopenfeint: dashboard leaderboard 550294\n", printed());
	}
}
