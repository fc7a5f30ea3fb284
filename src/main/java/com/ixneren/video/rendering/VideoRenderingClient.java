/*
 * Starts and binds to the local VideoRenderingService, keeps the service object its binder
 * returns, and forwards connection events to an optional caller-supplied ServiceConnection. start
 * launches the service through the application context. bind or bindWithListener registers the
 * inner connection, and unbind unregisters it and drops the listener. The registered flag follows
 * the bindService and unbindService calls, while bound follows the system's connect and disconnect
 * callbacks.
 */
package com.ixneren.video.rendering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class VideoRenderingClient {

  public static void start(Context context) {
    Context appContext = context.getApplicationContext();
    appContext.startService(new Intent(appContext, VideoRenderingService.class));
  }

  private boolean bound = false;
  private boolean registered = false;

  private ServiceConnection connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // The cast only succeeds when the service hands back its in-process LocalBinder.
      VideoRenderingService.LocalBinder binder = (VideoRenderingService.LocalBinder) service;
      VideoRenderingClient.this.service = binder.getService();
      bound = true;
      if (listener != null) {
        listener.onServiceConnected(className, service);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      bound = false;
      if (listener != null) {
        listener.onServiceDisconnected(arg0);
      }
    }
  };

  private VideoRenderingService service;
  private ServiceConnection listener;

  public void bind(Context context) {
    bindWithListener(context, null);
  }

  public void bindWithListener(Context context, ServiceConnection listener) {
    this.listener = listener;

    Intent intent = new Intent(context, VideoRenderingService.class);
    context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    // registered is set as soon as bindService is requested, before onServiceConnected arrives, so
    // unbind can cancel a binding that has not connected yet.
    registered = true;
  }

  public void unbind(Context context) {
    listener = null;
    // unbindService is called only after bindService registered the connection, since unbinding an
    // unregistered connection throws.
    if (registered) {
      context.unbindService(connection);
      registered = false;
      bound = false;
    }
  }
  
  public VideoRenderingService getService() {
    // service is never cleared on disconnect or unbind, so this can return the last service while
    // isBound is false.
    return service;
  }

  public boolean isBound() {
    return bound;
  }
}
