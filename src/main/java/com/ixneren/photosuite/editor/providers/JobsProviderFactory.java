package com.ixneren.photosuite.editor.providers;

import com.ixneren.photosuite.jobs.JobsProvider;

public class JobsProviderFactory {

    private static JobsProvider jobsProvider;

    /**
     * Static accessor. Every caller gets the same shared field.
     */
    public static JobsProvider getJobsProvider() {
        return jobsProvider;
    }

    /**
     * Set by the app at its start, before the jobs run.
     */
    public static void setJobsProvider(JobsProvider provider) {
        jobsProvider = provider;
    }
}
