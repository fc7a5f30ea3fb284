/*
 * Encrypts strings with AES-CBC under a key derived once in the constructor and returns Base64
 * text. Decrypting checks a fixed header to tell whether the text was made with the same key. Null
 * passes through both ways unchanged, and environment errors surface as RuntimeException.
 */
package com.ixneren.common.android.obfuscation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts preference values with AES under a key derived from the salt, the app's package and the
 * device id, so values copied to another install or device do not decrypt.
 */
public class AESObfuscator implements Obfuscator {
  private static final String HEADER = "com.ixneren.common.android.obfuscation.AESObfuscator-1|";
  private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

  private final SecretKeySpec key;

  public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      // PBKDF2 with HMAC-SHA1 over applicationId and deviceId joined together, the salt, 1024
      // iterations and a 256-bit result. The same three inputs always give the same key.
      PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
      key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Invalid environment", e);
    }
  }

  private Cipher cipher(int mode) throws GeneralSecurityException {
    // A new Cipher is made for each call, so calls share no cipher state. The IV is the same every
    // time.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, key, new IvParameterSpec(IV));
    return cipher;
  }

  @Override
  public String obfuscate(String original) {
    if (original == null) {
      return null;
    }
    try {
      // The header is encrypted in front of the value, and NO_WRAP keeps the Base64 result on one
      // line.
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal((HEADER + original).getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Invalid environment", e);
    }
  }

  /**
   * @throws ValidationException when the text was not made by this obfuscator with the same key
   */
  @Override
  public String unobfuscate(String obfuscated) throws ValidationException {
    if (obfuscated == null) {
      return null;
    }
    try {
      byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT));
      String text = new String(decrypted, StandardCharsets.UTF_8);
      // A wrong key can still decrypt with valid padding by chance and give garbage. The missing
      // header catches that case.
      if (!text.startsWith(HEADER)) {
        throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
      }
      return text.substring(HEADER.length());
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      throw new ValidationException(e.getMessage() + ": " + obfuscated);
    }
  }
}
