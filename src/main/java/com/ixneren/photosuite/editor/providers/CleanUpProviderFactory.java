/*
 * Keeps one process-wide list of Runnable clean-up tasks. Callers append with addCleanUpTask and
 * read back the same live list through getCleanUpTasks.
 */
package com.ixneren.photosuite.editor.providers;

import java.util.ArrayList;
import java.util.List;

public class CleanUpProviderFactory {

    static private List<Runnable> cleanUpTasks = new ArrayList<Runnable>();
    
    public static void addCleanUpTask(Runnable r) {
        cleanUpTasks.add(r);
    }

    public static List<Runnable> getCleanUpTasks() {
        return cleanUpTasks;
    }
}
