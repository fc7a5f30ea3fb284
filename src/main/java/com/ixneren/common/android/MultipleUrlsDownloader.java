/*
 * Resolves a list of URLs to local files on a background thread and reports the outcome through a
 * callback. downloadAll deduplicates the URLs and passes non-http entries through unchanged. It
 * reuses files already under basePath, copies from a private images_cache directory when it can,
 * and otherwise downloads on a fixed thread pool; each successful download is also copied back
 * into that cache. A shared map and list record which URLs are done and which are still pending,
 * and both are read together once the pool finishes or times out.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.ixneren.common.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultipleUrlsDownloader {

  public static class CompletedDownload {
    private String url;
    private String localPath;
    private boolean http;

    public CompletedDownload(String url, String localPath, boolean http) {
      this.url = url;
      this.localPath = localPath;
      this.http = http;
    }
    public String getLocalPath() {
      return localPath;
    }
    public String getUrl() {
      return url;
    }
    public boolean isHttp() {
      return http;
    }
  }

  public interface Callback {
    public void onDownloadsFinished(boolean allSuccess, List<CompletedDownload> completedDownloads,
        List<String> failedUrls);
  }

  /**
   * Replaced on every downloadAll call and written by pool threads; completedPaths maps each
   * resolved URL to its local path, and pendingUrls holds the URLs not yet resolved.
   */
  Map<String, String> completedPaths;
  List<String> pendingUrls;
  Set<String> uniqueUrls;
  public MultipleUrlsDownloader(File cacheBaseDirectory) {
    try {
      String cachePath = FileUtil.joinPaths(cacheBaseDirectory.getAbsolutePath(), "images_cache/");
      FileUtil.makeDirectory(cachePath, true);
      cacheDir = new File(cachePath);
    } catch (Throwable e) {
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }

  /**
   * @return the path where the given url's cache file would be located, or null
   * if cache is disabled.
   */
  final String cachePathFor(String url) throws MalformedURLException {
    if (cacheDir == null) {
      return null;
    }

    String path = new URL(url).getPath();
    // The name is the absolute hash of the whole URL, an underscore, then the file name FileUtil
    // takes from the URL's path, e.g. a hash of -1234 with a.png gives 1234_a.png.
    String fileName = "" + Math.abs(url.hashCode()) + "_" + FileUtil.getFileName(path);

    return FileUtil.joinPaths(cacheDir.getAbsolutePath(), fileName);
  }

  public static String buildCachePath(String basePath, String url) {
    // Unlike cachePathFor, the name here is only the absolute URL hash plus the extension, e.g.
    // 1234.png, or just 1234 when the extension is empty.
    String extension = FileUtil.getExtension(url);

    return FileUtil.joinPaths(basePath,
        String.valueOf(Math.abs(url.hashCode())) + (extension.isEmpty() ? "" : ("." + extension)));
  }

  private File cacheDir = null;
  public void downloadAll(final Context context, final List<String> urls, final String basePath,
      final int concurrent, final long timeoutMs, final Callback callback) {

    new Thread() {
      @Override
      public void run() {
        uniqueUrls = new HashSet<>(urls);
        completedPaths = Collections.synchronizedMap(new HashMap<String, String>(uniqueUrls.size()));
        pendingUrls = Collections.synchronizedList(new ArrayList<>(uniqueUrls));

        ExecutorService executor = Executors.newFixedThreadPool(concurrent);

        for (final String url : uniqueUrls) {
          // A URL not starting with http, in any letter case, counts as already local and maps to
          // itself.
          if (!url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            completedPaths.put(url, url);
            pendingUrls.remove(url);
            continue;
          }

          if (completedPaths.containsKey(url)) {
            continue;
          }

          final String localPath = buildCachePath(basePath, url);
          if (FileUtil.fileExists(localPath)) {
            completedPaths.put(url, localPath);
            pendingUrls.remove(url);
            continue;
          }

          // A cache hit is copied into basePath. A copy failure is only logged, and the existence
          // check below then decides whether to download.
          try {
            String cachePath = cachePathFor(url);
            if (cachePath != null && FileUtil.fileExists(cachePath)) {
              FileUtil.copyFilePath(cachePath, localPath);
              completedPaths.put(url, localPath);
              pendingUrls.remove(url);
            }
          } catch (Throwable t) {
            HandledExceptionLoggerFactory.getLogger().logException(t);
            Log.logError(TAG, "Could not copy from cache: " + url, t);
          }

          if (!FileUtil.fileExists(localPath)) {
            // Without a network the URL stays in pendingUrls and is reported as failed.
            if (NetworkUtil.isNetworkAvailable(context)) {
              executor.execute(new Runnable() {
                @Override
                public void run() {
                  final HandledExceptionLogger logger =
                      HandledExceptionLoggerFactory.getLogger();
                  try {
                    NetworkUtil.downloadTo(url, localPath);
                    // Holding the pendingUrls lock keeps the put and the remove together, so the
                    // snapshot below never sees a URL in both collections or in neither.
                    synchronized (pendingUrls) {
                      completedPaths.put(url, localPath);
                      pendingUrls.remove(url);
                    }
                    // The cache copy runs on its own thread, outside the pool, so it is neither
                    // limited by concurrent nor waited for by the timeout below.
                    new Thread() {
                      @Override
                      public void run() {
                        try {
                          String cachePath = cachePathFor(url);
                          FileUtil.copyFilePath(localPath, cachePath);
                        } catch (Throwable t) {
                          String message = "Could not copy to cache: " + url;
                          Log.logError(TAG, message, t);
                          logger.logMessage(message);
                          logger.logException(t);
                        }
                      }
                    }.start();
                  } catch (Throwable t) {
                    String message = "Could not download URL: " + url;
                    Log.logError(TAG, message, t);
                    logger.logMessage(message);
                    logger.logException(t);
                    FileUtil.deleteFile(localPath);
                  }

                }
              });

            }
          }
        }

        executor.shutdown();
        try {
          // If the tasks do not all finish within timeoutMs, the running ones are interrupted. Any
          // URL not yet recorded when the snapshot is taken is reported as failed.
          if (!executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
            Log.logWarning(TAG,
                "Failed to download all URLs in: " + timeoutMs + "ms, shutting down.");
            executor.shutdownNow();
          }
        } catch (InterruptedException e) {
          Log.logError(TAG, "interrupted: ", e);
        }

        final Map<String, String> completedSnapshot;
        final List<String> failedUrls;
        synchronized (pendingUrls) {
          completedSnapshot = new HashMap<>(completedPaths);
          failedUrls = new ArrayList<>(pendingUrls);
        }

        // Counts distinct URLs: for urls [a, a, b] with both a and b resolved, 2 equals 2 and the
        // result is true.
        boolean allSuccessful = (completedSnapshot.size() == uniqueUrls.size());

        // Built from the original list, so order and duplicates are kept and each resolved
        // occurrence gets its own entry.
        List<CompletedDownload> cds = new ArrayList<>(urls.size());
        for (String url : urls) {
          String localPath = completedSnapshot.get(url);
          if (localPath != null) {
            boolean http = url.toLowerCase(Locale.ENGLISH).startsWith("http");

            cds.add(new CompletedDownload(url, localPath, http));
          }
        }

        // The callback runs on this background thread, not on the caller's.
        callback.onDownloadsFinished(allSuccessful, cds, failedUrls);
      }
    }.start();
  }

  static final String TAG = "MultipleUrlsDownloader";
}
