package com.ixneren.common;

public class StringUtil {
	
	
	/**
	 * Format a size in bytes to GB, MB, KB, or as number of bytes itself, according to size. 
	 */
	public static String formatSize(long sizeInBytes) {
		// size in GB
		long size = sizeInBytes / (1024*1024*1024);
		// Division truncates: 1536 bytes gives "1 KB", and 1023 gives "1023 bytes". Negative sizes
		// always fall through to bytes.
		if (size > 0) {
			return String.valueOf(size) + " GB";
		}
		
		// size in MB
		size = sizeInBytes / (1024*1024);
		if (size > 0) {
			return String.valueOf(size) + " MB";
		}

		// size in KB
		size = sizeInBytes / 1024;
		if (size > 0) {
			return String.valueOf(size) + " KB";
		}

		return String.valueOf(sizeInBytes) + " bytes";
	}
	
	
	/**
	 * Convert a string to title case.
	 * Example: "hello hello HELLO" --> "Hello Hello HELLO"
	 */
	public static String toTitleCase(String aInput) {
		// Only the first letter after whitespace changes; other letters keep their case. Null
		// returns null.
		String uString = aInput;
	    if (uString != null) {
	      int len = aInput.length();
	      if ( len == 0) {
	        return aInput;
	      }
	      StringBuffer result = new StringBuffer(len);
	      char ch;
	      boolean capitalizeNext = true;
	      for (int ii=0; ii < len; ii++){
	        ch = aInput.charAt(ii);
	        if ( Character.isWhitespace(ch) ) {
	          result.append(ch);
	          capitalizeNext = true;
	        }
	        else if ( capitalizeNext) {
	          result.append(Character.toTitleCase(ch));
	          capitalizeNext = false;
	        }
	        else {
	          result.append(ch);
	        }
	      }
	      uString = result.toString();
	    }
	    return uString;
	  }

	
	  public static boolean isEmpty(String s) {
		  if (s==null) {
			  return true;
		  }
		  
		  // Whitespace-only strings are not empty.
		  return s.equals("");
	  }
	  
	  public static boolean equalsNullSafe(String a, String b) {
		  return (a==null && b==null) || (a!=null && b!=null && a.equals(b));
	  }

	  /**
	   * @return a hash of the given string
	   */
	  public static long hash(String str) {
		  // A 64-bit version of the String.hashCode recurrence. Overflow wraps silently. A null
		  // str throws NullPointerException.
		  int len = str.length();
		  long res = 1125899906842597L;
		  for (int i=0; i<len; i++) {
			  res = 31*res + str.charAt(i);
		  }
		  
		  return res;
	  }
	  
	  // turn null values to "". Non null values are returned as is.
	  public static String nullToEmpty(String s) {
		  return s==null ? "" : s;
	  }
	  
}
