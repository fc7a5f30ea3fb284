/*
 * Checked exception for an ads configuration that cannot be parsed or used.
 */
package com.ixneren.ads.lib;

public class BadConfigFileException extends Exception {

	public BadConfigFileException(String detailMessage) {
		super(detailMessage);
	}

}
