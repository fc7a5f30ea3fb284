/*
 * Drives the slideshow editor's voice-over panel: it inflates the panel, wires the record button
 * to a MediaRecorder, and plays the movie player while the microphone records. A take runs
 * prepareRecorder (a new recorder and temp file), then startRecording on beginCapture, then
 * stopRecording, which passes takes of at least one second to saveRecording. saveRecording copies
 * the temp file into the slideshow directory on a background task and reports the new name through
 * the change listener. open must run before the panel is used, since it sets the slideshow, its id
 * and the listener that the save, delete and volume paths read. The active flag, set by open and
 * cleared by cancelRecording, decides whether a delayed layout or a permission grant still shows
 * the panel.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixneren.common.FileUtil;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Manages the flow regarding Voice Over
 *
 */
class VoiceOverController {

    private static final String logTag = VoiceOverController.class.getSimpleName();
    private View controlsView;
    private Activity activity;
    private Slideshow slideshow;
    private String slideshowId;
    
    private EditorFragment editorFragment = null;
    
    private RecordButton recordButton;
    private RecordButtonBackgroundLayout recordButtonBackground;

    private GlMoviePlayerView moviePlayerView;

    private TextView timeText;
    private View recordingIndicator;
    private View firstUseHint;
    private ImageView volumeIcon;
    private SeekBar volumeSeekBar;
    private ImageView deleteButton;
    

    /**
     * Ranges from 0 to 1 in steps of 0.1, because it is the seek bar progress divided by 10. The
     * volume drawable reads it on every draw.
     */
    private float voiceOverVolume;
    /**
     * A new recorder is made on each prepare. The previous one is released before it is replaced,
     * and stopRecording releases it in a finally block.
     */
    MediaRecorder mediaRecorder = null;
    /**
     * Set only after prepare succeeds. While it is false, startRecording and stopRecording leave
     * the recorder alone.
     */
    private boolean prepared = false;
    /**
     * Set only after mediaRecorder.start succeeds. stopRecording saves the take only when this is
     * true.
     */
    private boolean recording = false;
    /**
     * The current take. A take not handed to a save is deleted before the next prepare; a saved
     * take is deleted after a successful copy into the slideshow directory.
     */
    private File tempFile = null;
    /**
     * Wall-clock time when capture started. saveRecording measures the take length from it and
     * then resets it to 0.
     */
    private long recordStartTime = 0;
    private GlMoviePlayerController moviePlayerController;
    
    /**
     * True from open until cancelRecording.
     */
    private boolean active = false;

    /**
     * Callbacks to the panel's owner. onFileSaved gets the new file name, or null when the voice
     * over is removed or no name could be found. onVolumeChanged gets the volume once a drag ends.
     */
    interface onVoiceOverChangeListener {
        void onFileSaved(String fileName);

        void onVolumeChanged(float volume);
    }

    /**
     * Set in open. Every call site checks it for null.
     */
    private onVoiceOverChangeListener changeListener;

    /**
     * Created on the thread that builds the controller. The time-display polling and the delayed
     * player layout are both posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Draws a speech-bubble background: a filled rounded rectangle with a small triangular arrow
     * pointing down from the middle of its bottom edge.
     */
    static class FirstUseBackgroundDrawable extends Drawable {

        private RectF bounds = new RectF();
        private float cornerRadius;
        private Path trianglePath = new Path();
        private float arrowHeight;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FirstUseBackgroundDrawable(Context context) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Colors.blendColors(0xfff44336, 0x80ffffff));

            // Both sizes are 8 dp converted to pixels, so the bubble keeps its shape on every
            // screen density.
            cornerRadius = UnitsHelper.dpToPx(context, 8);
            arrowHeight = UnitsHelper.dpToPx(context, 8);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The rectangle stops arrowHeight above the bottom, leaving a strip for the arrow. For
            // example, on a 100 px tall canvas with a 24 px arrow, the rectangle spans 0 to 76 and
            // the arrow tip sits at 100.
            bounds.set(0, 0, canvas.getWidth(), canvas.getHeight() - arrowHeight);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            trianglePath.reset();

