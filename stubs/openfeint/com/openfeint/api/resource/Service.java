package com.openfeint.api.resource;

import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.OpenFeint;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Stand-in for the OpenFeint service, not OpenFeint itself: keeps each player's leaderboard scores
 * and unlocked achievements in memory while the program runs.
 */
class Service {
	static final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
	static final Map<String, TreeSet<String>> unlocked = new HashMap<String, TreeSet<String>>();

	/** The signed-in player's name, or null when signed out or offline. */
	static String player() {
		if (!OpenFeint.isUserLoggedIn() || !OpenFeint.isNetworkConnected()) {
			return null;
		}
		return OpenFeint.getCurrentUser().name;
	}

	static Map<String, Long> scoresOf(String player) {
		return scores.computeIfAbsent(player, p -> new HashMap<String, Long>());
	}

	static TreeSet<String> unlockedOf(String player) {
		return unlocked.computeIfAbsent(player, p -> new TreeSet<String>());
	}

	/**
	 * Carries out a request later on the main thread, as the service answered: answer gets the
	 * player's name while one is signed in and online; otherwise failure, when given, the reason.
	 */
	static void reply(final Consumer<String> answer, final Consumer<String> failure) {
		new Handler(Looper.getMainLooper()).post(() -> {
			String player = player();
			if (player != null) {
				answer.accept(player);
			} else if (failure != null) {
				failure.accept("not signed in or offline");
			}
		});
	}
}
