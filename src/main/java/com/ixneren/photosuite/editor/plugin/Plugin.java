package com.ixneren.photosuite.editor.plugin;

/**
 * Abstract with no members, so only subclasses can be created.
 */
abstract public class Plugin {
}
