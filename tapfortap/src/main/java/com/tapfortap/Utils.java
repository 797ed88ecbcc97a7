/*
 * Static helpers that check whether this app holds a permission, queue work on the main thread,
 * and copy one stream into another. The methods share no state and can be called in any order.
 */
package com.tapfortap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Miscellaneous helpers for permissions, the main looper and streams.
 */
class Utils {

    private static final String TAG = Utils.class.getName();

    /**
     * Returns true when the permission is missing for this app's own package, so callers test the
     * failing case directly.
     */
    static boolean doNotHavePermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission,
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false and posts nothing when no main looper exists; otherwise the runnable is
     * queued, not run at once.
     */
    static boolean postToMainLooper(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            new Handler(mainLooper).post(runnable);
            return true;
        } else {
            return false;
        }
    }

    static long copyStream(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        long length = 0;
        try {
            // Only bytes actually read are counted, so a 10000-byte stream copies as 8192 then
            // 1808 and returns 10000.
            for (int read; (read = from.read(buffer)) != -1; length += read) {
                to.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed, also when copying or closing the other one fails.
            try {
                from.close();
            } catch (IOException e) {
                TapForTapLog.v(TAG, "Failed to close a stream.");
            }
            try {
                to.close();
            } catch (IOException e) {
                TapForTapLog.v(TAG, "Failed to close a stream.");
            }
        }
        return length;
    }

}
