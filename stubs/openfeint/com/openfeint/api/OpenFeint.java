package com.openfeint.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;

/**
 * Stand-in for the OpenFeint SDK's entry point, not OpenFeint itself: the sign-in is a plain local
 * one. login() signs in the player named by the system property openfeint.user ("Player" when it
 * is not set) and then tells the delegate, later, on the main thread. A new initialization starts
 * signed out, as a new start of the program would.
 */
public class OpenFeint {
	private static Context context;
	private static OpenFeintSettings settings;
	private static OpenFeintDelegate delegate;
	private static CurrentUser currentUser;

	public static void initializeWithoutLoggingIn(Context ctx, OpenFeintSettings s, OpenFeintDelegate d) {
		context = ctx;
		settings = s;
		delegate = d;
		currentUser = null;
	}

	public static void login() {
		final CurrentUser user = new CurrentUser(System.getProperty("openfeint.user", "Player"));
		currentUser = user;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (delegate != null) {
				delegate.userLoggedIn(user);
			}
		});
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
