/*
 * Unlock and list answer later on the main Looper through Service.reply, per signed-in online
 * player; the constructor ignores replace.
 */
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for OpenFeint's achievement, not OpenFeint itself: unlocks it for the signed-in player
 * and lists the player's unlocked ones.
 */
public class Achievement {
	public boolean isUnlocked;
	private final String resourceID;

	public Achievement(String resourceID, boolean replace) {
		this.resourceID = resourceID;
	}

	public String resourceID() {
		return resourceID;
	}

	public static abstract class UnlockCB {
		public abstract void onSuccess();

		public abstract void onFailure(String exceptionMessage);
	}

	public static abstract class ListCB {
		public abstract void onSuccess(List<Achievement> achievements);

		public abstract void onFailure(String exceptionMessage);
	}

	public void unlock(final UnlockCB cb) {
		Service.reply(player -> {
			Service.unlockedOf(player).add(resourceID);
			isUnlocked = true;
			if (cb != null) {
				cb.onSuccess();
			}
		}, cb == null ? null : cb::onFailure);
	}

	public static void list(final ListCB cb) {
		if (cb == null) {
			return;
		}
		Service.reply(player -> {
			List<Achievement> list = new ArrayList<Achievement>();
			for (String id : Service.unlockedOf(player)) {
				Achievement a = new Achievement(id, false);
				a.isUnlocked = true;
				list.add(a);
			}
			cb.onSuccess(list);
		}, cb::onFailure);
	}
}
