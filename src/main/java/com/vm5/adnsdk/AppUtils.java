/*
 * Stateless helpers used across the SDK, apart from one shared counter for view ids. dpToPx rounds
 * dp times the display density, so 10 dp at density 2.625 gives 26.25, rounded to 26 px. Folders
 * live under the app's internal files directory: getDirectoryPath creates them there and
 * deleteDirectory removes a tree bottom-up.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers for sizes, view ids, files and the connect secret.
 */
class AppUtils {
    /**
     * The next id that generateViewId hands out; it is atomic so two threads never receive the
     * same id.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    static int dpToPx(Context context, float dp) {
        return Math.round(dp * getDensity(context));
    }

    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Ids below 0x00FFFFFF, which never clash with the ids aapt gives (0x7Fxxxxxx).
     */
    static int generateViewId() {
        for (;;) {
            int result = nextViewId.get();
            // After 0x00FFFFFF the counter wraps back to 1, so the returned ids run from 1 through
            // 0x00FFFFFF and are never 0 or negative. A failed compareAndSet means another thread
            // took the value, and the loop tries again.
            int newValue = result + 1 > 0x00FFFFFF ? 1 : result + 1;
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * The folder under the app's files directory, created when missing.
     */
    static String getDirectoryPath(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    static void deleteDirectory(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are deleted first because File.delete fails on a directory that is not
                // empty. Delete results are ignored, so a failure leaves files behind without any
                // error.
                if (file.isDirectory()) {
                    deleteDirectory(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    static String joinPath(String[] parts) {
        return TextUtils.join("/", parts);
    }

    /**
     * The lower-case extension of the file name, or "" when it has none.
     */
    static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 skips names that start with a dot: "Clip.MP4" gives "mp4", "a.tar.gz" gives "gz"
        // and ".nomedia" gives "".
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * SHA-256 of the text, in lower-case hex.
     */
    static String hashSecret(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte as two hex digits, so -1 becomes "ff"
                // and the 32-byte digest always gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The built-in test-mode credentials are not decoded in this build: test mode sends none.
     */
    static String decodeParts(String[] parts) {
        return null;
    }
}
