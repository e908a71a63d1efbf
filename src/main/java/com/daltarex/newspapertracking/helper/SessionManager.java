/*
 * Reads and writes the login session as keys in a shared preferences file. Each write opens its
 * own editor and commits it, so each call is saved on its own. Getters return null or false for
 * keys never written or already cleared.
 */
package com.daltarex.newspapertracking.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in user in the same private "NewspaperTracking" preferences file as
 * SettingsManager, so SettingsManager.getUserId reads the "user_id" written here.
 */
public class SessionManager {

	private SharedPreferences preferences;

	public SessionManager(Context context) {
		preferences = context.getSharedPreferences("NewspaperTracking",
				Context.MODE_PRIVATE);
	}

	/**
	 * Remembers the user, so isLoggedIn is true until clearLoginSession.
	 */
	public void createLoginSession(String userId, String password) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("is_logged_in", true);
		editor.putString("user_id", userId);
		editor.putString("password", password);
		// commit writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}

	/**
	 * Changes only the stored user id; the logged-in flag and password stay as they were.
	 */
	public void putUserId(String userId) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user_id", userId);
		editor.commit();
	}

	public void putUserGroup(String userGroup) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user_group", userGroup);
		editor.commit();
	}

	public String getUserGroup() {
		// Null until putUserGroup is called, and again after clearLoginSession.
		return preferences.getString("user_group", null);
	}

	public String getUserId() {
		return preferences.getString("user_id", null);
	}

	public boolean isLoggedIn() {
		// False until createLoginSession and again after clearLoginSession.
		return preferences.getBoolean("is_logged_in", false);
	}

	/**
	 * Removes only the session's own keys; the settings kept in the same file stay.
	 */
	public void clearLoginSession() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("is_logged_in");
		editor.remove("user_id");
		editor.remove("password");
		editor.remove("user_group");
		editor.commit();
	}
}
