/*
 * Wraps the mobile-ffmpeg library in static calls. Loading the class sets the library's log level
 * to fatal. execute passes the arguments straight to FFmpeg.execute and returns its result code,
 * and getLastCommandOutput returns the output of the last run.
 */
package com.ixneren.video.rendering;

import android.content.Context;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;

public class FfmpegInvoker {
    static {
        Config.setLogLevel(Level.AV_LOG_FATAL);
    }

    public static String getLastCommandOutput() {
        return Config.getLastCommandOutput();
    }

    public static int execute(Context context,  String[] arguments) {
        return FFmpeg.execute(arguments);
    }

    /**
     * @deprecated always true
     */
    @Deprecated
    public static boolean isAvailable() {
        return true;
    }

}
