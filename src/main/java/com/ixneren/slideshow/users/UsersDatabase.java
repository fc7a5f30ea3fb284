package com.ixneren.slideshow.users;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The record of the app's users: who signed in, and when a promo code was used (by the signed-in
 * user, or on this device when nobody is signed in). Kept on the device.
 */
public class UsersDatabase {
  private static final String PREFS_NAME = "users_database";
  private static final String NO_USER = "device";

  private static UsersDatabase instance;

  private final SharedPreferences prefs;

  private UsersDatabase(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static synchronized void initialize(Context context) {
    instance = new UsersDatabase(context.getApplicationContext());
  }

  /**
   * Null until initialize.
   */
  public static synchronized UsersDatabase getInstance() {
    return instance;
  }

  private static String keyOf(FirebaseUser user) {
    return user == null ? NO_USER : user.getEmail();
  }

  /**
   * Records the user's display name and the time of the sign-in.
   */
  public void saveUser(FirebaseUser user) {
    if (user == null) {
      return;
    }
    prefs.edit()
        .putString(keyOf(user) + ".displayName", user.getDisplayName())
        .putLong(keyOf(user) + ".lastSignIn", System.currentTimeMillis())
        .apply();
  }

  public void onPromoCodeUsed() {
    prefs.edit().putLong(keyOf(FirebaseAuth.getInstance().getCurrentUser()) + ".promoCodeUsed", System.currentTimeMillis())
        .apply();
  }
}
