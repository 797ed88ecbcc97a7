/*
 * Adds a directory of PNG files, one per key, behind the in-memory ImageCache. A lookup goes from
 * memory to disk in internalGet, and then to the network through the parent's fetch. A fetched
 * bitmap passes through put, which also writes its file and trims the directory by file count to
 * maxSize. getPath hands callers a local file path, or the original URL when no file could be
 * produced. getImageCache shares one instance.
 */
package com.tapfortap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

class DiskImageCache extends ImageCache {

    private static final String TAG = "com.tapfortap.DiskImageCache";

    private int diskHits = 0;
    private int diskMisses = 0;

    private File cacheDir;
    /**
     * getImageCache keeps the first instance it creates. The cacheDir and maxSize given in later
     * calls are ignored.
     */
    private static DiskImageCache instance;

    interface DiskImageCacheListener {

        void onFilePath(String path);

    }

    public static DiskImageCache getImageCache(File cacheDir) {
        return getImageCache(cacheDir, DEFAULT_MAX_SIZE);
    }

    public static DiskImageCache getImageCache(File cacheDir, int maxSize) {
        if (instance == null) {
            instance = new DiskImageCache(cacheDir, maxSize);
        }
        return instance;
    }

    public DiskImageCache(File cacheDir) {
        this(cacheDir, DEFAULT_MAX_SIZE);
    }

    /**
     * @param cacheDir
     *      destination directory for cached bitmaps
     */
    public DiskImageCache(File cacheDir, int maxSize) {
        super(maxSize);
        // The directory is created before trim runs, so listFiles has a directory to list.
        cacheDir.mkdirs();
        this.cacheDir = cacheDir;

        trim(); // in case the previous directory is over the limit
    }

    @Override
    public void evictAll() {
        super.evictAll();

        File[] files = cacheDir.listFiles();

        for (File file : files) {
            file.delete();
        }
    }

    @Override
    public void dumpStatsHeader() {
        Log.d(TAG, ">>> DiskImageCache(" + cacheDir + ", " + maxSize + ")");
    }

    @Override
    public void dumpStatsBody() {
        super.dumpStatsBody();

        Log.d(TAG, ">>> disk hits:     " + diskHits);
        Log.d(TAG, ">>> disk misses:   " + diskMisses);
    }

    /**
     * If image is cached on disk, call listener with local path immediately.
     * Else, attempt to fetch and store image on disk, and call listener with local path when ready
     */
    public void getPath(String url, final DiskImageCacheListener listener) {
        final File file = cacheFile(getKey(url));
        if (file.exists()) {
            listener.onFilePath(file.getAbsolutePath());
        } else {
            // On a fetch, put writes the file before onBitmapReady runs, so the existence check
            // there tells whether the write succeeded.
            internalGet(url, new ImageCache.ImageCacheListener() {
                public void onBitmapReady(String url, Bitmap bitmap) {
                    // A file that could not be written is reported like a failed fetch.
                    listener.onFilePath(file.exists() ? file.getAbsolutePath() : url);
                }
                public void onBitmapFailed(String url, String reason) {
                    // Callers get the URL itself back and can tell a failure by comparing path
                    // with the URL they asked for.
                    listener.onFilePath(url);
                }
            });
        }
    }

    @Override
    protected void internalGet(String url, ImageCacheListener listener) {
        String key = getKey(url);

        // get has already missed in memory, so a readable file here counts as a disk hit.
        Bitmap bitmap = readBitmapFromDisk(key);

        if (bitmap != null) {
            diskHits++;

            // A bitmap read from disk goes back into memory with a fresh timestamp. evictOldest
            // then keeps memory within maxSize.
            cache.put(key, new CacheItem(
                    key,
                    bitmap,
                    new Date().getTime()
            ));
            evictOldest();

            listener.onBitmapReady(url, bitmap);
        } else {
            diskMisses++;
            super.internalGet(url, listener);
        }
    }

    @Override
    protected void remove(String url) {
        super.remove(url);

        // evictOldest passes an item's key here. getKey leaves a key unchanged, so this deletes
        // the same file that put wrote, and evicting from memory also removes the file from disk.
        File file = cacheFile(url);

        if (file.exists()) {
            file.delete();
        }
    }

    private Bitmap readBitmapFromDisk(String key) {
        File file = cacheFile(key);

        if (file.exists()) {
            // A file that BitmapFactory cannot decode yields null, which internalGet treats as a
            // disk miss and fetches again.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }

    private void writeBitmapToDisk(String key, Bitmap bitmap) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(cacheFile(key));
            // PNG is lossless, so the quality value of 100 has no effect. If the file cannot be
            // opened, nothing is written and getPath falls back to the URL.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }

    private File cacheFile(String key) {
        return new File(
                cacheDir,
                key
        );
    }

    @Override
    protected void put(String url, Bitmap bitmap) {
        super.put(url, bitmap);

        writeBitmapToDisk(url, bitmap);
        // A fetched image counts toward maxSize on disk too; super.put keeps memory within it.
        trim();
    }

    private void trim() {
        File[] files = cacheDir.listFiles();

        // Returns early when listFiles gives null or the count is within maxSize.
        if (files == null || files.length <= maxSize) {
            return;
        }

        // Files are sorted from oldest to newest lastModified, so the oldest are deleted first.
        // For example, with maxSize 100 and 103 files, the three oldest go, and each one adds to
        // evicted.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                long age1 = file1.lastModified();
                long age2 = file2.lastModified();
                if (age1 < age2) {
                    return -1;
                } else {
                    return (age1 == age2) ? 0 : 1;
                }
            }
        });

        int overflow = files.length - maxSize;

        for (int i = 0; i < overflow; i++) {
            evicted++;
            files[i].delete();
        }

    }

}
