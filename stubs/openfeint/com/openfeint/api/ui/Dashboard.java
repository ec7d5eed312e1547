package com.openfeint.api.ui;

/**
 * Stand-in for OpenFeint's own screens, not OpenFeint itself: prints what would be shown.
 */
public class Dashboard {
	public static void open() {
		System.out.println("openfeint: dashboard");
	}

	public static void openLeaderboard(String leaderboardID) {
		System.out.println("openfeint: dashboard leaderboard " + leaderboardID);
	}
}
