package com.ixneren.common.android.obfuscation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.InstallationId;

/**
 * Provide a secure preference class.<br/>
 *
 */
public class EncryptedPreferences {
  /**
   * Filled from the first 20 bytes of the string's default-charset encoding; the string must
   * encode to at least 20 bytes or arraycopy throws during class loading.
   */
  static final byte[] salt = new byte[20];
  static {
    System.arraycopy("SALT_PLACEHOLDER_0123456789".getBytes(), 0, salt, 0, salt.length);
  }

  private static Obfuscator obfuscator = null;

  /** Returns the preference of the default shared preference file. */
  public static PreferenceObfuscator getPreferences(Context context) {
    return getNamedPreferences(context, null);
  }

  /** Returns the named preference from the given shared preference file. */
  public static PreferenceObfuscator getNamedPreferences(Context context, String preferenceFileName) {
    SharedPreferences sharedPreferences = null;
    synchronized (EncryptedPreferences.class) {
      if (obfuscator == null) {
        String deviceId = InstallationId.getInstallationId(context);
        //byte[], pname, deviceid
        obfuscator = new AESObfuscator(salt, context.getPackageName(), deviceId);
      }
      // A null or empty name selects the default preferences file, while any other name opens that
      // file in private mode.
      if (StringUtil.isEmpty(preferenceFileName)) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      } else {
        sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
      }
      PreferenceObfuscator newObfuscator = new PreferenceObfuscator(sharedPreferences, obfuscator);
      return newObfuscator;
    }
  }
}
