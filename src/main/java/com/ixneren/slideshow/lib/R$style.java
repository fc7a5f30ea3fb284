package com.ixneren.slideshow.lib;

/**
 * Holds a single style resource ID, 0x7F11011F; type byte 0x11 differs from the string IDs' 0x10.
 */
public final class R$style {
    public static final int styleResId = 2131820831;
}
