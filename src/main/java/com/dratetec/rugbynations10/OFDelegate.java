/*
 * Handles an OpenFeint login by comparing the user with the name saved in the "lastuser" file,
 * setting DemoRenderer's replace or submit flags and asking for fresh scores. setActivity must be
 * called before the first login so the file can be read.
 */
package com.dratetec.rugbynations10;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.CurrentUser;

class OFDelegate extends OpenFeintDelegate {
	private static DemoActivity activity;
	public static boolean m_getNewScores;
	public static String uname;
	private boolean readLU = false;

	public static void setActivity(DemoActivity act) {
		activity = act;
	}

	@Override
	public void userLoggedIn(CurrentUser user) {
		
		if (!readLU) {
			uname = DemoRenderer.readLastUser(activity);
			readLU = true;
		}

		// A stored name that differs means a user change and sets score replacement; the same
		// user, or no stored name, marks a user submit instead.
		if ((uname != null) && (user.name.equals(uname) == false)) {
			// changed user
			DemoRenderer.m_scoreReplace = true;
		} else {
			DemoRenderer.m_userSubmit = true;
			DemoRenderer.m_scoreReplace = false;
		}

		DemoRenderer.writeLastUser(activity, user.name);

		uname = user.name;

		m_getNewScores = true;
	}
}
