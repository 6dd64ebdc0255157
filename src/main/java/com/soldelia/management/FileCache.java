package com.soldelia.management;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * handle caches directory and relative file of the images.
 */
public class FileCache {

    private static final String DIR_NAME = "caches";

    private File cacheDir;

    public FileCache(Context context) {
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    //create file
    public File getFile(String url) {
        // The file name is the URL's hashCode, so two URLs with the same hash share a file. A null
        // url throws.
        String name = String.valueOf(url.hashCode());
        return new File(cacheDir, name);
    }

    //Clear file caches
    public void clear() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null if the directory is missing or unreadable.
        if (files == null)
            return;
        for (File f : files) {
            f.delete();
        }
    }
}
