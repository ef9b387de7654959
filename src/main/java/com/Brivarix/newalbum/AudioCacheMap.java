package com.Brivarix.newalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by key (the track's URL). An entry names its file in the cache
 * directory and holds its downloaded flag, status and play progress. The map is written and read
 * as one serialized object by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean status);
    }

    /**
     * Stands for "no cache"; it is never given listeners.
     */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    // Read and written from the main thread, the cache sync task and the saver's worker thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's external files directory "audio", where Context.getExternalFilesDir("audio")
     * puts it. Callers create it before a download.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.Brivarix.newalbum/files/audio").getPath();
    }

    /**
     * The URL's last path segment, numbered when a file or another entry already uses that name,
     * so that a new download never lands on a file in use.
     */
    public String getNewFilename(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
        {
            name = "audio";
        }

        String filename = name;
        for (int count = 1; (new File(getDirectory(), filename).exists()) || (isUsed(filename)); count++)
        {
            filename = count + "_" + name;
        }
        return filename;
    }

    private boolean isUsed(String filename)
    {
        for (CacheItem item : items.values())
        {
            if (filename.equals(item.filename))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the entry's file name. A file the entry had under another name is deleted, the entry
     * is no longer downloaded, and the deleteListener hears of it.
     */
    public void setPath(String key, String filename)
    {
        CacheItem item = getOrCreate(key);
        if ((item.filename.length() > 0) && (! item.filename.equals(filename)))
        {
            File oldFile = new File(getCachePath(key));
            item.downloaded = false;
            if (oldFile.exists())
            {
                boolean deleted = oldFile.delete();
                if (deleteListener != null)
                {
                    deleteListener.onDelete(key, oldFile.getPath(), deleted);
                }
            }
        }
        item.filename = filename;
    }

    /**
     * The full path of the entry's file, or "" when the entry has none.
     */
    public String getCachePath(String key)
    {
        CacheItem item = items.get(key);
        return ((item != null) && (item.filename.length() > 0)) ? new File(getDirectory(), item.filename).getPath() : "";
    }

    public boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && (item.downloaded);
    }

    public boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        getOrCreate(key).status = status;
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPersisted(String key, boolean flag)
    {
        getOrCreate(key).downloaded = flag;
    }

    public void setProgress(String key, int progress)
    {
        getOrCreate(key).progress = progress;
    }

    /**
     * Takes the other map's entries. A key in both maps takes the other entry unless only this
     * map's entry has its file downloaded.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem item = items.get(entry.getKey());
            if ((item == null) || (! item.downloaded) || (entry.getValue().downloaded))
            {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the entries to the named file in the app's files directory.
     */
    void save(Context context, String filename) throws IOException
    {
        ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try
        {
            stream.writeObject(items);
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException
    {
        ObjectInputStream stream = new ObjectInputStream(context.openFileInput(filename));
        try
        {
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.items.putAll((Map<String, CacheItem>) stream.readObject());
            return cache;
        }
        finally
        {
            stream.close();
        }
    }
}
