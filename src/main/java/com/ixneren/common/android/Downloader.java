/*
 * Downloads an HTTP URL into a file and can then unpack the result as a plain or checksummed zip.
 * When the file already holds bytes, the download resumes with a Range request. run drives the
 * work: downloadWithRetry calls downloadFile, which opens the file for appending and hands it to
 * downloadToStream, where openStream connects and copyStream copies while reporting percentages.
 * After the copy an optional MD5 check runs, and the outcome reaches the callback as success or
 * error rather than as a thrown exception. The connection, buffer, byte count and last percent are
 * instance fields changed during a run, so one instance should run on one thread at a time.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.Callbacks;
import com.ixneren.common.FileUtil;
import com.ixneren.common.IoUtil;
import com.ixneren.common.checksummedfile.ChecksummedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL to a file.
 * Downloads are resumed if the file already exists.
 */
public class Downloader implements Runnable {

  /**
   * Chooses how downloadAndUnzip unpacks: ZIP unzips the file directly, while CHECKSUMMED_ZIP
   * first verifies the file's checksum and then unzips the data after its header.
   */
  public enum ZipType {
    ZIP,
    CHECKSUMMED_ZIP
  }

  /**
   * A 32 KiB copy buffer reused for every read of a run.
   */
  byte[] buffer = new byte[32 * 1024];

  private String url;
  private String filePath;
  private String fileName;
  /**
   * Null skips the check after download; otherwise it is compared case-insensitively with the
   * file's MD5.
   */
  private String expectedMd5;

  /**
   * When true, socket errors and timeouts end the download with an error; when false,
   * downloadWithRetry retries without limit.
   */
  private boolean failOnNetworkError;

  /**
   * The current connection; openStream replaces it on each attempt, and copyStream reads the
   * status and headers from it.
   */
  private HttpURLConnection connection;

  private DownloadCallback<String> callback;
  /**
   * The last percentage reported. It starts at 0, and only changed values from 1 to 100 are passed
   * on.
   */
  private int lastPercent;
  /**
   * Bytes now in the target file. It is set to the existing file length when resuming, grows with
   * each write, and is the numerator of the progress percentage.
   */
  private long totalBytes;

  /**
   * fileName is taken from the path and is the value onSuccess receives.
   */
  public Downloader(String url, String filePath, String md5, boolean failOnNetworkError, DownloadCallback<String> callback) {
    this.url = url;
    this.filePath = filePath;
    this.fileName = FileUtil.getFileName(filePath);
    this.expectedMd5 = md5;
    this.failOnNetworkError = failOnNetworkError;
    this.callback = callback;
  }

  /**
   * Downloads synchronously on the calling thread into the external cache dir, then unzips into
   * targetDirectory. Returns true only if both steps succeeded. The cached file is deleted after
   * any unzip attempt, but a failed download leaves it in place, so a later call resumes from it.
   */
  public static boolean downloadAndUnzip(Context c, String url, ZipType zipType, String targetDirectory, boolean overwriteFiles, final Callbacks.Callback<Integer> progressCallback) {

    if (!NetworkUtil.isNetworkAvailable(c)) {
      Log.logWarning("Downloader", "Can't download, no network!");
      HandledExceptionLoggerFactory.getLogger().logMessage("Tried to download when not in network Url: " + url);
      return false;
    }

    final String downloadPath;
    String fileName = FileUtil.getFileName(url);
    File externalCacheDir = c.getExternalCacheDir();
    if (externalCacheDir == null) {
      HandledExceptionLoggerFactory.getLogger().logMessage("Can't access cache dir to download to. Url: " + url);
      return false;
    }
    downloadPath = FileUtil.joinPaths(externalCacheDir.getAbsolutePath(), fileName);
    new StringBuilder().append("Running download of: ").append(url).append(" to: ").append(downloadPath);

    // The callback only records the outcome; the AtomicBoolean carries it out of the anonymous
    // class, which cannot assign a local variable.
    final AtomicBoolean isSuccess = new AtomicBoolean(false);

    DownloadCallback<String> callback = new DownloadCallback<String>() {
      @Override
      public void onSuccess(String fileName) {
        isSuccess.set(true);
      }

      @Override
      public void onError(Throwable e) {
        Log.logError("Downloader", "download Error: ", e);
        HandledExceptionLoggerFactory.getLogger().logMessage("Downloader download error: " + e.getMessage());
        isSuccess.set(false);
      }

      @Override
      public void onProgress(int percentage) {
        if (progressCallback != null) {
          progressCallback.onResult(percentage);
        }
      }

      @Override
      public void onStateChanged(int newState) {
        // ignored
      }
    };

    // failOnNetworkError is true, so a socket error fails this call at once instead of retrying
    // forever; no MD5 is checked.
    Downloader downloader = new Downloader(url, downloadPath, null, true, callback);
    downloader.run();

    if (isSuccess.get()) {
      try {
        File downloadDirectory = new File(downloadPath);
        if (!downloadDirectory.exists()) {
            new StringBuilder().append("Creating path ").append(downloadPath);
            downloadDirectory.mkdir();
        }
        new StringBuilder().append("unzipping download from: ").append(downloadPath).append(" to: ").append(targetDirectory);

        // A NoSuchAlgorithmException is rewrapped as IOException so that the catch below turns it
        // into a false result.
        if (zipType == ZipType.CHECKSUMMED_ZIP) {
          ChecksummedFile checksummedFile = new ChecksummedFile(downloadPath);
          try {
            checksummedFile.verifyChecksum();
          } catch (NoSuchAlgorithmException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
            throw new IOException(e);
          }
          InputStream in = checksummedFile.openAfterHeader();
          FileUtil.unzip(in, targetDirectory, overwriteFiles);
        } else {
          FileUtil.unzipFile(downloadPath, targetDirectory, overwriteFiles);
        }
      } catch (IOException e) {
        // Any checksum or unzip failure makes the call return false; the exception itself is not
        // logged here.
        isSuccess.set(false);
      } finally {
        new File(downloadPath).delete();
      }
    }
    return isSuccess.get();
  }

