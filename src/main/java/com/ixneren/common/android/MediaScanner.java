/*
 * Asks the system media scanner to scan one file and blocks the calling thread until the scan
 * callback delivers the content Uri or a timeout passes. The callback and the waiting thread share
 * the lock, the condition, and the scannedUri and scanCompleted fields.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaScanner {
    private Lock lock = new ReentrantLock();
    private Context context;
    private Uri scannedUri;
    // Set with the uri, so a scan that completes before the caller waits is not waited for.
    private boolean scanCompleted;

    private MediaScanner(Context context) {
        this.context = context;
    }

    public static Uri scanMedia(Context context, String filename, long timeoutMillis) {
        // A new instance per call keeps the shared fields private to one scan.
        return new MediaScanner(context).scanAndWait(filename, timeoutMillis);
    }

    private Uri scanAndWait(String filename, long timeoutMillis) {
        final Condition condition = lock.newCondition();

        new StringBuilder().append("Requesting scan of: ")
                .append(filename);
        long startTimeMillis = System.currentTimeMillis();

        MediaScannerConnection.scanFile(context, new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Runs on the thread the scanner connection calls back on; holding the lock makes
                // these writes visible to the waiter and pairs the signal with its await.
                lock.lock();
                scannedUri = uri;
                scanCompleted = true;
                condition.signal();
                lock.unlock();
            }
        });

        lock.lock();
        try {
            // Checking the flag first avoids waiting the full timeout when the callback already
            // ran; await returns false on timeout, which yields null.
            if (!scanCompleted && !condition.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                new StringBuilder().append("MediaScanner did not return within timeout of: ").append(timeoutMillis);
                return null;
            } else {
                new StringBuilder().append("scan complete in: ").append(System.currentTimeMillis() - startTimeMillis).append(" uri: ").append(scannedUri);
            }
        } catch (InterruptedException ignore) {
            // An interrupt while waiting also yields null.
            return null;
        } finally {
            lock.unlock();
        }

        return scannedUri;
    }

}
