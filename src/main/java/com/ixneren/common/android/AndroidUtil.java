/*
 * Static helpers grouped by area: threading through a cached background pool and a lazily created
 * main-looper handler, identity and install data read through the PackageManager, share, mail,
 * launch and store intents, activity and screen checks, memory and storage paths, simple dialogs
 * and a repeating alarm. The executor and the handler are the only state the class keeps. Lookups
 * of this app's own package go through getPackageInfo, which turns a missing package into null so
 * each caller falls back to "", 0 or false.
 */
package com.ixneren.common.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App, device, thread and screen helpers shared by the apps.
 */
public class AndroidUtil {

  /**
   * Idle threads are reused and new ones created on demand, so a background task never waits for
   * another to finish.
   */
  private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
  /**
   * Created on first post and guarded by the class lock that postOnUiThread holds.
   */
  private static Handler uiHandler;

  // Threads

  public static void runInBackground(Runnable runnable) {
    backgroundExecutor.execute(runnable);
  }

  /**
   * Runs at once on the UI thread, else posts to it.
   */
  public static void runOnUiThread(Runnable runnable) {
    // Comparing loopers tells whether the caller is on the main thread; there the runnable runs
    // before this method returns.
    if (isUiThread()) {
      runnable.run();
    } else {
      postOnUiThread(runnable);
    }
  }

  /**
   * Always posts, so the runnable runs after the current UI work even on the UI thread.
   */
  public static synchronized void postOnUiThread(Runnable runnable) {
    // Lazy creation inside the synchronized method, so concurrent first posts share one handler.
    if (uiHandler == null) {
      uiHandler = new Handler(Looper.getMainLooper());
    }
    uiHandler.post(runnable);
  }

  public static boolean isUiThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  // Identity

  public static String getPackageName(Context context) {
    // The application context gives the same name whether an activity, service or receiver context
    // is passed.
    return context.getApplicationContext().getPackageName();
  }

