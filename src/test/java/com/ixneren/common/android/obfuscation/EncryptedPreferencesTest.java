package com.ixneren.common.android.obfuscation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

  @Test
  public void valueRoundTripsAndIsStoredEncrypted() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceObfuscator prefs = EncryptedPreferences.getNamedPreferences(context, "secret_prefs");
    prefs.putString("token", "owned-pack-42");
    // The value is committed before the raw preferences are read.
    prefs.commit();

    SharedPreferences raw = context.getSharedPreferences("secret_prefs", Context.MODE_PRIVATE);
    // No stored value, under any key, may contain the plain text.
    for (Object stored : raw.getAll().values()) {
      assertFalse(String.valueOf(stored).contains("owned-pack-42"));
    }
    assertEquals("owned-pack-42",
        EncryptedPreferences.getNamedPreferences(context, "secret_prefs").getString("token", null));
  }

  @Test(expected = ValidationException.class)
  public void textFromAnotherDeviceIsRejected() throws Exception {
    byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
    String fromOtherDevice = new AESObfuscator(salt, "com.example", "device-a").obfuscate("x");
    new AESObfuscator(salt, "com.example", "device-b").unobfuscate(fromOtherDevice);
  }
}
