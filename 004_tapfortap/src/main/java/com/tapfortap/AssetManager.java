/*
 * Stores named text assets in files named "tft-<name>" in the Activity's cache directory, with an
 * in-memory map in front of them. One shared manager is created by createManager and returned by
 * getManager. update replaces the whole set under a new version number, and get reads from memory
 * first and falls back to the file. The version number is kept in a "version" file so it survives
 * a restart.
 */
package com.tapfortap;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AssetManager {
    private static final String TAG = "com.tapfortap.AssetManager";

    private Activity activity;
    private int version;
    private Map<String, String> cache;
    /**
     * Null until createManager runs; getManager logs an error but still returns null in that case.
     */
    private static AssetManager defaultManager;

    public static AssetManager getManager() {
        if (AssetManager.defaultManager == null) {
            Log.e("com.tapfortap.TapForTap", "[ERROR] Tap for Tap must be initialized, call TapForTap.initialize(activity, api key); first.");
        }
        return AssetManager.defaultManager;
    }

    public static void createManager(Activity activity) {
        if (AssetManager.defaultManager == null) {
            AssetManager.defaultManager = new AssetManager(activity);
        }
    }

    public AssetManager(Activity activity) {
        this.version = 0;
        this.activity = activity;
        this.cache = new HashMap<String, String>();
        // Restores the version from an earlier run; a missing or unparseable file leaves it at 0.
        this.readVersion();
    }

    public void update(int version, Map<String, String> assets) {
        this.version = version;
        // The memory map is replaced, not merged, so names missing from the new set drop out of
        // memory, though their old files remain and get can still read them.
        this.cache = new HashMap<String, String>();
        boolean written = true;
        for (String name : assets.keySet()) {
            String content = assets.get(name);
            this.cache.put(name, content);
            // With &= every asset is still written after a failure, and written stays false from
            // then on.
            written &= this.write(name, content);
        }
        // Only a complete set is recorded, so a failed write is fetched again after a restart.
        if (written) {
            this.writeVersion();
        }
    }

    public int getVersion() {
        return this.version;
    }

    public String get(String name) {
        if (this.cache.containsKey(name)) {
            return this.cache.get(name);
        }
        // Content read from disk is kept in the map, so later calls for that name skip the file.
        if (this.exists(name)) {
            String content = this.read(name);
            this.cache.put(name, content);
            return content;
        }
        return null;
    }

    private int readVersion() {
        String content = this.read("version");
        if (content != null) {
            try {
                this.version = Integer.parseInt(content);
            }
            catch (NumberFormatException e) {
                this.version = 0;
            }
        }
        return this.version;
    }

    private void writeVersion() {
        // Stored as decimal text, which readVersion parses back.
        this.write("version", "" + this.version);
    }

    private boolean exists(String name) {
        return new File(this.activity.getCacheDir(), "tft-" + name).exists();
    }

    private String read(String name) {
        if (this.getFile(name).exists()) {
            try {
                return this.readFile(this.getFile(name));
            }
            catch (IOException e) {
                // A read error is treated the same as a missing file.
                return null;
            }
        }
        return null;
    }

    private boolean write(String name, String content) {
        try {
            FileWriter writer = new FileWriter(this.getFile(name));
            try {
                writer.write(content);
            }
            finally {
                // Closing in finally releases the file even when the write fails.
                writer.close();
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    private File getFile(String name) {
        // For example, the name "css" maps to <cache dir>/tft-css.
        return new File(this.activity.getCacheDir(), "tft-" + name);
    }

    private String readFile(File f) throws IOException {
        FileReader fileReader = null;
        BufferedReader in = null;
        try {
            fileReader = new FileReader(f.getAbsolutePath());
            in = new BufferedReader(fileReader, 8192);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            // Read as characters, so line breaks stay as they were written.
            for (int read; (read = in.read(buffer)) != -1; ) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        }
        finally {
            if (fileReader != null) {
                fileReader.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }
}
