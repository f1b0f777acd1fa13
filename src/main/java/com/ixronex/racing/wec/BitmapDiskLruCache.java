package com.ixronex.racing.wec;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * The app's disk cache for bitmaps, kept by DiskLruCache in a "bitmaps" folder of the given
 * directory, so that clearing it leaves the other caches there alone.
 */
public class BitmapDiskLruCache {

    private final File directory;
    private final int appVersion;
    private final long maxSize;
    private DiskLruCache cache;

    private BitmapDiskLruCache(File directory, int appVersion, long maxSize) throws IOException {
        this.directory = new File(directory, "bitmaps");
        this.appVersion = appVersion;
        this.maxSize = maxSize;
        cache = DiskLruCache.open(this.directory, appVersion, 1, maxSize);
    }

    public static BitmapDiskLruCache open(File directory, int appVersion, long maxSize) throws IOException {
        return new BitmapDiskLruCache(directory, appVersion, maxSize);
    }

    /**
     * Deletes every entry. DiskLruCache closes itself on delete, so it is opened again empty.
     */
    public void clear() {
        try {
            cache.delete();
            cache = DiskLruCache.open(directory, appVersion, 1, maxSize);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bytes held on disk.
     */
    public long getSize() {
        return cache.size();
    }
}
