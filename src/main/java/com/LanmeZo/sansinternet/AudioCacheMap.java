package com.LanmeZo.sansinternet;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: track uri to CacheItem, in the order of last use. Past its capacity the least
 * recently used item is dropped and its file deleted. The services use it from the main thread
 * and from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDelete(String file, String path, boolean deleted);
    }

    /**
     * With capacity 0, every put is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * Access order is on: every get, put or putAll moves that item to the end, so iteration runs
     * from least to most recently used. containsKey does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after every put. For example, with capacity 2, putting a, b and then c
            // drops a and deletes a's file.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String uri, final CacheItem item) {
        // Only an item marked as cached and with a non-empty path owns a file to delete.
        if (!item.inCache || item.path.length() == 0) return;
        // Deletion is handed to a FileDeleteTask. The listener is read when the result arrives, so
        // a listener set later still hears it.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                if (deleteListener != null) {
                    deleteListener.onFileDelete(uri, item.path, deleted);
                }
            }
        }).execute(item.path);
    }

    /**
     * Callers hold the lock. Adding a new uri here can evict the least recently used item.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // Unlike containsItem, this counts as a use and moves the item to the newest end.
        final CacheItem item = items.get(uri);
        // This never returns null; an unknown uri gets CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /** Null for a uri that is not in the map. */
    public synchronized CacheItem.Status getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : null;
    }

    /** Adds the uri if it is new; a change of status is reported to the status listener. */
    public void setStatus(String uri, CacheItem.Status status) {
        final boolean changed;
        // The listener is called after the lock is released, so it can call back into this map.
        synchronized (this) {
            final CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean inCache) {
        item(uri).inCache = inCache;
    }

    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.inCache;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void updateEntry(String uri, int size, CacheItem.Status status) {
        // These are two separately locked steps, so another thread can see the new size with the
        // old status.
        setSize(uri, size);
        setStatus(uri, status);
    }

    /** Takes the other map's items that are missing here, or cached there and not here. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, so the two maps are never locked together.
        // Each entry is then taken under this map's lock. The CacheItem objects themselves are
        // shared, not copied, and merged items count as newest and can evict older ones.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            synchronized (this) {
                final CacheItem item = items.get(entry.getKey());
                if (item == null || entry.getValue().inCache && !item.inCache) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /** The folder that downloaded files go to. */
    public String getDirectory() {
        return new File(AudioPlayerApplication.context.getFilesDir(), "audio").getPath();
    }

    /** A path in the download folder, made from the uri's last segment and its hash. */
    public String createFilePath(String uri) {
        // For example, ".../a/Song 1.mp3" becomes "<files>/audio/<hex hash>_Song_1.mp3". The hash
        // keeps apart uris that share a last segment. A uri without '/' uses the whole string.
        final String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Writes the items, least recently used first, to a file in the app's files folder. */
    public void save(Context context, String filename) throws IOException {
        // Writing from a copy keeps the lock free during file I/O. The least recently used item
        // goes first, so replaying the puts in load restores the same order.
        final Map<String, CacheItem> saved = snapshot();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The layout is a count, then for each item: uri, path, size, status name, inCache.
            // load reads the fields in exactly this order. writeUTF throws for a string over 65535
            // encoded bytes.
            out.writeInt(saved.size());
            for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeInt(entry.getValue().size);
                out.writeUTF(entry.getValue().status.name());
                out.writeBoolean(entry.getValue().inCache);
            }
        }
    }

    /** Reads a file that save wrote; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // Items go straight into the map. A file with more items than the capacity evicts the
        // first ones read, and their files are deleted even though no listener is set.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String uri = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                // A status name that is not a constant throws IllegalArgumentException, which is
                // not an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.inCache = in.readBoolean();
                map.items.put(uri, item);
            }
        }
        return map;
    }
}