  public static String getAppName(Context context) {
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  /**
   * A NameNotFoundException becomes null so each caller picks its own fallback.
   */
  private static PackageInfo getPackageInfo(Context context, int flags) {
    try {
      return context.getPackageManager().getPackageInfo(getPackageName(context), flags);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static String getVersionName(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? "" : info.versionName;
  }

  public static int getVersionCode(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? 0 : info.versionCode;
  }

  /**
   * Hex SHA-1 of the first signing certificate, "" when the package has none.
   */
  public static String getSigningHash(Context context) {
    PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
    if (info == null || info.signatures == null || info.signatures.length == 0) {
      return "";
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest(info.signatures[0].toByteArray())) {
        // Each digest byte becomes two lowercase hex digits, e.g. byte -1 gives "ff", so the
        // 20-byte SHA-1 gives 40 characters.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      // Any failure while hashing, such as a missing digest algorithm, also yields "".
      return "";
    }
  }

  public static String getProcessName(Context context) {
    // From API 28 the platform reports the process name directly; earlier, the running process
    // with this pid is looked up.
    if (Build.VERSION.SDK_INT >= 28) {
      return android.app.Application.getProcessName();
    }
    int pid = android.os.Process.myPid();
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        if (process.pid == pid) {
          return process.processName;
        }
      }
    }
    // With no matching running process, the package name is returned, which is the name of the
    // app's default process.
    return getPackageName(context);
  }

  /**
   * The face database is built in the app's ":facedb" process.
   */
  public static boolean isFaceDbProcess(Context context) {
    String name = getProcessName(context);
    // Matches only a process whose name ends in the suffix, such as "pkg:facedb", never the main
    // process named after the package.
    return name != null && name.endsWith(":facedb");
  }

  /**
   * "SMSNG" when the Samsung store installed the app, else "GOOGLE".
   */
  public static String getMarketName(Context context) {
    String installer = null;
    try {
      // The lookup may throw; installer then stays null.
      installer = context.getPackageManager().getInstallerPackageName(getPackageName(context));
    } catch (Exception e) {
      // unknown package: treated as Google Play
    }
    // Only an exact installer match picks the first name; a null or any other installer gives
    // "GOOGLE".
    return "com.sec.android.app.samsungapps".equals(installer) ? "SMSNG" : "GOOGLE";
  }

  public static String getMarketUrl(String packageName) {
    return "market://details?id=" + packageName;
  }

  /**
   * The user agent names the app, its version, the caller's purpose and the platform.
   */
  public static String getUserAgent(Context context, String purpose) {
    // With version "1.2" and purpose "share" the result reads "pkg/1.2 (share; Android <release>;
    // <model>)"; a null purpose drops the "share; " part.
    return getPackageName(context) + "/" + getVersionName(context)
        + " (" + (purpose == null ? "" : purpose + "; ") + "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
  }

  /**
   * 0..99, fixed for an installation.
   */
  public static int getUserPercentile(Context context) {
    // floorMod keeps negative hash codes in range too, e.g. -7 gives 93 where % would give -7; the
    // same installation id always lands in the same bucket.
    return Math.floorMod(InstallationId.getInstallationId(context).hashCode(), 100);
  }

  public static String getDeviceDescription(Context context) {
    return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
        + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        + "\nApp: " + getPackageName(context) + " " + getVersionName(context) + " (" + getVersionCode(context) + ")";
  }

  // Install times

  public static long getFirstInstallTime(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? 0 : info.firstInstallTime;
  }

  public static long getLastUpdateTime(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? 0 : info.lastUpdateTime;
  }

  public static long getDaysSinceInstall(Context context) {
    // Integer division rounds down, so 47 hours since install counts as 1 day.
    return (System.currentTimeMillis() - getFirstInstallTime(context)) / (24L * 3600 * 1000);
  }

  public static long getDaysSinceLastUpdate(Context context) {
    // Same whole-day arithmetic, counted from the last update.
    return (System.currentTimeMillis() - getLastUpdateTime(context)) / (24L * 3600 * 1000);
  }

  /**
   * Reads a boolean (default false) from the named preferences, or the default ones when the name
   * is null.
   */
  public static boolean getBooleanPref(Context context, String key, String prefsName) {
    SharedPreferences prefs = prefsName == null ? PreferenceManager.getDefaultSharedPreferences(context)
        : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    return prefs.getBoolean(key, false);
  }

  /**
   * True when the packs' fonts directory holds font files that must be loaded.
   */
  public static boolean hasPendingFontInstall(Context context) {
    // list() returns null when the directory doesn't exist, so a missing fonts directory means
    // nothing pending; an empty one does too.
    String[] fonts = new File(Files.getPacksDir(context), "fonts").list();
    return fonts != null && fonts.length > 0;
  }

  // Packages and intents

  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      // Only whether the lookup succeeds matters; the returned info is dropped.
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void launchApplication(Context context, String packageName, int flags) {
    // Null when the package isn't installed or has no launcher activity, and then nothing starts.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent != null) {
      // NEW_TASK is always added because the context may not be an activity; the caller's flags
      // are merged with it.
      intent.addFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  public static boolean canHandleIntent(Context context, Intent intent) {
    // MATCH_DEFAULT_ONLY counts only activities declaring the default category, the ones
    // startActivity reaches with an implicit intent.
    return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
  }

  private static Intent createShareIntent(ArrayList<Uri> uris, String text, String mimeType) {
    Intent intent;
    // One uri uses ACTION_SEND with a single stream; any other count, an empty list included, uses
    // SEND_MULTIPLE with the whole list.
    if (uris.size() == 1) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    } else {
      intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    intent.setType(mimeType);
    if (text != null) {
      intent.putExtra(Intent.EXTRA_TEXT, text);
    }
    // Receivers get read access to the content uris carried by this intent.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

  public static Intent createShareImagesIntent(Context context, ArrayList<Uri> uris, String text) {
    return createShareIntent(uris, text, "image/*");
  }

  public static Intent createShareVideosIntent(Context context, ArrayList<Uri> uris, String text) {
    return createShareIntent(uris, text, "video/*");
  }

  public static Intent createViewIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

  /**
   * Opens the mail chooser; the attachment may be null.
   */
  public static void sendEmail(Context context, String subject, String body, File attachment, String chooserTitle, String to) {
    // Without an attachment, SENDTO with a mailto: uri offers only mail apps; with one, SEND typed
    // as rfc822 carries the file as a stream with read access granted.
    Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
    if (attachment == null) {
      intent.setData(Uri.parse("mailto:"));
    } else {
      intent.setType("message/rfc822");
      intent.putExtra(Intent.EXTRA_STREAM, Files.getFileUri(context, attachment));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    Intent chooser = Intent.createChooser(intent, chooserTitle);
    // Starting an activity from a non-activity context needs NEW_TASK.
    if (!(context instanceof Activity)) {
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(chooser);
  }

  // Store

  /**
   * Opens the package's store page; a non-null source is sent as the install referrer with this
   * app as the campaign.
   */
  public static void openAppInStore(Context context, CommonAnalyticsConstants.ReferrerSource source, String packageName) {
    String url = getMarketUrl(packageName);
    if (source != null) {
      // The referrer is encoded once: %3D and %26 decode to = and &, so the store reads
      // utm_source=<source>&utm_campaign=<this package>.
      url += "&referrer=utm_source%3D" + source.getFullName() + "%26utm_campaign%3D" + getPackageName(context);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      intent.setData(Uri.parse(url.replace("market://", "https://play.google.com/store/apps/")));
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e2) {
        // With no handler for either form, only a warning is logged and the caller isn't told.
        Log.logWarning("AndroidUtil", "No store or browser for " + packageName);
      }
    }
  }

  // Activity state

  public static boolean isFinishingOrDestroyed(Activity activity) {
    // Null counts as gone, so callers can skip UI work with a single check.
    return activity == null || activity.isFinishing() || activity.isDestroyed();
  }

  public static boolean hasRequiredPermissions(Activity activity) {
    // Only read access to external storage is checked.
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  // Screen

  /**
   * The window's decor view, or null when the activity has no window yet.
   */
  public static ViewGroup getRootView(Activity activity) {
    if (activity == null || activity.getWindow() == null) {
      return null;
    }
    return (ViewGroup) activity.getWindow().getDecorView();
  }

  public static Point getScreenSize(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return new Point(dm.widthPixels, dm.heightPixels);
  }

  public static float getDensity() {
    return Resources.getSystem().getDisplayMetrics().density;
  }

  public static boolean isTablet(Context context) {
    // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
    // portrait and landscape.
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /**
   * Columns and rows of cells of the given width (square) that fill the screen: {columns, rows}.
   */
  public static int[] getGridSize(Context context, int cellSize) {
    Point size = getScreenSize(context);
    // A cell size below 1 is treated as 1, which keeps the divisions below from dividing by zero.
    int cell = Math.max(1, cellSize);
    // Columns round down and rows round up, each at least 1: a 1080x1920 screen with 300-pixel
    // cells gives 3 columns and (1920+299)/300 = 7 rows.
    return new int[] {Math.max(1, size.x / cell), Math.max(1, (size.y + cell - 1) / cell)};
  }

  /**
   * Widens the column so a whole number of columns fills the screen width.
   */
  public static int adjustColumnWidth(Context context, int columnWidth) {
    int width = getScreenSize(context).x;
    // On a 1080-pixel-wide screen a 300-pixel column fits 3 times, so each widens to 1080/3 = 360.
    return width / getGridSize(context, columnWidth)[0];
  }

  // Memory

  public static long getMaxMemory() {
    return Runtime.getRuntime().maxMemory();
  }

  /**
   * Heap that can still be allocated.
   */
  public static long getAvailableMemory() {
    Runtime rt = Runtime.getRuntime();
    // Used heap is total minus free; the rest up to the maximum can still be allocated, e.g. max
    // 256 MB, total 100 MB, free 20 MB gives 176 MB.
    return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
  }

  public static long getFreeExternalStorage() {
    File dir = Environment.getExternalStorageDirectory();
    // A missing external storage directory reports 0 free bytes instead of reaching StatFs.
    if (dir == null || !dir.exists()) {
      return 0;
    }
    StatFs stat = new StatFs(dir.getPath());
    return stat.getAvailableBytes();
  }

  // Storage

  public static File getCacheDirectory(Context context) throws IOException {
    // External cache first, internal cache when external storage gives no directory.
    File dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
    }
    // The directory is created when missing; failing to create it is the only IOException.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Can't create cache directory " + dir);
    }
    return dir;
  }

  public static File getPrivateDir(Context context) {
    return context.getFilesDir();
  }

  public static String getCameraFolderPath(Context context) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath();
  }

  /**
   * The app's private movies directory holds the rendered videos.
   */
  public static String getVideoFilePath(Context context, String fileName) {
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    if (dir == null) {
      // Fallback when external storage gives no directory: a movies folder under the private files
      // directory, not created here.
      dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
    }
    return new File(dir, fileName).getAbsolutePath();
  }

  public static String getVideoDirPath(Context context, String fileName) {
    // The parent of the path built for fileName, which is the movies directory chosen above.
    return new File(getVideoFilePath(context, fileName)).getParent();
  }

  /**
   * From the content type, else the path; null when neither tells.
   */
  public static String getFileExtension(Context context, Uri uri) {
    // Only content uris are asked for a mime type; file and other uris go straight to the path.
    String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
    String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    if (ext == null) {
      String path = uri.getLastPathSegment();
      int dot = path == null ? -1 : path.lastIndexOf('.');
      // A trailing dot or no dot gives no extension: "clip." yields null while "clip.MP4" yields
      // "mp4".
      if (dot >= 0 && dot < path.length() - 1) {
        ext = path.substring(dot + 1).toLowerCase();
      }
    }
    return ext;
  }

  public static boolean isExternalStorageAvailable(Context context) {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // UI

  public static void showToast(Context context, int messageRes) {
    Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
  }

  public static void showMessageDialog(Activity activity, String title, String message) {
    // Showing a dialog for a finishing or destroyed activity can throw a window error, so it is
    // skipped.
    if (isFinishingOrDestroyed(activity)) {
      return;
    }
    // A null listener on OK just dismisses the dialog.
    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.ok, null).show();
  }

  public static void showErrorDialog(Activity activity, int titleRes, int messageRes) {
    showMessageDialog(activity, activity.getString(titleRes), activity.getString(messageRes));
  }

  /**
   * Repeating broadcast of the action to this app, first at startTime (wall clock).
   */
  public static void scheduleAlarm(Context context, String action, long startTime, long interval) {
    // setPackage keeps the broadcast inside this app.
    Intent intent = new Intent(action).setPackage(getPackageName(context));
    // Request code 0 with an equal intent maps to the same PendingIntent, which
    // FLAG_UPDATE_CURRENT reuses, so scheduling the same action again replaces the earlier alarm
    // instead of adding one.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Inexact repeating lets the system batch firings, so they may drift from startTime plus
    // multiples of interval; RTC_WAKEUP uses wall-clock time and wakes the device.
    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pi);
  }
}
