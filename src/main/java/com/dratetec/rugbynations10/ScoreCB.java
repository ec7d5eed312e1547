/*
 * Records one leaderboard's reply in DemoRenderer's shared arrays: a success stores the score (0
 * if none), a failure stores -1, and both count as a reply.
 */
package com.dratetec.rugbynations10;

import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

class ScoreCB extends Leaderboard.GetUserScoreCB {
	int leaderboard_id;

	public ScoreCB(int id) {
		leaderboard_id = id;
	}

	public void onSuccess(Score object) {
		long score = 0;
		if (object != null) {
			score = object.score;
		}
		DemoRenderer.m_collectedScore[leaderboard_id] = score;
		DemoRenderer.m_collectedScores++;
	}

	public void onFailure(String msg) {
		DemoRenderer.m_collectedScore[leaderboard_id] = -1;
		DemoRenderer.m_collectedScores++;
	}
}
