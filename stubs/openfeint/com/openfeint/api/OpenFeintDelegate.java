package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;

/**
 * Stand-in for OpenFeint's delegate, not OpenFeint itself: told when a player has signed in.
 */
public abstract class OpenFeintDelegate {
	public void userLoggedIn(CurrentUser user) {
	}
}
