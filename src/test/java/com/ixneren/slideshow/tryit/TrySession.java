package com.ixneren.slideshow.tryit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.providers.media.MediaStoreStandIn;
import com.ixneren.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not a test (its name does not end in Test): the host's part of the start. Robolectric creates the
 * Application from the manifest; this starts the launcher activity from the launcher intent and runs
 * commands from -Dtryit.script="a;b;c" or stdin, printing the texts on screen and writing a
 * screenshot after each: tree (views with their bounds on the screen) | shot | tap X Y | press X Y (long
 * press) | drag X1 Y1 X2 Y2 | click ID (android:ID for the system's, a showing dialog's first) | menu ID
 * (an action mode's or the options menu's item) | type ID TEXT | enter ID (the keyboard's action key) |
 * back | follow | answer URI... | media DIR | wait SECONDS (the clock moves and, up to a minute, real
 * time passes: background work finishes, alarms that come due fire, started services run) | quit.
 * Services the app starts are created and started. A permission the app asks for is allowed, as a person would in the system's dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrySession {
  private final File outDir = new File("target/tryit");
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private int shotCount;
  private ShadowActivity.PermissionsRequest answeredPermissions;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  @Test
  public void session() throws Exception {
    outDir.mkdirs();
    // With the host names pointed at this machine (README), the local servers answer the app.
    if (System.getProperty("jdk.net.hosts.file") != null) {
      LocalServer.start();
    }
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    bindServices();
    start(launcher);
    String script = System.getProperty("tryit.script");
    Deque<String> queued = script == null ? null : new ArrayDeque<>(Arrays.asList(script.split(";")));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    System.out.println("commands: tree | shot | tap X Y | press X Y | drag X1 Y1 X2 Y2 | click ID | menu ID | type ID TEXT"
        + " | enter ID | back | follow | answer URI... | media DIR | wait SECONDS | quit");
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
      // screen 150 ms later) run.
      shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        float[] p = new float[args.length];
        for (int i = 0; i < p.length; i++) {
          p[i] = Float.parseFloat(args[i]);
        }
        touch(activity, cmd[0], p);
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
        if (next == null) {
          System.out.println("no activity was asked for");
        } else {
          start(next);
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
      case "media":
        MediaStoreStandIn.register(RuntimeEnvironment.getApplication(), new File(cmd[1]).getAbsoluteFile());
        System.out.println("media store: " + cmd[1]);
        break;
      case "wait": {
        // the clock moves in at most 600 steps, each also letting 100 ms pass for real (at most a minute)
        long total = (long) (Double.parseDouble(cmd[1]) * 1000);
        long step = Math.max(100, total / 600);
        for (long done = 0; done < total; done += step) {
          Thread.sleep(100);
          shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, total - done)));
          startServices();
        }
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

  @SuppressWarnings("unchecked")
  private void start(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    stack.push(Robolectric.buildActivity(type, intent).setup());
    System.out.println("started " + type.getName());
  }

  /** The system's permission dialog, answered Allow: grants what the current activity asked for. */
  private void allowPermissions() {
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
    int[] results = new int[request.requestedPermissions.length];
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Closes finished activities and hands each one's result back to the one below it. */
  private void finishDone() {
    while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
      ActivityController<? extends Activity> done = stack.pop();
      Activity activity = done.get();
      done.pause().stop().destroy();
      System.out.println("finished " + activity.getClass().getName());
      if (!stack.isEmpty()) {
        Activity caller = stack.peek().get();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        if (request != null) {
          shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(),
              shadowOf(activity).getResultIntent());
        }
        stack.peek().resume();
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
   * A person's finger: tap (down, up), press (held past the long-press timeout) or drag (moving from the
   * first point to the second), at screen coordinates, dispatched to the window under the point: a
   * showing dialog's window first, then the activity's.
   */
  private static void touch(Activity activity, String kind, float[] p) {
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
    int steps = kind.equals("drag") ? 10 : 1;
    long hold = kind.equals("press") ? ViewConfiguration.getLongPressTimeout() + 100 : 50;
    for (int i = 1; i <= steps; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(hold / steps + 20));
      if (kind.equals("drag")) {
        x = p[0] + (p[2] - p[0]) * i / steps - origin[0];
        y = p[1] + (p[3] - p[1]) * i / steps - origin[1];
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
      }
    }
    window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    System.out.println(kind + " " + (window == activity.getWindow().getDecorView() ? "" : "(dialog) ")
        + Arrays.toString(p));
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
}
