/*
 * Runs video rendering jobs one at a time on a single worker thread and reports their progress,
 * success, failure or cancellation to listeners on the main thread. Clients bind through
 * LocalBinder, register listeners and call submitJob, which queues a VideoRenderingTask. The task
 * renders the video, optionally muxes audio while a timer estimates progress, then sends the
 * outcome through dispatchEvent. dispatchEvent lets an optional finalizing listener turn a success
 * into an error before the event reaches the listeners. A single cancel flag is shared by the
 * renderer's cancel requestor, the notification's cancel action and cancelRendering. The service
 * stops itself when no client is bound and no job is queued; this is checked on unbind and after
 * each task.
 */
package com.ixneren.video.rendering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.InstallationId;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.concurrent.CancelRequestor;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class VideoRenderingService extends Service {
  private static final String TAG = VideoRenderingService.class.getSimpleName();
  private final IBinder mBinder = new LocalBinder();
  /**
   * Raised in onBind and lowered in onUnbind; stopIfIdle refuses to stop while it is non-zero.
   */
  private int boundClientCount;

  /**
   * Copy-on-write because listeners remove themselves from inside their own callbacks while
   * dispatchToListeners is iterating; the loop keeps walking its snapshot, so the removal cannot
   * disturb it.
   */
  private List<VideoRenderingListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Holds the id of the job whose task is running, and is null between tasks; the task sets it at
   * the start and clears it in its finally block.
   */
  private AtomicReference<String> currentJobId = new AtomicReference<>();

  /**
   * One core thread, one maximum thread and an unbounded queue, so jobs run strictly one after
   * another in submit order. Later jobs wait in the queue that stopIfIdle inspects.
   */
  private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                                               new LinkedBlockingQueue<Runnable>());
  /**
   * One flag for all jobs: cancelRendering sets it and submitJob clears it, so a cancel issued
   * before a submit is discarded.
   */
  private AtomicBoolean cancelled = new AtomicBoolean();

  /**
   * Non-null while the rendering notification is attached; showForegroundNotification checks for
   * null to choose between starting foreground and only refreshing the progress notification.
   */
  private VideoRenderingListener notificationListener;

  private VideoRenderingFinalizingListener finalizingListener;

  /**
   * Passed to the renderer so it can poll for cancellation; both methods go through the shared
   * cancelled flag.
   */
  private CancelRequestor cancelRequestor = new CancelRequestor() {
    @Override
    public boolean isCancelRequested() {
      return cancelled.get();
    }

    @Override
    public void requestCancel() {
      cancelRendering();
    }
  };

  /**
   * Handles the broadcast sent by the notification's cancel action. It detaches the notification
   * listener before cancelling, so no later event updates a notification the user dismissed. It
   * then clears the field, which lets the next showForegroundNotification start foreground again.
   */
  private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      removeListener(notificationListener);
      cancelRendering();
      stopForeground(true);
      notificationListener = null;
    }
  };

  /**
   * The two channel ids created here must match the ids used in showForegroundNotification. Below
   * API 26 there are no channels, so the method does nothing.
   */
  public static void createNotificationChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager)
        context.getSystemService(NOTIFICATION_SERVICE);

    String videoNotificationChannelId = "video_ready_notification";
    NotificationChannel notificationChannel =
        new NotificationChannel(videoNotificationChannelId,
                                context.getString(R.string.video_ready_channel_name),
                                NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setShowBadge(true);
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build();

    notificationChannel.setSound(Uri.parse("android.resource://" + AndroidUtil.getPackageName(context)
                                     + '/' + R.raw.video_ready_sound), audioAttributes);
    notificationManager.createNotificationChannel(notificationChannel);

    String foregroundNotificationChannelId = "foreground_notification";
    notificationChannel =
        new NotificationChannel(foregroundNotificationChannelId,
                                context.getString(R.string.rendering_channel_name),
                                NotificationManager.IMPORTANCE_DEFAULT);
    // The foreground channel has no sound, so the frequent progress refreshes stay silent.
    notificationChannel.setSound(null, null);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  /**
   * Returned to in-process clients so they can call the service's methods directly.
   */
  public class LocalBinder extends Binder {
    public VideoRenderingService getService() {
      return VideoRenderingService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    boundClientCount++;
    new StringBuilder().append("onBind, now have: ").append(boundClientCount)
            .append(" clients bound.");
    return mBinder;
  }

  @Override
  public void onCreate() {
    // The action must equal the one in the cancel PendingIntent built in
    // showForegroundNotification.
    IntentFilter cancelFilter = new IntentFilter("com.ixneren.video.rendering.CANCEL");
    // From API 33 the receiver is registered as not exported; the cancel intent still arrives
    // because it is addressed to this package with setPackage.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(cancelReceiver, cancelFilter, RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(cancelReceiver, cancelFilter);
    }
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Undoes the registration made in onCreate. shutdown refuses new jobs but lets jobs already
    // queued finish.
    unregisterReceiver(cancelReceiver);
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Passing true also blocks stopping while a task is executing.
    boundClientCount--;
    new StringBuilder().append("onUnbind, now have: ").append(boundClientCount)
            .append(" clients bound.");
    stopIfIdle(true);
    return super.onUnbind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  /**
   * Stops only when no client is bound, the queue is empty and, if warnInLog is set, no task is
   * active. The task's own finally block passes false because that task still counts as active at
   * that point; checking it there would prevent the stop every time.
   */
  private void stopIfIdle(boolean warnInLog) {
    synchronized (this) {
      boolean foundBoundClients = boundClientCount != 0;
      boolean queueIsNotEmpty = !executor.getQueue().isEmpty();
      boolean busyExecuting = warnInLog && executor.getActiveCount() > 0;
      if (!foundBoundClients && !queueIsNotEmpty && !busyExecuting) {
        stopSelf();
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append("not stopping self: ");
        if (foundBoundClients) {
          sb.append(" bound client exist");
        }
        if (queueIsNotEmpty) {
          sb.append(" queue is not empty");
        }
        if (busyExecuting) {
          sb.append(" rendering still in progress");
        }
      }
    }
  }

  /**
   * Mutation happens on the main thread, where dispatch also runs. When called from another
   * thread, the add is posted, so an event posted earlier will not reach this listener.
   */
  public void addListener(final VideoRenderingListener listener) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        listeners.add(listener);
      }
    });
  }

  /**
   * Only sets the flag; the running renderer notices it through cancelRequestor and returns -2.
   */
  public void cancelRendering() {
    cancelled.set(true);
  }

  public void clearFinalizingListener() {
    finalizingListener = null;
  }

  public String getCurrentJobId() {
    synchronized (this) {
      return currentJobId.get();
    }
  }

  /**
   * Counts only a task that is executing; jobs still waiting in the queue do not make this true.
   */
  public boolean isRendering() {
    return executor.getActiveCount() > 0;
  }

  public void removeListener(final VideoRenderingListener listener) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        listeners.remove(listener);
      }
    });
  }

  /**
   * Single slot: a new listener replaces the previous one, and clearFinalizingListener empties it.
   */
  public void setFinalizingListener(VideoRenderingFinalizingListener finalizingListener) {
    this.finalizingListener = finalizingListener;
  }

  /**
   * Builds an ongoing progress notification with a cancel action. On the first call, while
   * notificationListener is null, it also prepares the finished notification, registers a listener
   * that drives both notifications, and starts foreground under id 7. Later calls only re-post the
   * progress notification under the same id.
   */
  public void showForegroundNotification(Context context, String title, int smallIconRes,
                                         final Integer largeIconRes, final String imagePath,
                                         PendingIntent contentIntent) {
    Context appContext = context.getApplicationContext();

    final String videoNotificationChannelId = "video_ready_notification";
    final NotificationCompat.Builder progressNotification =
        new NotificationCompat.Builder(appContext, "foreground_notification").setSmallIcon(smallIconRes)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setContentText(getResources().getString(R.string.rendering_in_progress)).setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_DEFAULT).setSound(null).setOngoing(true)
                .setStyle(new NotificationCompat.Style() {});

    if (Colors.hasAccentColor(appContext)) {
      progressNotification.setColor(Colors.getAccentColor(appContext));
    }

    // Request code 0 with an immutable flag; setPackage makes the broadcast reach the non-exported
    // receiver registered in onCreate.
    PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0,
                           new Intent("com.ixneren.video.rendering.CANCEL").setPackage(getPackageName()),
                           PendingIntent.FLAG_IMMUTABLE);
    progressNotification.addAction(R.drawable.ic_cancel, getString(android.R.string.cancel),
                           cancelIntent);

    final NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (notificationListener == null) {
      final String finalTitle = getResources().getString(R.string.video_ready);
      final NotificationCompat.Builder finishedNotification =
          new NotificationCompat.Builder(appContext,
                                         videoNotificationChannelId)
                  .setSmallIcon(smallIconRes).setContentTitle(getResources().getString(R.string.notification_title))
                  .setContentText(finalTitle).setTicker(finalTitle)
                  .setPriority(Notification.PRIORITY_HIGH)
                  .setSound(Uri.parse("android.resource://" + AndroidUtil.getPackageName(appContext)
                                       + '/' + R.raw.video_ready_sound))
                  .setProgress(0, 0, false).setAutoCancel(true);

      if (Colors.hasAccentColor(appContext)) {
        finishedNotification.setColor(Colors.getAccentColor(appContext));
      }

      notificationListener = new VideoRenderingListener() {
        // Starts at 0, so the first progress event is always posted.
        private long lastUpdateMs;

        @Override
        public void onError(String jobId, Throwable error) {
          // This runs on the main thread, so the removal is immediate, and the dispatch loop
          // finishes over its snapshot.
          removeListener(notificationListener);
          stopForeground(true);

          progressNotification
                  .setContentText(getResources().getString(R.string.rendering_failed));
          progressNotification.setProgress(0, 0, false);
          progressNotification.setAutoCancel(true);
          // Posted under the job id's hash instead of id 7, so stopForeground(true), which removed
          // the foreground notification, leaves this result visible.
          notificationManager.notify(jobId.hashCode(), progressNotification.build());

          notificationListener = null;
        }

        @Override
        public void onFinished(String jobId) {
          removeListener(notificationListener);
          stopForeground(true);

          if (imagePath != null) {
            // decodeFile returns null when the file is missing or cannot be decoded; the
            // notification then stays plain, and the large icon is applied only together with a
            // preview.
            final Bitmap preview = BitmapFactory.decodeFile(imagePath);
            if (preview != null) {
              NotificationCompat.BigPictureStyle bigPictureStyle =
                  new NotificationCompat.BigPictureStyle();
              finishedNotification.setStyle(bigPictureStyle.bigPicture(preview));

              if (largeIconRes != null) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), largeIconRes);
                if (icon != null) {
                  finishedNotification.setLargeIcon(icon);
                }
              }
            }
          }

          // Copies the content intent given to the progress notification, so tapping the result
          // opens the same target.
          finishedNotification.setContentIntent(progressNotification.build().contentIntent);

          notificationManager.notify(jobId.hashCode(), finishedNotification.build());
          notificationListener = null;
        }

        @Override
        public void onProgress(String jobId, int progress, long ms) {
          long now = System.currentTimeMillis();
          // Throttles updates to roughly one a second: events at 0, 500 and 1200 ms post at 0 and
          // 1200 only. Skipped values do not matter at the end because the finished or error
          // notification replaces this one.
          if (now - lastUpdateMs > 1000) {

            progressNotification.setProgress(100, progress, false);
            int notificationId = 7;
            notificationManager.notify(notificationId, progressNotification.build());
            lastUpdateMs = now;
          }
        }

        @Override
        public void onCancelled(String jobId) {
          // A cancellation posts no result notification; only the foreground notification is
          // removed.
          removeListener(notificationListener);
          stopForeground(true);
          notificationListener = null;
        }

        @Override
        public String toString() {
          return TAG + "::notificationRenderingListener:" + hashCode();
        }
      };
      addListener(notificationListener);
      int notificationId = 7;
      startForeground(notificationId, progressNotification.build());
    } else {
      int notificationId = 7;
      notificationManager.notify(notificationId, progressNotification.build());
    }
  }

  /**
   * Also cancels id 7 explicitly, because later refreshes post it with notify. Clearing the field
   * makes the next showForegroundNotification start foreground afresh.
   */
  public void hideNotification() {
    removeListener(notificationListener);
    stopForeground(true);

    NotificationManager notificationMgr =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    int notificationId = 7;
    notificationMgr.cancel(notificationId);

    notificationListener = null;
  }

  /**
   * Clears the cancel flag, then queues the task. The Future yields 0, -1 or -2, or fails with a
   * wrapped VideoRenderingException.
   */
  public Future<Integer> submitJob(Context context, VideoRenderingJob videoRenderingJob) {
    new StringBuilder().append("submitting job: ").append(videoRenderingJob.getJobId());
    cancelled.set(false);
    return executor.submit(new VideoRenderingTask(context, videoRenderingJob));
  }

  public class VideoRenderingTask implements Callable<Integer> {
    private AtomicInteger taskCounter = new AtomicInteger(0);
    private VideoRenderingJob job;
    /**
     * Timer state for the estimated muxing progress, written on the task thread and read by the
     * timer thread.
     */
    private int progressTicks;
    private int totalTicks;
    private Timer progressTimer;
    private Context context;

    VideoRenderingTask(Context context, VideoRenderingJob job) {
      this.job = job;
      this.context = context;
    }

    @Override
    public synchronized Integer call() throws Exception {
      Thread.currentThread().setName("VideoRenderingTask_" + taskCounter.incrementAndGet());

      new StringBuilder().append("VideoRenderingTask: running job: ")
          .append(job.getOutputFilename());

      final HandledExceptionLogger handledExceptionLogger =
              HandledExceptionLoggerFactory.getLogger();
      handledExceptionLogger.logMessage("Starting render: " + job.toString());

      currentJobId.set(job.getJobId());


      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      final PowerManager.WakeLock wakeLock =
              powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoRendering");
      final File tmpVideoAudioSilent = new File(job.getOutputVideoTrackTempFile());
      // Records whether the lock was taken, so the finally block releases only a lock it holds;
      // without the WAKE_LOCK permission, acquire throws SecurityException.
      boolean wakeLockNotAcquired = false;
      int retval = 0;
      Exception exception = null;
      try {
        try {
          wakeLock.acquire();
          wakeLockNotAcquired = false;
        } catch (SecurityException se) {
          Log.logWarning(TAG, "NO android.permission.WAKE_LOCK, phone may go to sleep " +
                  "while rendering.");
          wakeLockNotAcquired = true;
        }

        VideoRenderer renderer = job.getVideoRenderer();
        // Share of the progress reserved for muxing the audio in a separate step
        final float audioAddedPercentage =
            job.getAudioData().hasContent() && !renderer.isAvailable() ? .25f : 0f;

        final long startTime = System.currentTimeMillis();
        retval = renderer.render(job, new VideoRenderer.OnProgressListener() {
          @Override
          public void onProgress(final int percent) {
            dispatchEvent(job.getJobId(), Event.PROGRESS,
                          (int) (percent * (1 - audioAddedPercentage)),
                               System.currentTimeMillis() - startTime);
          }
        }, cancelRequestor);

        // 0 means the renderer succeeded, so the silent video track must exist and be non-empty
        // before it is muxed or renamed.
        if (retval == 0) {
          Log.mustBeTrueWithMessage(tmpVideoAudioSilent.exists(),
                                        "Result ok but the output file isn't there");
          Log.mustBeTrueWithMessage(tmpVideoAudioSilent.length() > 0,
                                        "Result ok but the output file is empty");


          if (job.getAudioData().hasContent() && !renderer.isAvailable()) {
            VideoAudioMuxer muxer = job.getVideoAudioMuxer();
            try {
              // Muxing reports no progress, so it is estimated from the rendering time
              final long renderTime = System.currentTimeMillis() - startTime;
              final int muxEstimatedTime =
                  (int) ((renderTime / (1f - audioAddedPercentage)) * audioAddedPercentage);
              totalTicks = muxEstimatedTime / 500;
              progressTicks = 0;
              progressTimer = new Timer();
              progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  if (progressTicks >= totalTicks) {
                    progressTimer.cancel();
                    return;
                  }
                  float percent = 1f - audioAddedPercentage +
                      progressTicks * (audioAddedPercentage / totalTicks);
                  dispatchEvent(job.getJobId(), Event.PROGRESS, (int) (percent * 100),
                                       System.currentTimeMillis() - startTime);
                  progressTicks++;
                }
              }, 0, 500);

              // Blocks until muxing ends while the timer thread reports progress; the finally
              // block below stops the timer on success and on failure.
              muxer.muxAudio(context, job);

              File resultingVideo = new File(job.getOutputFilename());
              // A zero-length result counts as a failure: retval -1, with an exception carried to
              // the ERROR event.
              if (resultingVideo.exists() && resultingVideo.length() == 0) {
                Log.logError(TAG, "error rendering: " +
                    "resulting video size: 0" + " bytes", null);
                retval = -1;
                exception = new IllegalStateException("zero bytes file: isDir? " +
                         resultingVideo.isDirectory() + " " + job.getOutputFilename());
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult",
                                                                          "zeroOutput");
              }
            } catch (AudioMuxingException ame) {
              exception = ame;
              Log.logError(TAG, "error muxing: ", ame);
              AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult",
                                                                        ame.getRetval());
              retval = -1;
            } finally {
              if (progressTimer != null) {
                progressTimer.cancel();
              }
            }
          } else {
            if (!renderer.isAvailable() && job.getAudioData().hasContent()) {
              Log.assertFailed("We shouldn't get here");
            }

            // No muxing is needed, so the rendered track becomes the final output file.
            FileUtil.renameFile(job.getOutputVideoTrackTempFile(),
                    job.getOutputFilename());
          }
        }

        // 0 dispatches FINISHED. -1 deletes the output and dispatches ERROR with the kept
        // exception, which may be null. -2 deletes the output and dispatches CANCELLED. Any other
        // value only reaches Log.assertFailed.
        switch (retval) {
          case 0: {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult", "ok");
            dispatchEvent(job.getJobId(), Event.FINISHED, null, null);
            break;
          }
          case -1: {
            FileUtil.deleteFile(job.getOutputFilename());
            dispatchEvent(job.getJobId(), Event.ERROR, exception, null);
            break;
          }
          case -2: {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult", "cancelled");
            FileUtil.deleteFile(job.getOutputFilename());
            dispatchEvent(job.getJobId(), Event.CANCELLED, null, null);
            break;
          }
          default: {
            Log.assertFailed("Illegal return value: " + retval);
          }
        }

      } catch (VideoRenderingException e) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult", "failed_vrle");
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("vrleResult", e.getReason().name());
        dispatchEvent(job.getJobId(), Event.ERROR, e, null);
        handledExceptionLogger.logMessage("deviceId: " + InstallationId.getInstallationId(context));
        handledExceptionLogger.logMessage("reason: " + e.getReason().name());
        handledExceptionLogger.logMessage("message: " + e.getMessage());
        handledExceptionLogger.logMessage("output: " + FfmpegInvoker.getLastCommandOutput());
        handledExceptionLogger.logMessage(job.toString());
        handledExceptionLogger.logException(e);
        throw e;
      } catch (Throwable t) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("muxResult", "failed_throwable");
        dispatchEvent(job.getJobId(), Event.ERROR, t, null);
        handledExceptionLogger.logMessage("deviceId: " + InstallationId.getInstallationId(context));
        handledExceptionLogger.logMessage("output: " + FfmpegInvoker.getLastCommandOutput());
        handledExceptionLogger.logException(t);
        throw new VideoRenderingException(t, VideoRenderingException.Reason.OTHER);
      } finally {
        // Runs on every path: clears the job id, releases the wake lock if it was taken, deletes
        // the temporary track unless a debug setting keeps it, and finally checks whether the
        // service can stop.
        currentJobId.set(null);

        if (!wakeLockNotAcquired) {
          wakeLock.release();
        }

        if (!DebugSettings.VideoRenderingLib.keepTempFiles()) {
          new StringBuilder().append("Deleting: ").append(tmpVideoAudioSilent.getAbsolutePath());
          tmpVideoAudioSilent.delete();
        }

        stopIfIdle(false);
      }

      return retval;
    }
  }

  /**
   * PROGRESS carries an Integer percent and a Long elapsed time; ERROR carries a Throwable; the
   * others carry nothing.
   */
  enum Event {
    FINISHED, CANCELLED, ERROR, PROGRESS
  }

  /**
   * Runs on the calling thread, which is the render thread for every event the task sends, before
   * listeners are notified. The field is read once into a local, so a concurrent clear cannot null
   * it between check and use. For FINISHED, checkResult may return an error that turns the event
   * into ERROR, and onRenderingStopped is not called. CANCELLED and ERROR call onRenderingStopped.
   */
  private void dispatchEvent(String projectId, Event event, Object arg1, Long arg2) {
    VideoRenderingFinalizingListener finalizingListener = this.finalizingListener;
    if (finalizingListener != null) {
      if (event == Event.FINISHED) {
        Throwable error = finalizingListener.checkResult(projectId);
        if (error != null) {
          event = Event.ERROR;
          arg1 = error;
        }
      } else if (event != Event.PROGRESS) {
        finalizingListener.onRenderingStopped(projectId);
      }
    }

    dispatchToListeners(projectId, event, arg1, arg2);
  }

  /**
   * The casts depend on dispatchEvent pairing arguments with the event; only PROGRESS unboxes
   * arg2, so the null passed for the other events is never unboxed.
   */
  private void dispatchToListeners(final String projectId, final Event event,
                                   final Object arg1, final Long arg2) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for (VideoRenderingListener listener : listeners) {
          switch (event) {
            case FINISHED: {
              listener.onFinished(projectId);
              break;
            }
            case CANCELLED: {
              listener.onCancelled(projectId);
              break;
            }
            case ERROR: {
              listener.onError(projectId, (Throwable) arg1);
              break;
            }
            case PROGRESS: {
              listener.onProgress(projectId, (Integer) arg1, arg2);
              break;
            }
          }
        }
      }
    });
  }

  /**
   * Runs inline when already on the main thread; otherwise it posts, so calls from other threads
   * execute later, in posting order.
   */
  private static void runOnMainThread(Runnable runnable) {
    Looper mainLooper = Looper.getMainLooper();
    if (Looper.myLooper() == mainLooper) {
      runnable.run();
    } else {
      Handler handler = new Handler(mainLooper);
      handler.post(runnable);
    }
  }

  /**
   * Every callback arrives on the main thread through dispatchToListeners.
   */
  public interface VideoRenderingListener {
    void onCancelled(String jobId);

    void onFinished(String jobId);

    void onError(String jobId, Throwable arg);

    void onProgress(String jobId, int percent, long elapsedTimeMs);
  }

  /**
   * Called on the render thread: checkResult can veto a success, and onRenderingStopped is called
   * for cancellations and errors.
   */
  public interface VideoRenderingFinalizingListener {
    void onRenderingStopped(String jobId);

    Throwable checkResult(String jobId);
  }
}
