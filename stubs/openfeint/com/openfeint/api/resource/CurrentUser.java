package com.openfeint.api.resource;

/**
 * Stand-in for OpenFeint's signed-in player, not OpenFeint itself.
 */
public class CurrentUser {
	public final String name;

	public CurrentUser(String name) {
		this.name = name;
	}
}