  /**
   * Resumes when the target already exists as a file: its length becomes both the range start and
   * the starting byte count, and new bytes are appended. Each retry calls this again, so it picks
   * up after whatever the failed attempt wrote.
   */
  private void downloadFile() throws DownloaderException, IOException {
    long startOffset = 0;
    File file = new File(filePath);
    boolean appendToFile = false;

    if (file.exists() && file.isFile()) {
      startOffset = file.length();
      totalBytes = startOffset;
      appendToFile = true;
    }

    FileOutputStream fo = null;
    try {
      fo = openOutputStream(fileName, appendToFile);
      downloadToStream(url, fo, startOffset);
    } finally {
      IoUtil.closeQuietly(fo);
    }
  }

  /**
   * The stream and connection are closed even when copying fails, so a retry starts with a fresh
   * connection.
   */
  private void downloadToStream(String url, FileOutputStream outputStream, long startOffset) throws IOException, DownloaderException {
    if (startOffset < 0) {
      throw new IllegalArgumentException("Negative startOffset:" + startOffset);
    }
    InputStream in = null;
    try {
      in = openStream(url, startOffset);
      copyStream(in, outputStream);
    } finally {
      if (in != null) {
        in.close();
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns the bytes read in this call. On a 206 reply, Content-Length covers only the remaining
   * range, so the bytes already on disk are added to get the full size. For example, 400 bytes on
   * disk and a Content-Length of 600 give 1000, and after 100 more bytes progress is 500/1000 =
   * 50%. With no Content-Length, no progress is reported.
   */
  private long copyStream(InputStream in, FileOutputStream out) throws DownloaderException, IOException {
    long totalRead = 0;
    int count;
    long contentLength = getContentLength();
    if (contentLength > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
      contentLength += totalBytes;
    }

    while (true) {
      // Interruption is checked before each read; it disconnects and fails the run, leaving what
      // was written for a later resume.
      if (Thread.interrupted()) {
        Log.logWarning("Downloader", "downloader thread interrupted.");
        if (connection != null) {
          connection.disconnect();
        }
        throw new DownloaderException("Thread interrupted");
      }

      count = in.read(buffer);
      if (count < 0) {
        break;
      }
      totalRead += count;
      out.write(buffer, 0, count);

      totalBytes += count;
      if (contentLength > 0) {
        int percent = (int) (100 * ((float) totalBytes / (float) contentLength));
        if (percent != lastPercent
            && percent >= 1
            && percent <= 100) {
          lastPercent = percent;
          notifyProgress(percent);
        }
      }
    }
    return totalRead;
  }

  /**
   * When resuming, asks for the bytes from startOffset onward and expects 206; otherwise expects
   * 200.
   */
  private InputStream openStream(String uri, long startOffset) throws IOException {
    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(uri).openConnection());
    new StringBuilder().append("Get ").append(uri).append(" start offset: ").append(startOffset);
    long bytesToSkip = 0;
    int expectedResponse = HttpURLConnection.HTTP_OK;
    if (startOffset > 0) {
      String req = "bytes=" + startOffset + "-";
      new StringBuilder().append("requesting byte range ").append(req);
      connection.setRequestProperty("Range", req);
      expectedResponse = HttpURLConnection.HTTP_PARTIAL;
    }
    // A 200 reply to a byte-range request means the range was ignored, so the
    // already downloaded part is skipped. A 416 reply is not treated as a server error.
    int httpStatusCode = connection.getResponseCode();
    if (httpStatusCode != expectedResponse) {
      if (httpStatusCode == HttpURLConnection.HTTP_OK && expectedResponse == HttpURLConnection.HTTP_PARTIAL) {
        Log.logWarning("Downloader", "Byte range request ignored");
        bytesToSkip = startOffset;
      } else if (expectedResponse == HttpURLConnection.HTTP_PARTIAL && httpStatusCode == 416) {
        throw new NotSatisfiableException();

      } else {
        throw new IOException("Failed to download [ " + uri + "] Unexpected Http status code [" + httpStatusCode + "] expected [" + expectedResponse + "]");
      }
    }

    InputStream inputStream = connection.getInputStream();
    // skip may return 0 before the end; reading one byte then either makes progress or shows that
    // the stream ended early.
    while (bytesToSkip > 0) {
      long skipped = inputStream.skip(bytesToSkip);
      if (skipped <= 0) {
        if (inputStream.read() < 0) {
          break;
        }
        skipped = 1;
      }
      bytesToSkip -= skipped;
    }

    return inputStream;
  }

  /**
   * Returns -1 when the header is absent; a non-numeric value throws NumberFormatException.
   */
  private long getContentLength() throws IOException {
    String contentLength = connection.getHeaderField("Content-Length");
    if (contentLength != null) {
      return Long.parseLong(contentLength);
    }
    return -1;
  }

  /**
   * Creates any missing parent directories first and fails if they still do not exist afterwards.
   */
  private FileOutputStream openOutputStream(String fileName, boolean append) throws FileNotFoundException, DownloaderException {
    File src = new File(filePath);
    File parent = src.getParentFile();

    if (!parent.exists()) {
      parent.mkdirs();
    }

    if (!parent.exists()) {
      throw new DownloaderException("Could not create directory " + parent.toString());
    }

    return new FileOutputStream(src, append);

  }

  /**
   * Loops until downloadFile completes. SocketTimeoutException needs its own catch because it is
   * not a SocketException. Other IOExceptions and DownloaderException propagate to run.
   */
  private void downloadWithRetry() throws DownloaderException, IOException {
    while (true) {
      try {
        downloadFile();
        break;
      } catch (SocketException e) {
        if (failOnNetworkError) {
          throw e;
        } else {
          Log.logWarning("Downloader", "Network connectivity issue, retrying.");
        }
      } catch (SocketTimeoutException e) {
        if (failOnNetworkError) {
          throw e;
        } else {
          Log.logWarning("Downloader", "Network connectivity issue, retrying.");
        }
      } catch (NotSatisfiableException e) {
        // This is not an error!
        break;
      }
    }

  }

  /**
   * Marks a 416 reply so that it can be told apart from other IOExceptions.
   */
  private class NotSatisfiableException extends IOException {
  }

  private void notifyError(Throwable t) {
    if (callback != null) {
      callback.onError(t);
    }
  }

  private void notifyProgress(int percent) {
    if (callback != null) {
      callback.onProgress(percent);
    }
  }

  private void notifyComplete() {
    if (callback != null) {
      callback.onSuccess(fileName);
    }
  }

  private void notifyVerifying() {
    if (callback != null) {
      callback.onStateChanged(DownloadCallback.STATE_VERIFYING);
    }
  }

  private void finish() throws IOException {
    // Nothing to do.
  }

  /**
   * A mismatch deletes the file, so a later run starts from zero instead of resuming from bad
   * data. Every failure is reported as DownloaderException.
   */
  private void verifyChecksum() throws DownloaderException {
    String path = filePath;
    new StringBuilder().append("Verifying: ").append(path).append("...");
    notifyVerifying();
    try {
      if (!checksumMatches(path, expectedMd5)) {
        long fileSizeFound = new File(path).length();
        FileUtil.deleteFile(path);
        throw new DownloaderException("Possible bad SD-Card. MD5 sum incorrect for file: " + fileName + " its length: " + fileSizeFound);
      }
    } catch (NoSuchAlgorithmException e) {
      Log.logError("Downloader", "can't find MD5 algorithm.", e);
      throw new DownloaderException("Could not verify MD5 sum for file: " + fileName);
    } catch (IOException e) {
      throw new DownloaderException("Error reading downloaded file: " + fileName);
    }

  }

  /**
   * Logs both sums when they differ.
   */
  private boolean checksumMatches(String path, String expectedMd5) throws NoSuchAlgorithmException, IOException {
    String foundMd5 = FileUtil.getFileMd5(path);
    boolean res = foundMd5.equalsIgnoreCase(expectedMd5);
    if (!res) {
      String logMessage = "Inconsisten checksum for [" + path + "] checksum [" + foundMd5 + "] expected checksum [" + expectedMd5 + "]";
      Log.logTrace("Downloader", logMessage);
      HandledExceptionLoggerFactory.getLogger().logMessage(logMessage);
    }
    return res;
  }

  /**
   * Never throws: any Throwable, including one from the checksum step, goes to onError. onSuccess
   * is called only after the download and the optional check both pass.
   */
  @Override
  public void run() {
    try {
      URL url = new URL(this.url);
      connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
      downloadWithRetry();

      if (expectedMd5 != null) {
        verifyChecksum();
      }

      finish();
      notifyComplete();
    } catch (Throwable t) {
      notifyError(t);
    }

  }

}
