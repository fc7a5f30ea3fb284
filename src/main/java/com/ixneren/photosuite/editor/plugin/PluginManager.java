/*
 * Declares an empty class; it holds no state and no methods.
 */
package com.ixneren.photosuite.editor.plugin;

public class PluginManager {
}
