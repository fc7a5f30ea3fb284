package com.ixneren.photosuite.editor.debugging;

/**
 * Commands PhotosuiteCommandExecutor knows. A typed command name maps to a constant by upper-casing
 * it and replacing spaces with underscores, so "reinstall pack" is REINSTALL_PACK.
 */
public enum PhotosuiteCommand {
    CRASH,
    MEMORY_PROFILE,
    REMOVE_ADS,
    RESET_TIPS,
    REINSTALL_PACK,
    UNLOCK_ALL_PACKS,
    PURCHASES,
    RUN_CLEANUP,
    EXPERIMENTS,
    DETAILS
}
