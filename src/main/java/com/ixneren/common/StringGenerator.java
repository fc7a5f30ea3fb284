/*
 * Builds random strings by drawing each character uniformly and independently from one of four
 * fixed alphabets. All instances share a single static Random.
 */
package com.ixneren.common;

import java.util.Random;

/**
 * Generates random strings using alphabets and length.
 */
public class StringGenerator {
	
	public static enum AlphaBet {
		ALPHANUMERIC("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"),
		WITH_SPECIAL("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()_+=-"),
		/**
		 * Leaves out 0, 1, j, l and U, for 57 characters in all.
		 */
		NO_AMBIGIOUS("23456789abcdefghikmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTVWXYZ"),		
		DIGITS("0123456789");

		private String chars;

		private AlphaBet(String s) {
			chars = s;
		}

		public String getChars() {
			return chars;
		}
	}
	
	private static Random r = new Random();
	
	public static String generateRandom(AlphaBet alphabet, int numChars) {
		return new StringGenerator(alphabet).generate(numChars);
	}
	
	private AlphaBet alphabet;

	public StringGenerator(AlphaBet alphabet) {
		this.alphabet = alphabet;
	}
	
	/**
	 * A length of 0 returns an empty string. With DIGITS, each position is one of 10 characters,
	 * so a length of 4 gives 10,000 possible results.
	 */
	public String generate(int length) {
		StringBuilder sb = new StringBuilder(length);
		int numLetters = alphabet.getChars().length();
		for (int i=0; i<length; i++) {
			int idx = r.nextInt(numLetters);
			sb.append(alphabet.getChars().charAt(idx));
		}
		return sb.toString();
	}
	
}
