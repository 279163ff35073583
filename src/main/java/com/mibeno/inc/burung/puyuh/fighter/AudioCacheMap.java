package com.mibeno.inc.burung.puyuh.fighter;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: track URI to CacheItem. It is used from the main thread, the screens'
 * sync tasks and the cache services at once, so the entries live in a ConcurrentHashMap. Saved as
 * one line per entry: key, state, downloaded, position and path, separated by tabs.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * Shared and empty; the setters add entries to whichever map they are called on, this one
     * included.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder the cached tracks are downloaded to; AudioCacheService sets it. */
    static volatile String directory = "";

    /**
     * Volatile so a listener set on one thread is seen by the others without a lock.
     */
    volatile MapListener mapListener;
    volatile CacheSession.Listener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    /**
     * Get or create: putIfAbsent leaves two threads racing on one key with the same CacheItem, and
     * the losing new item is dropped.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null)
                item = old;
        }
        return item;
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    public boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key)
    {
        return contains(key) && items.get(key).downloaded;
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Never null: a null or unknown key gives CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * The state is stored before the listener hears of it, so the listener reads the new state.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        item(key).state = state;

        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is not invoked.
        CacheSession.Listener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setCached(String key, boolean cached)
    {
        item(key).downloaded = cached;
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setPath(String key, String path)
    {
        item(key).setPath(path);
    }

    /**
     * The path of an entry's file; given a cached file's name or path instead of a key, the path
     * of that file. Never null.
     */
    public String getPath(String key)
    {
        if (contains(key))
            return items.get(key).path;
        if (key == null || key.length() == 0)
            return "";
        // A name such as "a.mp3" is joined to the cache folder; an absolute path comes back as it
        // is.
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    /** A file in the cache folder for this URI: its hash keeps two tracks of one name apart. */
    public String createPath(String key)
    {
        // For example a hashCode of 255 gives "ff_" before the guessed name; a negative one gives
        // eight hex digits.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory()
    {
        return directory;
    }

    void write(OutputStream out) throws IOException
    {
        // UTF-8 here and in read, so non-ASCII keys and paths come back unchanged.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // read splits a line at most five ways, so only the path, last, may hold a tab; no
            // field may hold a newline.
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.downloaded
                    + "\t" + item.progress + "\t" + item.path + "\n");
        }
        // Flushed but left open; the caller closes the stream.
        writer.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; )
        {
            String[] fields = line.split("\t", 5);
            // One short line fails the whole read rather than being skipped.
            if (fields.length < 5)
                throw new IOException("Bad cache entry: " + line);
            // A key that appears twice keeps one item, with the later line's values.
            CacheItem item = map.item(fields[0]);
            // valueOf throws IllegalArgumentException on an unknown name, as parseInt does on a
            // bad number; AudioCacheLoader catches both.
            item.state = CacheItem.CacheState.valueOf(fields[1]);
            item.downloaded = Boolean.parseBoolean(fields[2]);
            item.progress = Integer.parseInt(fields[3]);
            item.setPath(fields[4]);
        }
        return map;
    }
}
