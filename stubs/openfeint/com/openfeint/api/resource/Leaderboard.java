package com.openfeint.api.resource;

/**
 * Stand-in for OpenFeint's leaderboard, not OpenFeint itself: answers a player's stored score.
 */
public class Leaderboard {
	private final String resourceID;

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}

	public String resourceID() {
		return resourceID;
	}

	public static abstract class GetUserScoreCB {
		public abstract void onSuccess(Score score);

		public abstract void onFailure(String exceptionMessage);
	}

	/** Answers the stored score, or null when the player has none. */
	public void getUserScore(final CurrentUser user, final GetUserScoreCB cb) {
		if (cb == null) {
			return;
		}
		Service.reply(player -> {
			Long stored = Service.scoresOf(user.name).get(resourceID);
			cb.onSuccess(stored == null ? null : new Score(stored, false));
		}, cb::onFailure);
	}
}
