package com.ixneren.slideshow.tryit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.media.MediaStoreStandIn;
import com.google.android.gms.fonts.FontsProviderStandIn;
import com.ixneren.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Not a test (its name does not end in Test): the host's part of the start. Robolectric creates the
 * Application from the manifest; this starts the launcher activity from the launcher intent and runs
 * commands from -Dtryit.script="a;b;c" or stdin, printing the texts on screen and writing a
 * screenshot after each: tree (views with their bounds on the screen) | shot | tap X Y | press X Y (long
 * press) | drag X1 Y1 X2 Y2 [hold] | click ID (android:ID for the system's, a showing dialog's first) | menu ID
 * (an action mode's or the options menu's item) | type ID TEXT | enter ID (the keyboard's action key) |
 * back | follow (an intent for outside the app is printed, a file it shares copied to target/tryit/) |
 * notification (opens the latest) | answer URI... | media DIR (the device's media store and its camera folder) | wait
 * SECONDS (the clock moves and, up to a minute, real time passes: background work finishes, alarms
 * that come due fire, started services run) | quit. The device's part: services the app starts are
 * created and started; a permission the app asks for is allowed, as a person would in the system's
 * dialog, with the others of its group that the manifest declares; external storage is mounted; media
 * files are decoded (Decoder) and the microphone records
 * a tone (Microphone); Back pops the fragment back stack before it finishes (Back); a GLSurfaceView draws
 * on the display's GL thread (GlSurfaceStandIn). Toasts are printed.
 */
@RunWith(TrySession.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TrySession.Decoder.class, TrySession.Player.class, TrySession.Microphone.class, TrySession.Back.class,
    GlSurfaceStandIn.class, GlSurfaceStandIn.Egl.class, GlSurfaceStandIn.Gl.class})
public class TrySession {
  private final File outDir = new File("target/tryit");
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private int shotCount;
  private ShadowActivity.PermissionsRequest answeredPermissions;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** The latest activity asked for before each screen was started: what lies above it, the screen asked for. */
  private final Map<Activity, Intent> startedBefore = new HashMap<>();
  private int startId;
  private int toastCount;
  /** How far the app's own clock is moved ahead of the real time, in ms (keepClocks). */
  private long clockOffset;

  /**
   * The device's clock: it shows the real date from the start, before the Application is created
   * (Robolectric's starts at 1970-01-01 00:00:00.1; its wall clock is its uptime, so that is moved on);
   * the device's EGL loads as GlSurfaceStandIn.Runner loads it.
   */
  public static class Device extends GlSurfaceStandIn.Runner {
    public Device(Class<?> test) throws org.junit.runners.model.InitializationError {
      super(test);
    }

    @Override
    protected void beforeTest(org.robolectric.internal.bytecode.Sandbox sandbox,
        org.junit.runners.model.FrameworkMethod method, java.lang.reflect.Method bootstrapped) throws Throwable {
      ReflectionHelpers.callStaticMethod(sandbox.bootstrappedClass(org.robolectric.shadows.ShadowPausedSystemClock.class),
          "setCurrentTimeMillis", ReflectionHelpers.ClassParameter.from(long.class, java.time.Instant.now().toEpochMilli()));
      super.beforeTest(sandbox, method, bootstrapped);
    }
  }

  @Test
  public void session() throws Exception {
    outDir.mkdirs();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // another app on the device that takes shared files (a messenger), for the share targets
    ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger)
        .nonLocalizedLabel = "Messenger";
    for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
      IntentFilter filter = new IntentFilter(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addDataType("*/*");
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, filter);
    }
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      int duration = Integer.parseInt(Decoder.probe(Decoder.file(source)).getOrDefault(MediaMetadataRetriever.METADATA_KEY_DURATION, "0"));
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
      // At its end a looping sound starts again from 0 with one next end ahead, as a device loops it
      // (Robolectric's own end event restarts it and its handler then schedules the next end a second
      // time: the pending ends double with each loop until the session stalls); doStop drops them.
      info.events.clear();
      info.scheduleEventAtOffset(duration, (player, shadow) -> {
        shadow.doStop();
        if (player.isLooping()) {
          shadow.setCurrentPosition(0);
          ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
        } else {
          shadow.invokeCompletionListener();
        }
      });
      return info;
    });
    // With the host names pointed at this machine (README), the local servers answer the app.
    if (System.getProperty("jdk.net.hosts.file") != null) {
      LocalServer.start();
    }
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    bindServices();
    // The device's Play services with its font provider, which the font download asks.
    FontsProviderStandIn.register(RuntimeEnvironment.getApplication());
    start(launcher);
    String script = System.getProperty("tryit.script");
    Deque<String> queued = script == null ? null : new ArrayDeque<>(Arrays.asList(script.split(";")));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    System.out.println("commands: tree | shot | tap X Y | press X Y | drag X1 Y1 X2 Y2 [hold] | click ID | menu ID | type ID TEXT"
        + " | enter ID | back | follow | notification | answer URI... | media DIR | wait SECONDS | quit");
    after("start");
    while (!stack.isEmpty()) {
      String line;
      if (queued != null) {
        line = queued.poll();
      } else {
        System.out.print("> ");
        System.out.flush();
        line = in.readLine();
      }
      if (line == null || line.trim().equals("quit") || line.contains(":maven-surefire-command:")) {
        break;
      }
      String[] cmd = line.trim().split("\\s+", 3);
      Activity activity = stack.peek().get();
      try {
        run(activity, cmd);
      } catch (RuntimeException e) {
        System.out.println(cmd[0] + " failed: " + e);
        e.printStackTrace();
      }
      // A second passes, as for a person between two commands: delayed posts (clicks that open a
      // screen 150 ms later) run; it passes for real too, in steps, so that the app's timers on the
      // JVM's clock (the preview's sound) keep pace with it.
      for (int step = 0; step < 10; step++) {
        Thread.sleep(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        keepClocks();
      }
      startServices();
      allowPermissions();
      finishDone();
      if (!cmd[0].isEmpty() && !stack.isEmpty()) {
        after(cmd[0]);
      }
    }
  }

  private void run(Activity activity, String[] cmd) throws Exception {
    switch (cmd[0]) {
      case "tree": {
        dump(activity.getWindow().getDecorView(), 0, 0, "");
        Dialog dialog = showingDialog();
        if (dialog != null) {
          System.out.println("[dialog]");
          int[] at = dialogOrigin(activity, dialog);
          dump(dialog.getWindow().getDecorView(), at[0], at[1], "");
        }
        break;
      }
      case "tap":
      case "press":
      case "drag": {
        String[] args = (cmd[1] + (cmd.length > 2 ? " " + cmd[2] : "")).split("\\s+");
        // "drag X1 Y1 X2 Y2 hold": the finger holds as a press does before it moves
        boolean hold = args[args.length - 1].equals("hold");
        float[] p = new float[args.length - (hold ? 1 : 0)];
        for (int i = 0; i < p.length; i++) {
          p[i] = Float.parseFloat(args[i]);
        }
        touch(activity, cmd[0] + (hold ? " hold" : ""), p);
        break;
      }
      case "menu":
        menu(activity, cmd[1]);
        break;
      case "enter": {
        TextView field = (TextView) view(activity, cmd[1]);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        break;
      }
      case "shot":
        break;
      case "click":
        System.out.println("click " + cmd[1] + " -> " + view(activity, cmd[1]).performClick());
        break;
      case "type":
        ((TextView) view(activity, cmd[1])).setText(cmd.length > 2 ? cmd[2] : "");
        break;
      case "back": {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
          dialog.onBackPressed();
        } else {
          activity.onBackPressed();
        }
        break;
      }
      case "follow": {
        Intent next = shadowOf(activity).getNextStartedActivity();
        ResolveInfo target = next == null ? null : activity.getPackageManager().resolveActivity(next, 0);
        if (next == null) {
          System.out.println("no activity was asked for");
        } else if (target == null || !target.activityInfo.packageName.equals(activity.getPackageName())) {
          outside(next, "");
        } else {
          // a copy: the recorded request keeps its own form, by which its result is handed back
          start(new Intent(next).setComponent(target.activityInfo.getComponentName()));
        }
        break;
      }
      case "notification": {
        // a person opens the latest notification: its content intent is sent, an activity's started;
        // one that cancels itself when opened leaves the shade
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification posted = null;
        for (StatusBarNotification n : manager.getActiveNotifications()) {
          posted = posted == null || n.getNotification().when >= posted.getNotification().when ? n : posted;
        }
        Notification latest = posted == null ? null : posted.getNotification();
        if (latest == null || latest.contentIntent == null) {
          System.out.println("no notification to open");
          break;
        }
        System.out.println("notification: " + latest.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + latest.extras.getCharSequence(Notification.EXTRA_TEXT));
        if ((latest.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
          manager.cancel(posted.getTag(), posted.getId());
        }
        if (shadowOf(latest.contentIntent).isActivity()) {
          for (Intent intent : shadowOf(latest.contentIntent).getSavedIntents()) {
            start(intent);
          }
        } else {
          latest.contentIntent.send();
        }
        break;
      }
      case "answer": {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
          System.out.println("no request to answer");
          break;
        }
        String[] uris = (cmd[1] + (cmd.length > 2 ? " " + cmd[2] : "")).split("\\s+");
        Intent result = new Intent().setData(Uri.parse(uris[0]));
        ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) {
          clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        }
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        break;
      }
      case "media": {
        // DIR is also the camera folder (DCIM/Camera) that the media store lists, as a device's camera fills it
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.getParentFile().mkdirs();
        java.nio.file.Files.deleteIfExists(camera.toPath());
        java.nio.file.Files.createSymbolicLink(camera.toPath(), new File(cmd[1]).getAbsoluteFile().toPath());
        MediaStoreStandIn.register(RuntimeEnvironment.getApplication(), camera);
        System.out.println("media store and camera folder: " + cmd[1]);
        break;
      }
      case "wait": {
        // the clock moves in at most 600 steps, each also letting 100 ms pass for real (at most a minute)
        long total = (long) (Double.parseDouble(cmd[1]) * 1000);
        long step = Math.max(100, total / 600);
        for (long done = 0; done < total; done += step) {
          Thread.sleep(100);
          shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, total - done)));
          keepClocks();
          fireAlarms();
          shadowOf(getMainLooper()).idle();
          startServices();
          // the display draws a frame of the screen (views that act on their next frame do)
          frame(stack.peek().get().getWindow().getDecorView());
        }
        System.out.println("clock: " + new java.util.Date() + " (Robolectric's: "
            + new java.util.Date(org.robolectric.shadows.ShadowSystem.currentTimeMillis()) + ")");
        break;
      }
      case "":
        break;
      default:
        System.out.println("unknown command: " + String.join(" ", cmd));
    }
  }

  /**
   * The system's part for bound services: Robolectric hands a bound service's binder only when it
   * is registered, so each service of the manifest that answers onBind is created and registered.
   */
  @SuppressWarnings("unchecked")
  private void bindServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
      try {
        type.getDeclaredMethod("onBind", Intent.class);
      } catch (NoSuchMethodException e) {
        continue;
      }
      ComponentName name = new ComponentName(app, type);
      services.put(info.name, Robolectric.buildService(type).create());
      IBinder binder = services.get(info.name).get().onBind(new Intent().setComponent(name));
      if (binder != null) {
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
      }
    }
  }

  /**
   * The system's part for started services (by the app, an alarm's PendingIntent or a job): each is
   * created once, as the system keeps it, and handed every start.
   */
  @SuppressWarnings("unchecked")
  private void startServices() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      ComponentName name = intent.getComponent() != null ? intent.getComponent()
          : app.getPackageManager().resolveService(intent, 0).serviceInfo.getComponentName();
      ServiceController<? extends Service> service = services.get(name.getClassName());
      if (service == null) {
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
        services.put(name.getClassName(), service);
      }
      System.out.println("service started: " + name.getShortClassName());
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /**
   * The app's own clock (System.currentTimeMillis, Date and Calendar: the JVM's, which libfaketime moves
   * by the offset in FAKETIME_TIMESTAMP_FILE, see TryApp) and Robolectric's are kept in step: the one
   * behind moves forward to the other. Without libfaketime only Robolectric's moves.
   */
  private void keepClocks() throws IOException {
    String file = System.getenv("FAKETIME_TIMESTAMP_FILE");
    long ahead = org.robolectric.shadows.ShadowSystem.currentTimeMillis() - java.time.Instant.now().toEpochMilli();
    if (file != null && ahead > 0) {
      clockOffset += ahead;
      // written whole and then moved in place, as libfaketime reads the file at every clock reading
      File next = new File(file + ".next");
      java.nio.file.Files.write(next.toPath(),
          String.format(Locale.ROOT, "+%d.%03d%n", clockOffset / 1000, clockOffset % 1000).getBytes(StandardCharsets.UTF_8));
      java.nio.file.Files.move(next.toPath(), new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } else if (file != null && ahead < 0) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(-ahead));
    }
  }

  /**
   * The device's AlarmManager (Robolectric's sends none by itself): each alarm that has come due is
   * sent once; a repeating one comes again at its next time after now, so that one missed several
   * times while the clock moved is sent once, as on a device.
   */
  private static void fireAlarms() {
    AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
      long now = rtc ? org.robolectric.shadows.ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
      long at = alarm.getTriggerAtMs();
      if (at > now) {
        continue;
      }
      System.out.println("alarm: " + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : alarm.getTag()));
      // sent, and a repeating one set again at at + interval
      shadowOf(alarms).fireAlarm(alarm);
      long interval = alarm.getIntervalMs();
      if (interval > 0 && at + interval <= now) {
        alarms.setRepeating(alarm.getType(), at + ((now - at) / interval + 1) * interval, interval, alarm.operation);
      }
    }
  }

  /**
   * An intent for outside the app (a web page, the store, the share chooser, e-mail): printed with its
   * extras; a file of the app's own provider that it shares is copied to target/tryit/.
   */
  private void outside(Intent intent, String indent) throws IOException {
    System.out.println(indent + "outside the app: " + intent.getAction() + " " + intent.getDataString()
        + (intent.getType() == null ? "" : " " + intent.getType()));
    Bundle extras = intent.getExtras();
    for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
      Object value = extras.get(key);
      // an array (the e-mail's addresses) by its values
      String shown = Arrays.deepToString(new Object[] {value});
      System.out.println(indent + "  " + key + " = " + shown.substring(1, shown.length() - 1));
      if (value instanceof Intent) {
        outside((Intent) value, indent + "  ");
      }
    }
    List<Uri> uris = new ArrayList<>();
    if (intent.getData() != null) {
      uris.add(intent.getData());
    }
    for (int i = 0; intent.getClipData() != null && i < intent.getClipData().getItemCount(); i++) {
      uris.add(intent.getClipData().getItemAt(i).getUri());
    }
    Object stream = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
    if (stream instanceof Uri) {
      uris.add((Uri) stream);
    } else if (stream instanceof List) {
      for (Object uri : (List<?>) stream) {
        uris.add((Uri) uri);
      }
    }
    Application app = RuntimeEnvironment.getApplication();
    for (Uri uri : new java.util.LinkedHashSet<>(uris)) {
      ProviderInfo provider = uri == null || !"content".equals(uri.getScheme()) ? null
          : app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
      if (provider != null && provider.packageName.equals(app.getPackageName())) {
        File copy = new File(outDir, uri.getLastPathSegment());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
          java.nio.file.Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println(indent + "shared file copied to " + copy.getPath());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // the screen below pauses, as on a device; finishDone resumes it
    if (!stack.isEmpty()) {
      stack.peek().pause();
    }
    Intent before = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    stack.push(Robolectric.buildActivity(type, intent).setup());
    startedBefore.put(stack.peek().get(), before);
    System.out.println("started " + type.getName());
  }

  /** The system's permission dialog, answered Allow: grants what the current activity asked for. */
  private void allowPermissions() throws PackageManager.NameNotFoundException {
    Activity activity = stack.peek().get();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answeredPermissions) {
      return;
    }
    answeredPermissions = request;
    // The dialog itself was recorded as a started activity: it is not one for `follow` or `answer`.
    shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).getNextStartedActivity();
    System.out.println("permission asked for " + String.join(", ", request.requestedPermissions) + ": allowed");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    grantGroups(request.requestedPermissions);
    // delivered as the system does, which also ends the request, so that the activity may ask again
    Intent answer = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
        Activity.RESULT_OK, answer);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * The platform's permission groups of the permissions this app declares: allowing one of a group
   * grants the group's others that the manifest declares, as the device does.
   */
  private static final String[][] PERMISSION_GROUPS = {
      {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
      {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
  };

  private static void grantGroups(String[] allowed) throws PackageManager.NameNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    List<String> declared = Arrays.asList(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    for (String[] group : PERMISSION_GROUPS) {
      if (Collections.disjoint(Arrays.asList(group), Arrays.asList(allowed))) {
        continue;
      }
      for (String permission : group) {
        if (declared.contains(permission) && !Arrays.asList(allowed).contains(permission)) {
          shadowOf(app).grantPermissions(permission);
          System.out.println("granted with its group: " + permission);
        }
      }
    }
  }

  /** Closes finished activities and hands each one's result back to the one below it. */
  private void finishDone() throws IOException {
    while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
      ActivityController<? extends Activity> done = stack.pop();
      Activity activity = done.get();
      done.pause().stop().destroy();
      System.out.println("finished " + activity.getClass().getName());
      // What it asked for as it finished (a promo screen opens the store): one for outside the app
      // shows as the device shows it; one of the app's own screens waits for follow.
      Intent next = shadowOf(activity).peekNextStartedActivity();
      if (next != null && next != startedBefore.remove(activity) && !stack.isEmpty()) {
        ResolveInfo target = activity.getPackageManager().resolveActivity(next, 0);
        if (target == null || !target.activityInfo.packageName.equals(activity.getPackageName())) {
          shadowOf(activity).getNextStartedActivity();
          ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
          if (request != null && request.intent == next) {
            shadowOf(activity).getNextStartedActivityForResult();
          }
          outside(next, "");
        } else {
          System.out.println("asked for as it finished: " + target.activityInfo.name + " (follow starts it)");
        }
      }
      if (!stack.isEmpty()) {
        Activity caller = stack.peek().get();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        if (request != null) {
          shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(),
              shadowOf(activity).getResultIntent());
        }
        stack.peek().resume();
        // the screen below is laid out again before the next command
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = caller.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        shadowOf(getMainLooper()).idle();
      }
    }
  }

  /** The view of that id ("android:button1" for the system's), in a showing dialog's window first. */
  private static View view(Activity activity, String name) {
    String[] parts = name.split(":", 2);
    int id = parts.length == 2 ? activity.getResources().getIdentifier(parts[1], "id", parts[0])
        : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    Dialog dialog = showingDialog();
    View v = id == 0 || dialog == null ? null : dialog.findViewById(id);
    if (v == null && id != 0) {
      v = activity.findViewById(id);
    }
    if (v == null) {
      throw new IllegalArgumentException("no view " + name);
    }
    return v;
  }

  private void after(String name) throws IOException {
    List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toastCount < toasts.size(); toastCount++) {
      System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastCount)), "text"));
    }
    Activity activity = stack.peek().get();
    System.out.println("[" + activity.getClass().getSimpleName() + "]");
    texts(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("[dialog]");
      texts(dialog.getWindow().getDecorView());
    }
    shot(activity, dialog, name);
  }

  /** Draws the activity window and, on top, a showing dialog's window (centred), to a PNG. */
  private void shot(Activity activity, Dialog dialog, String name) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    if (dialog != null && dialog.isShowing()) {
      View d = dialog.getWindow().getDecorView();
      canvas.drawColor(Color.argb(110, 0, 0, 0));
      canvas.save();
      canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
      d.draw(canvas);
      canvas.restore();
    }
    File file = new File(outDir, String.format("%02d-%s.png", ++shotCount, name));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot " + file.getPath());
  }

  private static void texts(View v) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println("  " + ((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i));
      }
    }
  }

  /** Prints the views with their bounds on the screen, the window's origin being (x, y). */
  private static void dump(View v, int x, int y, String indent) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = v.getId() == View.NO_ID ? "" : " #" + name(v);
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    int[] at = new int[2];
    v.getLocationInWindow(at);
    System.out.println(indent + v.getClass().getSimpleName() + id + text + " [" + (x + at[0]) + "," + (y + at[1])
        + "][" + (x + at[0] + v.getWidth()) + "," + (y + at[1] + v.getHeight()) + "]");
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        dump(((ViewGroup) v).getChildAt(i), x, y, indent + "  ");
      }
    }
  }

  private static Dialog showingDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Where a dialog's window lies on the screen: centred, as the screenshot draws it. */
  private static int[] dialogOrigin(Activity activity, Dialog dialog) {
    View root = activity.getWindow().getDecorView();
    View d = dialog.getWindow().getDecorView();
    return new int[] {(root.getWidth() - d.getWidth()) / 2, (root.getHeight() - d.getHeight()) / 2};
  }

  /**
   * A person's finger: tap (down, up), press (held past the long-press timeout and the app's own long
   * presses) or drag (moving from the first point to the second; "drag hold" holds as a press first), at
   * screen coordinates, dispatched to the window under the point: a showing dialog's window first, then
   * the activity's.
   */
  private static void touch(Activity activity, String kind, float[] p) {
    // what the last frame posted runs before the finger comes down (a drawer that settled goes idle)
    shadowOf(getMainLooper()).idle();
    View window = activity.getWindow().getDecorView();
    int[] origin = {0, 0};
    Dialog dialog = showingDialog();
    if (dialog != null) {
      int[] at = dialogOrigin(activity, dialog);
      View d = dialog.getWindow().getDecorView();
      if (p[0] >= at[0] && p[0] < at[0] + d.getWidth() && p[1] >= at[1] && p[1] < at[1] + d.getHeight()) {
        window = d;
        origin = at;
      }
    }
    long down = SystemClock.uptimeMillis();
    float x = p[0] - origin[0];
    float y = p[1] - origin[1];
    window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    int steps = kind.startsWith("drag") ? 10 : 1;
    // A press, and a drag that holds first, stay down as long as the app's long presses need (the slide
    // strip's reorder starts after 800 ms), while the display draws frames.
    long hold = kind.equals("press") || kind.endsWith("hold") ? Math.max(ViewConfiguration.getLongPressTimeout(), 1000) : 0;
    for (long held = 0; held < hold; held += 50) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
      frame(window);
    }
    for (int i = 1; i <= steps; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50 / steps + 20));
      frame(window);
      if (kind.startsWith("drag")) {
        x = p[0] + (p[2] - p[0]) * i / steps - origin[0];
        y = p[1] + (p[3] - p[1]) * i / steps - origin[1];
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
      }
    }
    window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    System.out.println(kind + " " + (window == activity.getWindow().getDecorView() ? "" : "(dialog) ")
        + Arrays.toString(p));
  }

  /** A frame of the window, drawn as the display does (views that animate on their frames move on). */
  private static void frame(View window) {
    window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
        Bitmap.Config.ARGB_8888)));
  }

  /**
   * A tap on a menu item: looks the id up in the menus the windows show (an action mode's first, then
   * the action bar's options menu with its overflow) and performs it as the menu does.
   */
  private static void menu(Activity activity, String name) {
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    List<Menu> menus = new ArrayList<>();
    menus(activity.getWindow().getDecorView(), menus);
    for (Menu m : menus) {
      MenuItem item = m.findItem(id);
      if (item != null && item.isVisible() && item.isEnabled()) {
        System.out.println("menu " + item.getTitle() + " -> " + m.performIdentifierAction(id, 0));
        return;
      }
    }
    throw new IllegalArgumentException("no menu item " + name);
  }

  private static void menus(View v, List<Menu> found) {
    if (v instanceof androidx.appcompat.widget.ActionMenuView) {
      found.add(v.getParent() instanceof androidx.appcompat.widget.ActionBarContextView ? 0 : found.size(),
          ((androidx.appcompat.widget.ActionMenuView) v).getMenu());
    } else if (v instanceof android.widget.ActionMenuView) {
      found.add(((android.widget.ActionMenuView) v).getMenu());
    }
    if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        menus(((ViewGroup) v).getChildAt(i), found);
      }
    }
  }

  private static String name(View v) {
    try {
      return v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return Integer.toHexString(v.getId());
    }
  }

  /**
   * The device's decoding of media files (the camera folder's, and those the app writes: a voice-over
   * take, an imported sound, the rendered video): on first use, a file's duration, size, rotation and
   * streams come from ffprobe (addMetadata) and each frame asked for from ffmpeg (addFrame).
   */
  @Implements(MediaMetadataRetriever.class)
  public static class Decoder extends ShadowMediaMetadataRetriever {
    private static final Set<DataSource> probed = new HashSet<>();

    @Implementation
    protected String extractMetadata(int key) {
      DataSource source = ReflectionHelpers.getField(this, "dataSource");
      if (probed.add(source)) {
        for (Map.Entry<Integer, String> e : probe(file(source)).entrySet()) {
          addMetadata(source, e.getKey(), e.getValue());
        }
      }
      return super.extractMetadata(key);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
      Bitmap frame = super.getFrameAtTime(timeUs, option);
      if (frame == null) {
        DataSource source = ReflectionHelpers.getField(this, "dataSource");
        addFrame(source, timeUs, frame(file(source), timeUs));
        frame = super.getFrameAtTime(timeUs, option);
      }
      return frame;
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
      Bitmap frame = getFrameAtTime(timeUs, option);
      return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
        MediaMetadataRetriever.BitmapParams params) {
      return getScaledFrameAtTime(timeUs, option, width, height);
    }

    /**
     * The file a data source names: a path, a file: URI, a content: URI with its _data column, or an
     * http(s) URL fetched as the device streams it (through the JVM, which reaches and trusts the
     * local server); null when it can't be had.
     */
    static File file(DataSource source) {
      String name = ReflectionHelpers.getField(source, "dataSource");
      Uri uri = Uri.parse(name);
      if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
        try (InputStream in = new URL(name).openStream()) {
          File stream = File.createTempFile("stream", "-" + uri.getLastPathSegment());
          stream.deleteOnExit();
          java.nio.file.Files.copy(in, stream.toPath(), StandardCopyOption.REPLACE_EXISTING);
          return stream;
        } catch (IOException e) {
          return null;
        }
      }
      if ("content".equals(uri.getScheme())) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
            .query(uri, new String[] {"_data"}, null, null, null)) {
          return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
        } catch (RuntimeException e) {
          return null;
        }
      }
      return new File("file".equals(uri.getScheme()) ? uri.getPath() : name);
    }

    static Map<Integer, String> probe(File file) {
      Map<Integer, String> values = new HashMap<>();
      if (file == null || !file.isFile()) {
        return values;
      }
      for (String line : run("ffprobe", "-v", "error", "-show_entries",
          "format=duration:format_tags=title,artist,album:stream=codec_type,width,height:stream_tags=rotate"
              + ":stream_side_data=rotation", "-of", "default=nw=1", file.getPath()).split("\n")) {
        String[] kv = line.split("=", 2);
        if (kv.length < 2 || kv[1].equals("N/A")) {
          continue;
        }
        switch (kv[0].toLowerCase(Locale.ROOT).replace("tag:", "")) {
          case "duration": values.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000))); break;
          case "codec_type": values.put(kv[1].equals("video") ? MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO : MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes"); break;
          case "width": values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]); break;
          case "height": values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]); break;
          case "rotate": values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, kv[1]); break;
          case "rotation": values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf((360 - Integer.parseInt(kv[1]) % 360) % 360)); break;
          case "title": values.put(MediaMetadataRetriever.METADATA_KEY_TITLE, kv[1]); break;
          case "artist": values.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, kv[1]); break;
          case "album": values.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, kv[1]); break;
          default:
        }
      }
      if (values.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
        values.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
      }
      return values;
    }

    /** The frame at that time (the first one when it lies past the end), as a device decodes it. */
    private static Bitmap frame(File file, long timeUs) {
      if (file == null || !file.isFile()) {
        return null;
      }
      for (String at : new String[] {String.valueOf(Math.max(0, timeUs) / 1e6), "0"}) {
        byte[] png = run("ffmpeg", "-v", "error", "-ss", at, "-i", file.getPath(), "-frames:v", "1", "-c:v", "png",
            "-f", "image2pipe", "-").getBytes(StandardCharsets.ISO_8859_1);
        if (png.length > 0) {
          return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
      }
      return null;
    }
  }

  /**
   * The device's MediaPlayer for a file that is not there: setDataSource fails as on a device, a path
   * or file: URI with FileNotFoundException, a content: URI whose file is gone with IOException
   * (Robolectric's would play it for 0 ms, and when looping, for ever).
   */
  @Implements(MediaPlayer.class)
  public static class Player extends ShadowMediaPlayer {
    @Implementation
    protected void setDataSource(String path) throws IOException {
      missing(path);
      super.setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
      missing(uri.toString());
      super.setDataSource(context, uri);
    }

    private static void missing(String name) throws IOException {
      String scheme = Uri.parse(name).getScheme();
      File file = scheme == null || scheme.equals("file") || scheme.equals("content")
          ? Decoder.file(DataSource.toDataSource(name)) : null;
      if (file != null && !file.exists()) {
        throw scheme != null && scheme.equals("content") ? new IOException("setDataSource failed.")
            : new FileNotFoundException(file.getPath() + " (No such file or directory)");
      }
    }
  }

  /**
   * The microphone: when the app's MediaRecorder stops, the take it wrote holds a tone (made by ffmpeg)
   * as long as the recording.
   */
  @Implements(MediaRecorder.class)
  public static class Microphone extends ShadowMediaRecorder {
    @RealObject private MediaRecorder recorder;
    private long started;

    @Implementation
    protected void start() {
      super.start();
      started = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
      super.stop();
      File take = getOutputPath() != null ? new File(getOutputPath()) : ReflectionHelpers.getField(recorder, "mFile");
      double seconds = Math.max(1, SystemClock.uptimeMillis() - started) / 1000.0;
      run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=300:duration=" + seconds,
          "-c:a", "aac", "-f", "3gp", take.getPath());
      System.out.println("microphone: " + seconds + " s recorded to " + take.getName());
    }
  }

  /**
   * Back as the device's Activity does it (Robolectric's only finishes): it collapses the action bar's
   * action view, then pops the fragment back stack (android.app's) unless its state is saved, and only
   * then finishes.
   */
  @Implements(Activity.class)
  public static class Back extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected void onBackPressed() {
      android.app.ActionBar bar = ReflectionHelpers.getField(activity, "mActionBar");
      if (bar != null && bar.collapseActionView()) {
        return;
      }
      android.app.FragmentManager fragments = activity.getFragmentManager();
      if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
        return;
      }
      super.onBackPressed();
    }
  }

  /** Runs a program of the machine (ffmpeg, ffprobe) and returns what it printed. */
  static String run(String... command) {
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
      process.waitFor();
      return out;
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }
}