            // The division is done on ints, so on an odd width the centre rounds down by half a
            // pixel.
            float centerX = canvas.getWidth() / 2;
            float bottom = canvas.getHeight();
            // The tip sits at the bottom centre. The base lies arrowHeight higher and is twice
            // arrowHeight wide, so the arrow overlaps the rectangle's lower edge.
            trianglePath.moveTo(centerX, bottom);
            trianglePath.lineTo(centerX + arrowHeight, bottom - arrowHeight);
            trianglePath.lineTo(centerX - arrowHeight, bottom - arrowHeight);
            trianglePath.close();
            canvas.drawPath(trianglePath, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws the volume track as a wedge: a right triangle outline across the whole track, partly
     * filled in proportion to voiceOverVolume. It is an inner class because it reads the
     * controller's activity and volume.
     */
    private class VolumeSeekbarBackgroundDrawable extends Drawable {

        private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();

        VolumeSeekbarBackgroundDrawable() {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xffaaaaaa);
            strokePaint.setColor(0xff666666);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(UnitsHelper.dpToPx(activity, 1));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            int centerY = canvas.getHeight() / 2;
            int width = canvas.getWidth();
            int sidePadding = (int) UnitsHelper.dpToPx(activity, 4);
            // The tallest edge is half the canvas height less 2 dp, so the wedge stays inside the
            // canvas.
            int barHeight = centerY - (int) UnitsHelper.dpToPx(activity, 2);

            float left = sidePadding;
            // Worked example: width 200 px, padding 12 px, volume 0.5 gives activeRight = 12 + 0.5
            // × 176 = 100. The fill's height also halves, so its slope matches the outline.
            float activeRight = left + (voiceOverVolume * (width - 2 * sidePadding));
            float right = width - sidePadding;
            float top = centerY - voiceOverVolume * barHeight;

            float y = centerY;

            // The filled part runs along the baseline to activeRight, then up to top, then closes
            // back to the left end.
            path.reset();
            path.moveTo(left, y);
            path.lineTo(activeRight, y);
            path.lineTo(activeRight, top);
            path.close();
            canvas.drawPath(path, fillPaint);

            // The outline is the same triangle at full volume, spanning the whole padded width.
            path.reset();
            path.moveTo(left, y);
            path.lineTo(right, y);
            path.lineTo(right, centerY - barHeight);
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The activity is taken from the fragment here, so the fragment must already be attached when
     * the controller is built.
     */
    VoiceOverController(EditorFragment editorFragment, ViewGroup container, GlMoviePlayerView moviePlayerView, GlMoviePlayerController moviePlayerController) {
        this.editorFragment = editorFragment;
        this.activity = editorFragment.getActivity();
        this.moviePlayerView = moviePlayerView;
        this.moviePlayerController = moviePlayerController;
        
        Context ctx = this.activity;
        LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When the root is not null, inflate attaches the layout to the container and returns the
        // container, so the panel root is then looked up by id. When the root is null, inflate
        // returns the panel itself.
        View v = vi.inflate(R.layout.voice_over_panel, container);
        
        if (container == null) {
            controlsView = v;
        } else {
            controlsView = container.findViewById(R.id.voice_over_panel_root);
        }
        
        recordButtonBackground = controlsView.findViewById(R.id.record_button_background);
        
        recordButton = controlsView.findViewById(R.id.record_button);

        // The record button calls these in this order: prepareRecording, then beginCapture, then
        // stopRecording. It calls cancelCountdown if the user aborts before capture begins.
        recordButton.setRecorder(new RecordButton.Recorder() {
            @Override
            public void prepareRecording() {
                deleteButton.setVisibility(View.GONE);
                prepareRecorder();
            }

            @Override
            public int getVolume() {
                // Returns the recorder's peak amplitude since the previous call. It relies on
                // prepareRecording having created a recorder.
                return mediaRecorder.getMaxAmplitude();
            }

            @Override
            public void stopRecording() {
                VoiceOverController.this.stopRecording();
            }

            @Override
            public void cancelCountdown() {
                // Only the UI is reset here. The prepared recorder is kept until the next prepare
                // releases it.
                resetRecordingUi();
            }

            @Override
            public void beginCapture() {
                VoiceOverController.this.startRecording();
            }
        });

        timeText = controlsView.findViewById(R.id.voice_over_time);
        timeText.setVisibility(View.INVISIBLE);

        recordingIndicator = controlsView.findViewById(R.id.voice_over_recording_indicator);
        recordingIndicator.setVisibility(View.INVISIBLE);

        firstUseHint = controlsView.findViewById(R.id.voice_over_first_use_hint);
        // The 'v' first-use flag keeps the hint bubble visible until stopRecording clears it after
        // the first captured take.
        if (Prefs.getInstance(activity).isFirstUse('v')) {
            firstUseHint.setVisibility(View.VISIBLE);
            firstUseHint.setBackground(new FirstUseBackgroundDrawable(activity));
        } else {
            firstUseHint.setVisibility(View.GONE);
        }


        volumeIcon = controlsView.findViewById(R.id.voice_over_volume_icon);
        volumeSeekBar = controlsView.findViewById(R.id.voice_over_volume_seekbar);
        // A maximum of 10 gives eleven steps; for example, progress 3 means volume 0.3. The thumb
        // is made invisible, so the wedge background is the only indicator. mutate keeps that
        // alpha change from affecting other users of the same thumb drawable.
        volumeSeekBar.setMax(10);
        volumeSeekBar.getThumb().mutate().setAlpha(0);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private float volumeAtStart;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float volume = progress / 10f;
                // fromUser is not checked, so the setProgress call in showVoiceOverPanel also sets
                // voiceOverVolume through this path.
                if (voiceOverVolume != volume) {
                    voiceOverVolume = volume;
                    updateVolumeUi();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records the volume at the start of a drag. The listener is then told only if the
                // drag ends on a different value, so dragging 0.5 → 0.8 → 0.5 reports nothing.
                volumeAtStart = voiceOverVolume;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(voiceOverVolume!=volumeAtStart && changeListener!=null) {
                    changeListener.onVolumeChanged(voiceOverVolume);
                }
            }
        });


        deleteButton = controlsView.findViewById(R.id.voice_over_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for confirmation before deleting. The positive button removes the file,
                // reports a null name, refreshes the delete button and removes the slideshow's
                // rendered configuration file.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(R.string.voice_over_delete_confirmation);
                b.setNegativeButton(activity.getString(android.R.string.no), null);

                b.setPositiveButton(activity.getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteVoiceOverFile();

                                if (changeListener != null) {
                                    changeListener.onFileSaved(null);
                                }
                                // The button's visibility follows whether the file named by the
                                // slideshow still exists on disk, which it no longer does after
                                // deleteVoiceOverFile.
                                updateDeleteButton();
                                deleteRenderedConfig();
                            }
                        });

