package com.ixneren.common.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixneren.common.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageUriUtil {

    private static String writeStreamToFile(InputStream is, String downloadTempPath) throws IOException {
        FileUtil.writeStreamToPath(is, downloadTempPath);
        return downloadTempPath;
    }

    /**
     * Names the file after the current time in milliseconds plus the Uri's extension; when no
     * extension is found, it logs an IOException and uses png.
     */
    private static String buildDownloadPath(Context context, String downloadDirPath, Uri uri) {
        String ext = AndroidUtil.getFileExtension(context, uri);
        if (ext == null) {
            HandledExceptionLoggerFactory.getLogger().logException(
                    new IOException("Can't get extension from uri [" + uri + "]. Is this a content scheme?"));
            ext = "png";
        }
        return FileUtil.joinPaths(downloadDirPath, "" + System.currentTimeMillis() + "." +  ext);
    }

    public static String resolveLocalPath(Context context, String downloadDirPath, Uri uri) throws IOException {
        String uriString = uri.toString();

        String downloadTempPath;

        if (uriString.toLowerCase(Locale.US).startsWith("http")) {
            downloadTempPath = buildDownloadPath(context, downloadDirPath, uri);
            new StringBuilder().append("downloading: ").append(uriString).append(" to: ").append(downloadTempPath);
            NetworkUtil.downloadTo(uriString, downloadTempPath);
            return downloadTempPath;
        }

        if (uriString.startsWith("file://")) {
            downloadTempPath = uri.getPath();
            new StringBuilder().append("got: ").append(uriString).append("returning file: ").append(downloadTempPath);
            return downloadTempPath;
        }

        Cursor cursor = null;
        try {

            new StringBuilder().append("Getting local path from contentProvider for: ").append(uriString);
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // A null cursor falls through to the "can't find" IOException.
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor counts as having no path.
                downloadTempPath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
                if (downloadTempPath != null && new File(downloadTempPath).exists()) {
                    new StringBuilder().append("returning: ").append(uriString);
                    return downloadTempPath;
                }
                // Copying the content stream covers providers whose DATA path is absent or points
                // to a file that no longer exists.
                downloadTempPath = buildDownloadPath(context, downloadDirPath, uri);
                new StringBuilder().append("downloading: ").append(uriString).append(" to: ").append(downloadTempPath);
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                return writeStreamToFile(inputStream, downloadTempPath);
            }
            throw new IOException("can't find: " + uriString);
        } finally {
            // Runs on every exit, including the returns inside the try, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
