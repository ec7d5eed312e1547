package com.openfeint.api.resource;

import java.util.Map;

/**
 * Stand-in for OpenFeint's score, not OpenFeint itself. A submitted score replaces the stored one
 * when replace is set; otherwise the higher of the two stays.
 */
public class Score {
	public long score;
	private final boolean replace;

	public Score(long score, boolean replace) {
		this.score = score;
		this.replace = replace;
	}

	public static abstract class SubmitToCB {
		public abstract void onSuccess();

		public abstract void onFailure(String exceptionMessage);
	}

	public void submitTo(final Leaderboard leaderboard, final SubmitToCB cb) {
		Service.reply(player -> {
			Map<String, Long> stored = Service.scoresOf(player);
			Long old = stored.get(leaderboard.resourceID());
			if (replace || old == null || score > old) {
				stored.put(leaderboard.resourceID(), score);
			}
			if (cb != null) {
				cb.onSuccess();
			}
		}, cb == null ? null : cb::onFailure);
	}
}
