/*
 * Keeps assets sent by the server as files in a cache directory, each named tft- followed by its
 * key. A tft-version file holds the asset version, which ApiRequestTask reads for every payload it
 * builds. initialize sets the directory that every path is built from; until it runs, paths
 * resolve relative to the working directory.
 */
package com.tapfortap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class AssetManager {
    private static final String TAG = AssetManager.class.getName();
    private static File cacheDir;

    static void initialize(File cacheDir) {
        AssetManager.cacheDir = cacheDir;
    }

    static String getAssetFor(String objectName) {
        return getFile(objectName).getAbsolutePath();
    }

    /**
     * The version is written last, so if writing any asset throws, the previously stored version
     * stays in place.
     */
    static void writeAssets(String version, JSONObject objects) throws JSONException, IOException {
        Iterator<String> keys = objects.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String object = objects.getString(key);
            write(key, object);
        }
        writeVersion(version);
    }

    /**
     * Throws when no version file exists yet; ApiRequestTask then sends an empty version.
     */
    static String getVersion() throws IOException {
        return read("version");
    }

    private static void writeVersion(String version) throws IOException {
        write("version", version);
    }

    private static void write(String objectName, String objectValue) throws IOException {
        File file = getFile(objectName);
        // Names that would leave the cache directory are refused. For example, a key of a/b maps
        // to cacheDir/tft-a/b, whose canonical parent is tft-a rather than cacheDir.
        if (!isInCacheDir(file)) {
            throw new IOException("Invalid asset name: " + objectName);
        }
        FileWriter fileWriter = new FileWriter(file);
        try {
            fileWriter.write(objectValue);
        } finally {
            fileWriter.close();
        }
    }

    private static String read(String objectName) throws IOException {
        return readFile(getFile(objectName));
    }

    private static String readFile(File file) throws IOException {
        FileReader fileReader = null;
        BufferedReader reader = null;

        try {
            fileReader = new FileReader(file.getAbsolutePath());
            reader = new BufferedReader(fileReader, 8192);

            StringBuilder result = new StringBuilder();
            String line = null;
            // Lines are joined without their line breaks, so a stored value of a, newline, b reads
            // back as ab.
            while ((line = reader.readLine()) != null) {
                result.append(new String(line.getBytes(), "UTF-8"));
            }
            return result.toString();
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }

            if (reader != null) {
                reader.close();
            }
        }
    }

    private static File getFile(String objectName) {
        return new File(cacheDir, "tft-" + objectName);
    }

    private static boolean isInCacheDir(File file) throws IOException {
        File base = (cacheDir != null ? cacheDir : new File("")).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base.equals(parent);
    }
}
