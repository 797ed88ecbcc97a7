package com.tapfortap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Caches files on disk. The cache has a maximum size above which files are
 * deleted in order of their modification date.
 */
class DiskCache {

    private static final String TAG = DiskCache.class.getName();

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long MAX_CACHE_SIZE_IN_BYTES = 10 * 1024 * 1024;
    private static File rootDirectory;
    /**
     * The running byte total of cached files. It is counted from the directory in initialize(),
     * raised by each file that put() writes and lowered when prune() deletes a file.
     */
    private static long size = 0;

    static void initialize(File cacheDirectory) {
        rootDirectory = cacheDirectory;

        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            TapForTapLog.e(TAG, "Unable to create cache dir "
                    + cacheDirectory.getAbsolutePath());
        }

        for (File file : cacheDirectory.listFiles()) {
            size += file.length();
        }

        // Pruning with no extra bytes trims a cache that is already over the limit at startup.
        prune(0);
    }

    /**
     * Returns the path of a local file holding the contents at {@code url}.
     */
    static String get(String url) throws IOException {
        File file = getFileForUrl(url);
        if (file.exists()) {
            // Touching the modification time on a hit makes prune() evict files by last use, not
            // by when they were written.
            file.setLastModified(System.currentTimeMillis());
            return file.getAbsolutePath();
        } else {
            return fetch(url);
        }
    }

    /**
     * Remotely fetches the content at {@code url} and saves to the cache.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.connect();
        put(url, connection.getInputStream());
        return getFileForUrl(url).getAbsolutePath();
    }

    /**
     * Saves the contents of {@code inputStream} to the cache using {@code url}
     * as a locator.
     */
    private static void put(String url, InputStream inputStream) throws IOException {
        File cachedFile = getFileForUrl(url);
        long pastSize;
        try {
            pastSize = Utils.copyStream(new BufferedInputStream(inputStream, 8192),
                    new BufferedOutputStream(new FileOutputStream(cachedFile)));
        } catch (IOException e) {
            // A partly written file would be served by get() as if it were whole.
            cachedFile.delete();
            throw e;
        }
        // prune() runs after the file is written. The new file has the newest modification time,
        // so it sorts last among deletion candidates.
        prune(pastSize);
        size += pastSize;
    }

    /**
     * If the cache is over its size limit, prunes old files to bring the cache
     * below its size limit.
     *
     * @param byteWaterMark number of bytes added to the cache size when checking the limit
     */
    private static void prune(long byteWaterMark) {
        if ((size + byteWaterMark) < MAX_CACHE_SIZE_IN_BYTES) {
            return;
        }

        File[] files = rootDirectory.listFiles();

        // Sorts oldest modification first. Comparing the sign of the difference avoids the
        // overflow an int cast of a millisecond gap could cause.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                double difference = file1.lastModified() - file2.lastModified();
                if (difference < 0) {
                    return -1;
                }
                if (difference > 0) {
                    return +1;
                }
                return 0;
            }
        });

        for (File file : files) {
            if ((size + byteWaterMark) < MAX_CACHE_SIZE_IN_BYTES) {
                break;
            }

            long length = file.length();
            if (file.delete()) {
                // size drops only when the delete succeeds; a file that cannot be deleted stays
                // counted.
                size -= length;
            }
        }
    }

    /**
     * Transforms a URL into a filename that's safe for the filesystem.
     */
    private static File getFileForUrl(String url) {
        return new File(rootDirectory, url.replaceAll("[\\\\/:\"*?<>|]+", ""));
    }
}
