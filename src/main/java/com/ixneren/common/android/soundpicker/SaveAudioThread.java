/*
 * Cuts the selected span out of the activity's input file with ffmpeg and reports the outcome back
 * to the activity on its handler. The constructor stores the output path and the start and
 * duration in milliseconds. run builds the command line, runs it, and posts either
 * finishWithSavedFile or reportLoadError after dismissing the progress dialog.
 */
package com.ixneren.common.android.soundpicker;

import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.InstallationId;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.video.rendering.FfmpegInvoker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Thread that extracts a sound fragment from an audio / video file using ffmpeg
 */
class SaveAudioThread extends Thread {

    /**
     * The activity supplies the input path, the extension, the handler and resources for error
     * text.
     */
    final EditSoundActivity activity;
    final String outputPath;
    final int startMs;
    final int durationMs;

    SaveAudioThread(EditSoundActivity activity, String outputPath, int startMs, int durationMs) {
        this.activity = activity;
        this.outputPath = outputPath;
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        final File outputFile = new File(outputPath);


        List<String> commandLine = new ArrayList<String>();

        // -y overwrites an existing output. -ss and -t take the start and the duration, each
        // formatted as hours, minutes, seconds and milliseconds in Locale.US.
        commandLine.add("-i");
        commandLine.add(activity.inputPath);

        commandLine.add("-y");
        commandLine.add("-strict");
        commandLine.add("experimental");

        commandLine.add("-ss");
        commandLine.add(TimeUtil.format2(Locale.US, startMs, TimeUtil.FormatType.HHMMSSXXX));
        commandLine.add("-t");
        commandLine.add(TimeUtil.format2(Locale.US, durationMs, TimeUtil.FormatType.HHMMSSXXX));

        // -vn drops any video stream and "-acodec copy" copies the audio stream without
        // re-encoding.
        commandLine.add("-vn");
        commandLine.add("-acodec");
        commandLine.add("copy");
        // Force the mp4 container for .m4a output
        if (".m4a".equals(activity.fileExtension)) {
            commandLine.add("-f");
            commandLine.add("mp4");
        }

        commandLine.add(outputPath);


        String cmds[] = commandLine.toArray(new String[]{});
        int ffmpegReturnCode = 0;
        try {
            ffmpegReturnCode = FfmpegInvoker.execute(activity, cmds);
            // A non-zero exit code is tracked and turned into an IOException so that it goes
            // through the same failure path as a thrown error.
            if (ffmpegReturnCode != 0) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("error_edit_sound_save_file", String.valueOf(ffmpegReturnCode));
                throw new IOException("Muxing audio failed, error: " + ffmpegReturnCode);
            }
        } catch (Throwable t) {
            // Logs the command line, exit code, installation id and ffmpeg's last output before
            // the exception.
            HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
            logger.logMessage("cmdline: " + Arrays.toString(cmds));
            logger.logMessage("code: " + String.valueOf(ffmpegReturnCode));
            logger.logMessage("installationId: " + InstallationId.getInstallationId(activity));
            logger.logMessage("output: " + FfmpegInvoker.getLastCommandOutput());
            logger.logException(t);

            activity.dismissProgress();
            final CharSequence message;
            final Throwable throwableToBeReported;
            // The message is compared exactly. On a full disk the throwable is passed as null, so
            // handleError uses its other title and leaves the activity result unchanged.
            if ("No space left on device".equals(t.getMessage())) {
                message = activity.getResources().getText(R.string.soundpicker_q);
                throwableToBeReported = null;
            } else {
                message = activity.getResources().getText(R.string.soundpicker_w);
                throwableToBeReported = t;
            }
            activity.handler.post(new Runnable() {
                public void run() {
                    activity.reportLoadError("WriteError", message, throwableToBeReported);
                }
            });
            return;
        }

        // Success hands the output path and requested duration to the activity, which checks the
        // file size before returning it.
        activity.dismissProgress();
        activity.handler.post(new Runnable() {
            public void run() {
                activity.finishWithSavedFile(outputPath, outputFile, durationMs);
            }
        });
    }
}
