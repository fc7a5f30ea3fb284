/*
 * Converts byte arrays to uppercase hex, two characters per byte, high nibble first; null gives an
 * empty string.
 */
package com.ixneren.common;

public class Hex64 {

	private static void appendHexByte(StringBuffer buf, byte theByte) {
		// Masking after the shift drops the sign bits of negative bytes, so (byte)0xA5 gives
		// indexes 10 and 5.
		byte nibble = (byte) ((theByte >> 4) & 0xF);
		buf.append("0123456789ABCDEF".charAt(nibble));
		nibble = (byte) (theByte & 0xF);
		buf.append("0123456789ABCDEF".charAt(nibble));
	}
	
	public static String toHexString(byte[] data) {
		String res = "";
		if (data == null) {
			return res;
		}
		
		StringBuffer buf = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			appendHexByte(buf, data[i]);
		}
		
		res = buf.toString();
		
		return res;
	}
	
}
