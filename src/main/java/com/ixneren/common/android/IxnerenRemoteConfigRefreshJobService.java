/*
 * Downloads plain-text key=value lines from a per-package URL and writes them as strings into the
 * "remotePrefs" SharedPreferences. onStartJob reads the two flags that buildExtras stores, picks
 * the normal or test base URL and runs refreshPrefs on a background thread. refreshPrefs compares
 * the server's last-modified time with the stored time of the last refresh. It calls
 * fetchAndApplyPrefs only when needed and records a new refresh time once that returns. A failed
 * refresh makes the job report that it should be retried.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ixneren.common.FileUtil;
import com.ixneren.common.URLUtil;

import java.io.IOException;
import java.util.Scanner;

/**
 * Job service that downloads key=value lines into the same "remotePrefs" store that
 * IxnerenRemoteConfigProvider reads.
 */
public class IxnerenRemoteConfigRefreshJobService extends JobService {
  private static final String TAG = IxnerenRemoteConfigRefreshJobService.class.getSimpleName();

  private boolean refreshPrefs(String prefsUrl, boolean igoreLastModified) {
    Log.noOp();

    boolean error = false;
    Context context = getApplicationContext();
    try {
      SharedPreferences prefs =
          context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE);
      // Defaults to 0 before the first refresh, so any non-negative lastModified triggers a fetch.
      // For example, a stored 1000 and a server time of 900 skip the download and still count as
      // success.
      long lastRefreshTime = prefs.getLong("IXNEREN_LAST_REMPREF_REFRESH_TIME", 0);

      long lastModified = URLUtil
          .getLastModified(prefsUrl, AndroidUtil.getUserAgent(context, "rpb.getlastmodified"));

      if (igoreLastModified || lastModified >= lastRefreshTime) {
        fetchAndApplyPrefs(prefsUrl, prefs);

        SharedPreferences.Editor editor = prefs.edit();

        // The time is written only after fetchAndApplyPrefs returns. If it throws, the catch below
        // skips this, and the next run checks again.
        editor.putLong("IXNEREN_LAST_REMPREF_REFRESH_TIME", System.currentTimeMillis());
        editor.commit();
      }
    } catch (Throwable e) {
      error = true;
      Log.logWarningWithThrowable(TAG, "error refreshing prefs", e);
    }
    return !error;
  }

  private void fetchAndApplyPrefs(String prefsUrl, SharedPreferences prefs) throws IOException {
    Log.noOpWithMessage("refreshing remote prefs.");
    Context context = getApplicationContext();

    if (NetworkUtil.isNetworkAvailable(context)) {
      byte[] buff = new byte[8129];
      Scanner propsScanner = new Scanner(NetworkUtil.fetchText(prefsUrl, buff));
      SharedPreferences.Editor editor = prefs.edit();
      while (propsScanner.hasNextLine()) {
        String line = propsScanner.nextLine().trim();
        // Lines are trimmed first, so indented comments and whitespace-only lines are skipped too.
        if (line.startsWith("#") || line.length() == 0) {
          continue;
        }

        // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c". A line with no '=',
        // or one starting with '=', aborts the whole fetch.
        int splitterIndex = line.indexOf('=');
        if (splitterIndex <= 0) {
          throw new IOException("Illegal line: " + line);
        }

        String key = line.substring(0, splitterIndex).trim();
        String value = line.substring(splitterIndex + 1).trim();

        editor.putString(key, value);
      }
      // Edits are applied only after every line has parsed. An exception above leaves the editor
      // unapplied, so nothing from that download is stored.
      editor.apply();
    } else {
      throw new IOException("offline");
    }
  }

  /**
   * These extra keys must match the ones read back in onStartJob.
   */
  public static Bundle buildExtras(boolean useTestBucket, boolean igoreLastModified) {
    Bundle extras = new android.os.Bundle(2);
    extras.putBoolean("kudc", useTestBucket);
    extras.putBoolean("kilmt", igoreLastModified);
    return extras;
  }

  @Override
  public boolean onStartJob(final JobParameters job) {
    // The work runs off the main thread at background priority. Returning true below tells the
    // dispatcher the job is still running until jobFinished is called.
    new Thread("IxnerenRemoteConfigRefreshJobServiceThread") {
      @Override
      public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        String prefsUrl = FileUtil
            .joinPaths("https://remote-config.example/",
                AndroidUtil.getPackageName(getApplicationContext()));

        boolean igoreLastModifiedTime = false;

        Bundle extras = job.getExtras();
        if (extras != null) {
          boolean useTestBucket = extras.getBoolean("kudc", false);
          if (useTestBucket) {
            prefsUrl = FileUtil
                .joinPaths("https://remote-config-test.example/",
                    AndroidUtil.getPackageName(getApplicationContext()));
          }

          igoreLastModifiedTime = extras.getBoolean("kilmt", false);
        }
        boolean retry = false;

        try {
          boolean finished = refreshPrefs(prefsUrl, igoreLastModifiedTime);
          retry = !finished;
        } finally {
          // Called in finally so the dispatcher is always told the job ended. retry is true only
          // when refreshPrefs reported an error.
          jobFinished(job, retry);
        }
      }
    }.start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters job) {
    Log.noOp();
    // Returning true asks the dispatcher to reschedule the job when it is stopped early.
    return true;
  }
}
