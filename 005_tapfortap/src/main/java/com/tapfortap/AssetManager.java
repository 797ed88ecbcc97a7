package com.tapfortap;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps Tap for Tap assets in memory and in files in a cache directory,
 * along with the version of the asset set.
 *
 */
public class AssetManager {
    private static final String TAG = "com.tapfortap.AssetManager";
    
    private static AssetManager defaultManager;

    /**
     * This returns null until createManager has run; the error is only logged.
     */
    public static AssetManager getManager() {
        if (defaultManager == null) {
            Log.e(TAG, "[ERROR] Tap for Tap must be initialized, call TapForTap.initialize(contexy, api key); first.");
        }
        return defaultManager;
    }

    /**
     * Only the first call takes effect; a later cacheDir is ignored.
     */
    public static void createManager(File cacheDir) {
        if (defaultManager == null) {
            defaultManager = new AssetManager(cacheDir);
        }
    }

    private File cacheDir;
    private int version = 0;
    private Map<String, String> cache;

    public AssetManager(File cacheDir) {
        this.cacheDir = cacheDir;
        this.cache = new HashMap<String, String>();
        this.readVersion();
    }

    /**
     * The in-memory map is replaced wholesale, but files for paths missing from the new set stay
     * on disk, so get can still return them. The version is written after all assets, and only when
     * every one of them was written, so a failed write is fetched again after a restart.
     */
    public void update(int version, Map<String, String> assets) {
        this.version = version;
        this.cache = new HashMap<String, String>();
        boolean written = true;

        for (String path : assets.keySet()) {
            String asset = assets.get(path);
            this.cache.put(path, asset);
            written &= this.write(path, asset);
        }

        if (written) {
            this.writeVersion();
        }
    }

    public int getVersion() {
        return version;
    }

    public String get(String path) {
        // Memory is checked first, then the file, and a file hit is kept in memory. A missing or
        // unreadable asset gives null.
        if (this.cache.containsKey(path)) {
            return this.cache.get(path);
        }

        if (this.exists(path)) {
            String asset = this.read(path);
            this.cache.put(path, asset);
            return asset;
        }

        return null;
    }

    private int readVersion() {
        // A missing version file leaves version at 0, and non-numeric content resets it to 0.
        String result = this.read("version");
        if (result != null) {
            try {
                this.version = Integer.parseInt(result);
            } catch (NumberFormatException e) {
                this.version = 0;
            }
        }
        return this.version;
    }

    private void writeVersion() {
        // The version is stored as the file tft-version, so an asset with the path "version" would
        // share it.
        this.write("version", "" + this.version);
    }

    // the methods below aren't thread safe

    private boolean exists(String path) {
        // Every asset file is named "tft-" plus its path, inside cacheDir.
        File file = new File(this.cacheDir, "tft-" + path);
        return this.isInCacheDir(file) && file.exists();
    }

    private String read(String path) {
        if (this.isInCacheDir(this.getFile(path)) && this.getFile(path).exists()) {
            try {
                return this.readFile(this.getFile(path));
            } catch (IOException e) {
                // unreadable files are treated as missing
            }
        }

        return null;
    }

    private boolean write(String path, String data) {
        if (!this.isInCacheDir(this.getFile(path))) {
            return false;
        }
        try {
            FileWriter fileWriter = new FileWriter(this.getFile(path));
            try {
                fileWriter.write(data);
            } finally {
                fileWriter.close();
            }
            return true;
        } catch (IOException e) {
            // a failed write is reported to update
            return false;
        }
    }

    private File getFile(String path) {
        return new File(this.cacheDir, "tft-" + path);
    }

    private boolean isInCacheDir(File file) {
        try {
            File base = (this.cacheDir != null) ? this.cacheDir : new File("");
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling such as cache2 from matching cache.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve .. and links, so a path like ../x that leaves cacheDir is
            // rejected. A null cacheDir means the working directory, and a resolution failure
            // counts as outside.
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private String readFile(File file) throws IOException {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader(file.getAbsolutePath());
            bufferedReader = new BufferedReader(fileReader, 8192);

            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[8192];

            // Read as characters, so a multi-line asset keeps its line breaks.
            for (int read; (read = bufferedReader.read(buffer)) != -1; ) {
                stringBuilder.append(buffer, 0, read);
            }

            return stringBuilder.toString();
        } finally {
            if (fileReader != null)
                fileReader.close();
            if (bufferedReader != null)
                bufferedReader.close();
        }
    }
}
