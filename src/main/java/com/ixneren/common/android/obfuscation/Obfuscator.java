/*
 * Reversible string encoding whose reverse step throws ValidationException when input fails its
 * check.
 */
package com.ixneren.common.android.obfuscation;

public interface Obfuscator {
  public String obfuscate(String original);
  public String unobfuscate(String obfuscated) throws ValidationException;
}
