/*
 * Keeps one shared in-memory copy of the values stored in the "photosuite" SharedPreferences. The
 * constructor loads every field on a background thread and then releases loadSignal. Each public
 * method that touches fields first blocks in waitForLoad until that load is done. Callers change
 * values through the chainable mutators, then call save to write the whole set back
 * asynchronously.
 */
package com.ixneren.photosuite;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixneren.common.TipPrefsHelper;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.concurrent.OneTimeSignal;

public class PhotosuitePrefs {

  private TipPrefsHelper tipPrefs;
  private boolean hasRatedApp;
  private boolean userPrefersRemote;
  private long installTime;
  private boolean dismissUpdateDialog;
  private boolean useHdMediaRecording;
  private boolean useHdEnhancement;
  private String queuedIdList;
  private boolean promoPromptTime;
  
  private static PhotosuitePrefs instance;
  /**
   * Released once by the background load; being static, it is shared by every instance.
   */
  private static OneTimeSignal loadSignal = new OneTimeSignal();
  
  private PhotosuitePrefs(final Context context) {
    AndroidUtil.runInBackground(new Runnable(){
      @Override
      public void run() {
        SharedPreferences prefs = context.getSharedPreferences("photosuite", Context.MODE_PRIVATE);

        tipPrefs = TipPrefsHelper.parse(prefs.getString("ts",""));
        hasRatedApp = prefs.getBoolean("hra", false);
        // With no stored install time, the current time is used, and the next save persists it as
        // the install time.
        installTime = prefs.getLong("ins", System.currentTimeMillis());
        userPrefersRemote = prefs.getBoolean("upr", false);
        dismissUpdateDialog = prefs.getBoolean("dud", true);
        useHdMediaRecording = prefs.getBoolean("uhdmr", false);
        useHdEnhancement = prefs.getBoolean("uhet", true);
        queuedIdList = prefs.getString("qidl", null);
        promoPromptTime = prefs.getBoolean("ppt", true);
        
        loadSignal.signal();
      }
    });
    
  }
  
  public static PhotosuitePrefs getInstance(Context context) {
    if (instance == null) {
      // The application context is kept instead of the passed one because the singleton lives in a
      // static field.
      instance = new PhotosuitePrefs(context.getApplicationContext());
    }
    
    return instance;
  }

  
  private void waitForLoad() {
    try {
      loadSignal.await();
    } catch (InterruptedException e) {
      // An interrupted wait is only logged, so the caller goes on and may see fields the load has
      // not yet set.
      HandledExceptionLoggerFactory.getLogger().logException(e);
    }
  }
  
  public PhotosuitePrefs reset() {
    waitForLoad();
    
    tipPrefs = TipPrefsHelper.parse("");
    return this;    
  }
  
  public void save(Context context) {
    waitForLoad();
    
    SharedPreferences.Editor editor = context.getSharedPreferences("photosuite", Context.MODE_PRIVATE).edit();
    editor.putString("ts", tipPrefs.serialize());
    // The rated flag is written only when true, so save never overwrites a stored true with false.
    if (hasRatedApp) {
      editor.putBoolean("hra", true);
    }
    editor.putBoolean("upr", userPrefersRemote);
    editor.putLong("ins", installTime);
    editor.putBoolean("dud", dismissUpdateDialog);
    editor.putBoolean("uhdmr", useHdMediaRecording);
    editor.putBoolean("uhet", useHdEnhancement);
    editor.putString("qidl", queuedIdList);
    editor.putBoolean("ppt", promoPromptTime);
    editor.apply();
  }

  public PhotosuitePrefs markHasRatedApp() {
    waitForLoad();
    
    hasRatedApp = true;    
    return this;
  }

}