                b.show();
            }
        });
    }


    /**
     * Shows the player's current time, then checks again every 50 ms and reschedules while the
     * player is playing. Once playback stops, the chain ends after one last update.
     */
    private void updateTimeDisplay() {
        String time = TimeUtil.format2(Locale.getDefault(), moviePlayerView.getCurrentTime(), TimeUtil.FormatType.MM_SSs);
        timeText.setText(time);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (moviePlayerController.isPlaying()) {
                    updateTimeDisplay();
                }
            }
        }, 50);
    }

    /**
     * Deletes the file the slideshow model names, if it exists. The model's name is not changed
     * here; callers report the change through the listener.
     */
    private void deleteVoiceOverFile() {
        String voiceOverFileName = slideshow.getVoiceOverFileName();
        if (voiceOverFileName != null) {
            String filePath = Files.getFilePathWithName(activity, slideshowId, voiceOverFileName);
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

    }
    
    /**
     * Deletes the slideshow's configuration file at Files.getConfigPath.
     */
    private void deleteRenderedConfig() {
        String path = Files.getConfigPath(activity, slideshowId);
        if (FileUtil.deleteFile(path)) {
            new StringBuilder().append("Deleted rendered video configuration file of: ").append(slideshowId).toString();
        }
    }
    
    /**
     * Each take gets a new recorder and a new temp file, and a previous temp file not handed to a
     * save is removed first.
     */
    private void prepareRecorder() {
        if (tempFile != null) {
            tempFile.delete();
        }
        
        // The old recorder is released so its native resources are freed before a new one is
        // created.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        tempFile = new File(com.ixneren.common.android.Files.createTempFile(activity));
        
        // MediaRecorder requires the source, then the output format, then the encoder, then the
        // output file before prepare. Any other order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(tempFile);

        try {
            mediaRecorder.prepare();
            prepared = true;
        } catch (IOException e) {
            new StringBuilder().append("MediaRecorder prepare failed").append(e.toString()).toString();
            HandledExceptionLoggerFactory.getLogger().logException(e);
            AndroidUtil.showToast(activity, R.string.voice_over_save_failed);
            resetRecordingUi();
            resetRecordButton();
            return;
        }
        
        // Reached only after prepare succeeds. The panel switches to its recording look and the
        // first-use hint is hidden for good.
        recordButtonBackground.setState(RecordButtonBackgroundLayout.State.ACTIVE);
        timeText.setVisibility(View.VISIBLE);
        recordingIndicator.setVisibility(View.VISIBLE);

        firstUseHint.setVisibility(View.GONE);

    }

    /**
     * Takes shorter than one second are dropped: an 800 ms take is discarded, while a 1500 ms take
     * is saved. A dropped take's file stays in tempFile until the next prepare deletes it. Takes
     * over 60 s also hide the main activity's tool icons.
     */
    private void saveRecording() {
        long voiceDuration = System.currentTimeMillis() - recordStartTime;
        recordStartTime = 0;
        if (voiceDuration < 1000) {
            updateDeleteButton();
            return;
        }

        if (voiceDuration > 60 * 1000) {
            editorFragment.getMainActivity().hideToolIcons();
        }

        // tempFile is handed over and cleared before the background task starts, so a following
        // prepareRecorder cannot delete the file while it is being copied.
        final File takeFile = tempFile;
        tempFile = null;
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                long now = System.currentTimeMillis();
                // A missing or empty file means nothing was captured, so the save fails and a
                // toast is shown.
                if (takeFile == null || takeFile.length() == 0) {
                    HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Voice temp file does not exist or it is empty."));
                    return false;
                }

                // The old voice file and rendered configuration are deleted before the new name is
                // chosen.
                deleteRenderedConfig();
                deleteVoiceOverFile();

                String fileName = generateVoiceOverFileName();
                // Null means five random names were all taken.
                if (fileName == null) {
                    if(changeListener!=null){
                        changeListener.onFileSaved(null);
                        if (takeFile != null) {
                            takeFile.delete();
                        }

                    }

                    HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Failed to get name for new voice file."));

                    return false;
                }
                String filePath = Files.getFilePathWithName(activity,slideshowId, fileName);

                try {
                    // The temp file is deleted only after the copy succeeds and the listener has
                    // the new name. On an IOException it is left in place.
                    FileUtil.copyFilePath(takeFile.getAbsolutePath(),filePath);

                    if(changeListener!=null){
                        changeListener.onFileSaved(fileName);
                    }
                    if (takeFile != null) {
                        takeFile.delete();
                    }
                } catch (IOException e) {
                    Log.logTrace(logTag, "IO Error while saving "+e);
                    HandledExceptionLoggerFactory.getLogger().logException(e);
                    return false;
                }

                long diff = System.currentTimeMillis() - now;
                new StringBuilder().append("Recording voice succeeded. ").append("Voice duration: ").append(voiceDuration).append(" ms, and processing it took ").append(diff).append(" ms.").toString();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // If the fragment no longer has a main activity, all UI work is skipped.
                if (editorFragment.getMainActivity() == null) return;

                // Analytics records whether each saved take succeeded. On failure the user sees a
                // toast.
                AnalyticsFactory.getAnalytics().trackBooleanUserEvent("voice_over_recording", success);
                if (!success) {
                    AndroidUtil.showToast(activity, R.string.voice_over_save_failed);
                }
                updateDeleteButton();

                editorFragment.getMainActivity().onVoiceOverChanged();
            }

        }.execute();
        
    }
    
    /**
     * The delete button is visible only when the model names a voice file and that file exists on
     * disk.
     */
    private void updateDeleteButton() {
        String voiceOverFileName = slideshow.getVoiceOverFileName();
        int visible = View.GONE;
        if (voiceOverFileName != null) {
            String filePath = Files.getFilePathWithName(activity,slideshowId, voiceOverFileName);
            visible = FileUtil.fileExists(filePath) ? View.VISIBLE : View.GONE;
        }
        deleteButton.setVisibility(visible);
    }

    /**
     * Loads the model's volume into the seek bar (0.7 becomes progress 7). After 400 ms, it sizes
     * and places the movie player over the panel's frame view.
     */
    private void showVoiceOverPanel() {
        recordButton.invalidate();
        volumeSeekBar.setProgress((int) (slideshow.getVoiceOverVolume() * 10f));
        updateVolumeUi();
        updateDeleteButton();

        // layout to be the backstage in the shape of the storyboard frame
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the layout if the fragment is hidden or the panel was closed during the
                // delay.
                if (!editorFragment.isVisible() || !active) return;

                // Ratios up to 1 fill the frame's height; wider ratios fill its width. For
                // example, a 900×600 frame with a 16:9 ratio gives a width of 900 and a height of
                // 506. A 0.5625 ratio in the same frame gives a height of 600 and a width of 337.
                float slideshowRatio = AspectRatio.fromId(slideshow.getAspectRatioId()).getRatio();
                View frameView = controlsView.findViewById(R.id.voice_over_player_frame);
                int slideshowHeight = frameView.getHeight();
                int slideshowWidth = (int) (((float) slideshowHeight) * slideshowRatio);
                if (slideshowRatio > 1) {
                    slideshowWidth = frameView.getWidth();
                    slideshowHeight = (int) (slideshowWidth / slideshowRatio);
                }
                int[] frameLocation = new int[2];
                frameView.getLocationInWindow(frameLocation);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moviePlayerView.getLayoutParams();
                layoutParams.width = slideshowWidth;
                layoutParams.height = slideshowHeight;
                int[] moviePlayerViewParentLocation = new int[2];
                ((View) moviePlayerView.getParent()).getLocationInWindow(moviePlayerViewParentLocation);

                // Centres the player vertically on the frame, in the player parent's coordinates.
                // For example, frame top 300, height 600, player height 506 and parent top 100
                // give 300 + 300 − 253 − 100 = 247.
                layoutParams.topMargin = frameLocation[1] + (frameView.getHeight() / 2) - (slideshowHeight / 2) - moviePlayerViewParentLocation[1];

                int setLeftTo = frameLocation[0] + (frameView.getWidth() / 2) - (slideshowWidth / 2) - moviePlayerViewParentLocation[0];
                // Under a right-to-left layout direction, the same offset goes into rightMargin
                // instead of leftMargin.
                if (moviePlayerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    layoutParams.rightMargin = setLeftTo;
                } else {
                    layoutParams.leftMargin = setLeftTo;
                }


                editorFragment.setPlayerMode(EditorFragment.MoviePlayerMode.VOICE_OVER);
                moviePlayerView.setVisibility(View.VISIBLE);
                moviePlayerView.requestLayout();
            }
        }, 400);
        updateTimeDisplay();
    }

    /**
     * Needs a successful prepare. If start throws, recording stays false, so the later
     * stopRecording releases the recorder without saving. Movie playback starts with capture, so
     * the voice lines up with the slides from the current position.
     */
    private void startRecording() {
        if(!prepared){
            return;
        }
        
        try {
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            return;
        }
        
        moviePlayerController.play();
        deleteButton.setVisibility(View.GONE);
        
        recordStartTime = System.currentTimeMillis();
        recording = true;
        updateTimeDisplay();
    }
    
    /**
     * The UI returns to stopped on every call, even when no recorder was prepared.
     */
    private void stopRecording(){
        moviePlayerController.pause();
        moviePlayerController.setTimeFactor(0f);
        updateTimeDisplay();
        recordButtonBackground.setState(RecordButtonBackgroundLayout.State.STOPPED);
        timeText.setVisibility(View.INVISIBLE);
        recordingIndicator.setVisibility(View.INVISIBLE);

        if(!prepared){
            return;
        }
        
        // MediaRecorder.stop throws when no valid audio was captured. That take is abandoned and
        // both flags are cleared. The finally block releases the recorder on both paths.
        try{
            mediaRecorder.stop();
        }catch(Exception e){
             prepared = false;
             recording = false;
             return;
        }finally{
            mediaRecorder.release();
        }

        // Only a take whose capture started is saved. Its success also clears the first-use hint
        // flag.
        if(recording){
            saveRecording();

            Prefs p = Prefs.getInstance(activity);
            if (p.isFirstUse('v')) {
                p.clearFirstUse('v').saveAsync();
            }
        }else{
            tempFile = null;
        }
        prepared = false;
        recording = false;
    }

    /**
     * A new wedge drawable is set on every change so the track redraws. The icon shows muted only
     * when the volume is exactly 0.
     */
    private void updateVolumeUi(){
        volumeSeekBar.setBackground(new VolumeSeekbarBackgroundDrawable());

        if(voiceOverVolume==0){
            volumeIcon.setImageResource(R.drawable.ic_volume_off);
        }else{
            volumeIcon.setImageResource(R.drawable.ic_volume_on);
        }
    }

    /**
     * Returns the panel to its idle look. The delete button reappears if a voice file is on disk.
     */
    private void resetRecordingUi(){
        updateDeleteButton();
        recordButtonBackground.setState(RecordButtonBackgroundLayout.State.STOPPED);
        timeText.setVisibility(View.INVISIBLE);
        recordingIndicator.setVisibility(View.INVISIBLE);
    }
    
    void onPause() {

    }

    void onResume() {

    }

    /**
     * Clearing active first makes a pending delayed layout or permission grant skip showing the
     * panel. The record button stops too, as its take ends here and its recorder is released.
     */
    void cancelRecording() {
        active = false;
        resetRecordButton();
        stopRecording();
    }

    /**
     * Tries up to five random names vo_0.wav to vo_9999.wav (Math.random is below 1) and returns
     * the first one not already in the slideshow directory. Returns null if all five are taken.
     */
    public String generateVoiceOverFileName() {
        for (int i = 0; i < 5; i++) {
            int r = (int) (Math.random() * 10000);
            String name = "vo_" + String.valueOf(r) + ".wav";
            if (!FileUtil.fileExists(FileUtil.joinPaths(Files.getSlideshowDir(activity, slideshowId), name))) {
                return name;
            }

        }
        return null;
    }
    
    void resetRecordButton() {
        recordButton.resetToStopped();
    }

    /**
     * Repaints the time once and restarts polling if the player is playing.
     */
    void refreshTimeDisplay() {
        updateTimeDisplay();
    }

    /**
     * Stores the slideshow, its id and the listener, marks the panel active and asks for the audio
     * permission. Nothing on the panel is shown until the permission is granted.
     */
    public void open(String slideshowId, final Slideshow slideshow, onVoiceOverChangeListener changeListener) {
        this.slideshow = slideshow;
        this.slideshowId = slideshowId;
        this.changeListener = changeListener;
        active = true;

        // 116 is the request code of the audio recording permission request
        editorFragment.getMainActivity().getPermissionRequestHelper().requestPermission(116, new PermissionRequestHelper.PermissionRequestCallback() {

            @Override
            public void onShowRationale() {
                editorFragment.hideAllPanels();
            }

            @Override
            public void onGranted() {
                // If cancelRecording ran while the permission request was pending, the grant asks
                // the fragment to show the voice panel instead.
                if(active) {
                    showVoiceOverPanel();
                } else {
                    editorFragment.showVoicePanel();
                }
            }

            @Override
            public void onDenied() {
                editorFragment.hideAllPanels();
            }
        });
    }
}
