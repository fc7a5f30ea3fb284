/*
 * Holds a mutable static retry limit, 5 unless code reassigns it.
 */
package com.ixneren.video.rendering;

public class Consts {
	public static int maxRetries = 5;

}
