package com.ixneren.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.FileUtil;
import com.ixneren.common.URLUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Text file cached at a local path and refreshed from url once older than maxAge. The last
 * download time is kept per name in the "RemoteTextFiles" preferences.
 */
public class RemoteTextFile {

  private static final String TAG = "RemoteTextFile";

  private final String name;
  private final long maxAge;
  private final String url;
  private final String localPath;
  private final Pattern magicPattern;

  private String userAgent = null;
  private Context context;


  /**
   * Shared by all instances, so at most 3 downloads run at once.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(3);

  /** Initializes the file but will not download the file from the network,
   * use {@link #readContent()} to do that
   *
   * @param name name of the file, used for the local copy and in logs
   * @param maxAgeMs maximum allowed age in milliseconds for a copy
   * @param localStorageBaseDir directory holding the local copy
   * @param url the remote http url we are downloading from
   * @param magicRegex if not null, downloaded content must match this regex
  * */

  public RemoteTextFile(Context context, String name, long maxAgeMs, String localStorageBaseDir, String url, Pattern magicRegex) {
    this.context = context;
    this.name = name;
    this.maxAge = maxAgeMs;
    this.url = url;
    // name is both the file name and the preference key, so distinct files need distinct names.
    this.localPath = FileUtil.joinPaths(localStorageBaseDir, name);
    this.magicPattern = magicRegex;

    new StringBuilder().append("Making sure local copy storage base dir exist: ").append(localStorageBaseDir);
    new File(localStorageBaseDir).mkdirs();
  }

  /** Downloads the remote copy and saves it locally.
   * If a local copy exists, the download is skipped when the server copy
   * was last modified before ifModifiedSinceMs.
   *
   * @param ifModifiedSinceMs time of the local copy
   */

  private void download(long ifModifiedSinceMs) throws IOException {
    Log.noOpWithMessage(name);

    // get server last modified first to avoid downloading unneeded content.
    if (hasLocalCopy()){
      new StringBuilder().append("fetching last-modified from: ").append(url);
      // With a local copy, the server timestamp is checked first. A copy older than our last
      // download is not fetched again.
      long serverLastModified = URLUtil.getLastModified(url, AndroidUtil.getUserAgent(context, "rtf.getlastmodified"));
      if (serverLastModified < ifModifiedSinceMs) {
        SimpleDateFormat fmt = new SimpleDateFormat();
        String.format("Not downloading unchanged file %s, our version from: " +
                "%s, server version from: %s", FileUtil.getFileName(url),
                fmt.format(new Date(ifModifiedSinceMs)),
                fmt.format(new Date(serverLastModified)));
        return;
      }
    }

    // fetch content
    byte[] buf = new byte[8192];
    String content;
    new StringBuilder().append("reading: ").append(url);
    // Uses the userAgent field, which stays null unless setUserAgent was called. Both timeouts are
    // 15 s.
    content = URLUtil.fetchText(url, userAgent, 15000, 15000, buf);

    // matches() requires the whole content to match, not a prefix. A mismatch throws before
    // saving, so the local copy is kept.
    if (magicPattern != null && !magicPattern.matcher(content).matches()) {
      throw new IOException("File from url [" + url + "] has invalid file magic, expected: " + magicPattern.toString());
    }

    // The download time is recorded only after the content has been written.
    saveContent(content);
  }

  private String getPrefKey(){
    return "lastDownloaded_" + name;
  }

  private SharedPreferences getPrefs(){
    return context.getSharedPreferences("RemoteTextFiles", Context.MODE_PRIVATE);
  }

  private void scheduleDownload(){
    Log.noOpWithMessage(name);

    // 0 when never downloaded, so the first check always counts as stale.
    final long lastDownloaded = getPrefs().getLong(getPrefKey(), 0);

    if(System.currentTimeMillis() - lastDownloaded > maxAge) {
      executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // Passes the last download time so unchanged files are skipped. Failures are only
            // logged, and the existing copy stays.
            download(lastDownloaded);
          } catch (IOException e) {
            Log.logError(TAG, name + " failed: ", e);
          }
        }
      });
    }
  }

  /** Saves the lastDownloaded value to prefs.
   *
   *
   * @param downloadTime value to save
   */

  private void saveLastDownloaded(long downloadTime){
    SharedPreferences.Editor prefsEditor = getPrefs().edit();
    prefsEditor.putLong(getPrefKey(), downloadTime);
    prefsEditor.apply();
  }

  /** Deletes local copy of the file, including lastDownloaded info saved in prefs
   */

  public void delete(){
    // Locks so a delete cannot interleave with a save or read.
    synchronized (this) {
      new File(localPath).delete();
      // Resetting to 0 and removing the file make the next readContent download synchronously.
      saveLastDownloaded(0);
    }
  }

  /** Returns the content of the file.
   *
   * Downloads the file first if there is no local copy; otherwise uses the local copy
   * and updates it asynchronously from {@link #url} once it is older than {@link #maxAge}.
   *
   * @return content of the file
   *
   * @throws IOException if the local copy is not readable or if downloading the copy fails
   */
  public String readContent() throws IOException {
    Log.noOpWithMessage(name);
    // Must not run on the UI thread, because without a local copy the download blocks here.
    Log.mustBeTrue(!AndroidUtil.isUiThread());
    if (!hasLocalCopy()) {
      // With no local copy, download skips the server timestamp check.
      download(0);
    } else {
      scheduleDownload();
    }

    // Reads under the lock so a background save cannot be seen half-written.
    synchronized (this) {
      return FileUtil.readTextFile(localPath);
    }
  }

  public boolean hasLocalCopy() {
    synchronized (this) {
      return new File(localPath).exists();
    }
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * Locks so the file and its timestamp change together.
   */
  public void saveContent(String content) throws IOException {
    synchronized (this) {
      FileUtil.writeStringToFile(localPath, content);
      saveLastDownloaded(System.currentTimeMillis());
    }
  }
}
