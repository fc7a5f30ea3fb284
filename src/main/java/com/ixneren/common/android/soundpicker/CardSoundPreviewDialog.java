/*
 * Shows a preview dialog that plays a sound in one of two modes, chosen in show() by whether a
 * Sound was given. In the first mode an installed sound is played through MediaPlayer.create on a
 * background thread. In the second, a content item's preview file is played from the pack
 * directory while a button installs the pack. Both paths hand their prepared player to
 * startUnlessStopped, which shares the stopped flag and the player with onStop under playerLock,
 * so a player that finishes loading after the dialog stopped is released instead of started. The
 * confirm button runs onComplete, either directly for an installed sound or after a successful
 * install.
 */
package com.ixneren.common.android.soundpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.Callbacks;
import com.ixneren.common.FileUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.InstalledContentItems;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CardSoundPreviewDialog extends Dialog {
	private static final String TAG = CardSoundPreviewDialog.class.getSimpleName();
	private MediaPlayer player;
	/**
	 * Guards stopped and the hand-off of a newly made player, since players are built off the UI
	 * thread while onStop runs on it.
	 */
	private final Object playerLock = new Object();
	/**
	 * Set by onStop and cleared by show; while true, any player that finishes preparing is
	 * released rather than started.
	 */
	private boolean stopped;
	private final Sound sound;
	private String packDirectory;
	TextView statusText;
	final Runnable onComplete;
	final ContentItem contentItem;
	Activity activity;
	/**
	 * Static and single-threaded, so preview loads from every dialog run one after another.
	 */
	private static ExecutorService previewExecutor = Executors.newFixedThreadPool(1);

	public CardSoundPreviewDialog(Activity activity, Sound sound, ContentItem contentItem, String packDirectory, Runnable onComplete) {
		super(activity);
		this.activity = activity;
		this.sound = sound;
		this.contentItem = contentItem;
		this.packDirectory = packDirectory;
		this.onComplete = onComplete;
		// At most one of sound and contentItem may be non-null; show() takes the installed-sound
		// path when sound is set and otherwise relies on contentItem.
		Log.mustBeTrue( sound == null || contentItem == null);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		setContentView(R.layout.soundpicker_g);
		findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
				CardSoundPreviewDialog.this.dismiss();				
			}
		});		
	}
	
	/**
	 * Each call is guarded separately so release still runs when stop throws; nulling the field
	 * makes a repeated call do nothing.
	 */
	final void stopPlayback() {		
		try {
			if (player != null) {
				try {
					player.stop();
				} catch (Throwable t) {
					HandledExceptionLoggerFactory.getLogger().logException(t);
				}
				try {
					player.release();
				} catch (Throwable t) {
					HandledExceptionLoggerFactory.getLogger().logException(t);
				}

				player = null;
			}
		} catch (IllegalStateException e) {
			Log.logWarningWithThrowable(TAG, "Stop playing got illegal state: ", e);
		}
	}
		
	/**
	 * Starts a prepared player and keeps it as the dialog's, unless the dialog stopped while it was
	 * being made: then it is released, so no sound outlives the dialog.
	 */
	private void startUnlessStopped(MediaPlayer created) {
		synchronized (playerLock) {
			if (stopped) {
				created.release();
				return;
			}
			created.start();
			player = created;
		}
	}

	@Override
	protected void onStop() {
		synchronized (playerLock) {
			stopped = true;
			// Done under the lock so a background load cannot slip a started player in between
			// setting the flag and stopping playback.
			stopPlayback();
		}
		super.onStop();
	}
	
	@Override
	public void show() {
		final Context context = getContext();
		synchronized (playerLock) {
			stopped = false;
		}
		super.show();
		if (sound != null) {
			((TextView)findViewById(R.id.I)).setText(sound.getTitle());
			int duration = sound.getDurationMillis();

			// The duration label is left unset for zero or negative durations and for the mute
			// sound.
			if (duration > 0 && !sound.getId().equals("sound_mute.m4a")) {
				String durationSting =  TimeUtil.format2(Locale.getDefault(), duration, TimeUtil.FormatType.MM_SS);			
				((TextView)findViewById(R.id.H)).setText("(" + durationSting + ")");
			}		
			AndroidUtil.runInBackground(new Runnable() {
				@Override
				public void run() {
					MediaPlayer created;
					if (sound.getUri().isFromResources()) {
						created = MediaPlayer.create(context, sound.getUri().getResourceId(context));	
					} else {
						// When the sound lists extra tracks, the installed Sound of the first one
						// is played in place of the sound itself, from resources or from its file
						// path.
						if (sound.getExtraTracks() == null) {
							String soundPath = Files.getSoundPath(context, sound);
							created = MediaPlayer.create( context, Uri.fromFile( new File(soundPath)));
						} else {
							String extraId = sound.getExtraTracks().get(0);
							Sound extraSound = InstalledContentItems.getInstance(context).getSoundById(extraId);
							if (extraSound.getUri().isFromResources()) {
								created = MediaPlayer.create(context, extraSound.getUri().getResourceId(context));	
							} else {
								String soundPath = Files.getSoundPath(context, extraSound);
								created = MediaPlayer.create( context, Uri.fromFile( new File(soundPath)));
							}
						}
					}
					
					// MediaPlayer.create returns null when it cannot build a player; the toast and
					// dismiss are posted to the UI thread because this code runs in the
					// background.
					if (created == null) {
						AndroidUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HandledExceptionLoggerFactory.getLogger().logException(new IOException("could not create media player for: " + sound));
								Toast.makeText(context, R.string.soundpicker_r, Toast.LENGTH_LONG).show();
								CardSoundPreviewDialog.this.dismiss();
							}
						});
					} else {
						startUnlessStopped(created);
					}
				}
			});		

			findViewById(R.id.F).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopPlayback();				
					CardSoundPreviewDialog.this.onComplete.run();
					CardSoundPreviewDialog.this.dismiss();
				}
			});
		} else {
			// Without a network the pack cannot be installed, so an alert replaces this dialog and
			// no preview is started.
			if (!NetworkUtil.isNetworkAvailable(context)) {				
				new AlertDialog.Builder(context)
				.setTitle(R.string.soundpicker_a)
				.setMessage(R.string.soundpicker_c)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)				
				.show();
				dismiss();
				return;
			}
			((TextView)findViewById(R.id.I)).setText(contentItem.getDescription());
			// A missing duration attribute yields -1, which leaves the label unset.
			int duration = contentItem.getAttributes().getInt("duration", -1);
			if (duration != -1) {
				String durationSting =  TimeUtil.format2(Locale.getDefault(), duration, TimeUtil.FormatType.MM_SS);			
				((TextView)findViewById(R.id.H)).setText("(" + durationSting + ")");
			}
			new PlayPreviewSoundTask().executeOnExecutor(previewExecutor, contentItem.getId());

			statusText = (TextView)findViewById(R.id.a);
			final ProgressBar bar = (ProgressBar)findViewById(R.id.x);

			final View button = findViewById(R.id.F);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopPlayback();
					button.setEnabled(false);
					statusText.setText(R.string.soundpicker_h);
					bar.setVisibility(View.VISIBLE);
					bar.setIndeterminate(true);
					// Installs the item's pack in the background and feeds installer progress into
					// the bar; the button stays disabled until the dialog closes.
					new AsyncTask<Void, Integer, Boolean>(){

						@Override
						protected void onPreExecute() {						
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();
							return installer.installPack(context, contentItem.getContentPackId(), new Callbacks.Callback<Integer>() {				
								@Override
								public void onResult(Integer progress) {
									publishProgress(progress);
								}
							});				
						}

						@Override
						protected void onPostExecute(Boolean result) {		
							// Skips all UI work when the host activity is going away, since the
							// dialog's window may already be gone.
							if (AndroidUtil.isFinishingOrDestroyed(activity)) {
								return;
							}
							stopPlayback();
							dismiss();													
							if (result.booleanValue()){														
								onComplete.run();
							} else {
								AndroidUtil.showToast(context, R.string.soundpicker_b);
							}
						}

						@Override
						protected void onProgressUpdate(Integer... progress) {
							int progressInt = progress[0];
							// Progress of zero or below keeps the bar indeterminate; the first
							// positive value switches it to a determinate bar.
							if (progressInt > 0) {
								bar.setIndeterminate(false);
								bar.setProgress(progressInt);
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
	}
	
	
	/**
	 * Loads a looping preview for one content item ID and reports failure through the status text.
	 */
	private class PlayPreviewSoundTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			Log.mustBeTrue(player == null);
			if (player != null) {
				return false;
			}
			final MediaPlayer created = new MediaPlayer();
			String soundFileName = args[0];
			// The name is joined to packDirectory with no separator added, e.g. packDirectory
			// "/p/" and ID "a.ogg" give "/p/preview_a.mp3" when removeExtension drops ".ogg".
			soundFileName = FileUtil.removeExtension(soundFileName) + ".mp3";
			created.setAudioStreamType(AudioManager.STREAM_MUSIC);
			String previewFile = packDirectory + "preview_" + soundFileName;
			HandledExceptionLoggerFactory.getLogger().logMessage(TAG + ": playing preview for [" + previewFile + "]");
			try {
				// Looping keeps the preview repeating until stopPlayback or onStop ends it.
				created.setLooping(true);
				created.setDataSource(previewFile);
				created.prepare();
				startUnlessStopped(created);
			} catch (Throwable t) {
				// The player is released on any failure, including one thrown by prepare, so no
				// native player is left behind.
				created.release();
				HandledExceptionLoggerFactory.getLogger().logException(t);
				Log.logError(TAG, "Could not play preview: ", t);
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			if (!result) {
				statusText.setText(R.string.soundpicker_l);
			}
		}
	}
}
