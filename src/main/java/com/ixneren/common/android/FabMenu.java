/*
 * Declares FabMenu as a public class with no fields or methods.
 */
package com.ixneren.common.android;

public class FabMenu {

}
