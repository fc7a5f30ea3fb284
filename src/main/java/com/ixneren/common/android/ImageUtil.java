/*
 * Returns an image's date as a string. For a video path it is the file's last-modified time in the
 * EXIF date layout (yyyy:MM:dd HH:mm:ss); otherwise it is the EXIF DateTime tag. A missing file,
 * unreadable EXIF or an absent tag all give an empty string rather than null.
 */
package com.ixneren.common.android;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    public static String getImageDate(String path) {
        String dateString = null;

        if (MediaUtil.isVideo(path)) {
            File f = new File(path);
            if (f.exists()) {
                long lastModified =f.lastModified();
                // Formatted in the device's default time zone so it matches the layout of the EXIF
                // DateTime value.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                dateString = simpleDateFormat.format(new Date(lastModified));

                new StringBuilder().append("Date for video: ").append(path).append(" is:").append(dateString);
            }
        } else {
            try {
                ExifInterface ei = new ExifInterface(path);
                dateString = ei.getAttribute(ExifInterface.TAG_DATETIME);
            } catch (IOException e) {
                Log.logTrace(TAG, "Could not detect image date info: " + e.getMessage());
            }
        }

        if (dateString == null) {
            dateString = "";
        }
        new StringBuilder().append("Path: ").append(path).append(": ").append(dateString);
        return dateString;
    }
}
