package com.Brivarix.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;

/**
 * The tracks of one album with the current track, the play order and the shuffle and repeat
 * modes. Built by {@link PlaylistBuilder}, kept in its file by {@link PlaylistStore}.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * Asset folder of the ASSET items; an asset opens as folder + "/" + item.url.
     */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public PlaylistBuilder.BuilderLoadMode loadMode;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Shuffled play order: indexes into items. Followed only while shuffleMode is SHUFFLE.
     */
    public ArrayList<Integer> order = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * The playlist that store has loaded from its file.
     */
    public Playlist(PlaylistStore store, Context context, byte flags)
    {
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        artwork = loaded.artwork;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        source = loaded.source;
        loadMode = loaded.loadMode;
        items = loaded.items;
        order = loaded.order;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
    }

    /**
     * This app keeps its playlist in its own file, so the screen loads, expands and saves it.
     */
    public static boolean isExpandable(Context context)
    {
        return true;
    }

    /**
     * Called before a loaded or expanded playlist is compared with the service's. Playlists keep
     * no shared state, so there is nothing to refresh.
     */
    public static void update()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves the current index to the next track of the play order. A track that ended repeats
     * under ONE_TRACK; past the last track, ALL_TRACKS and a manual next start again at the first,
     * while a track ending under OFF stops: -1 is returned and the current index stays.
     */
    public int next(AdvanceReason reason)
    {
        if (size() == 0)
        {
            return -1;
        }
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) &&
            isValidIndex(currentIndex))
        {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= playLength())
        {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode != RepeatMode.ALL_TRACKS))
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track of the play order, from the first to the last.
     */
    public int previous()
    {
        if (size() == 0)
        {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
        {
            position = playLength() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle()
    {
        order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++)
        {
            order.add(index);
        }
        Collections.shuffle(order);
    }

    /**
     * True for the same playlist, also for an expanded or reloaded copy of it.
     */
    public boolean matches(Playlist other)
    {
        return (other != null) && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    private boolean isShuffling()
    {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (order != null);
    }

    private int playLength()
    {
        return isShuffling() ? order.size() : items.size();
    }

    /**
     * Position of the item index in the play order, -1 when it is not there.
     */
    private int positionOf(int index)
    {
        return isShuffling() ? order.indexOf(index) : index;
    }

    private int indexAt(int position)
    {
        return isShuffling() ? order.get(position) : position;
    }

    /**
     * A stable id for a playlist name, so copies built from the same name match.
     */
    private static String idFor(String name)
    {
        return (name != null) ? UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString() : null;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory.
     */
    public static class PlaylistStore
    {
        public enum StoreState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long savedAtMillis;

        private Playlist playlist;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException, a broken one
         * IOException; a cancel returns with nothing loaded.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            state = StoreState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename))
            {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                state = StoreState.FAILED;
                throw e;
            }
            if (isCancelled())
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = readString(json, "id");
                loaded.name = readString(json, "name");
                loaded.title = readString(json, "title");
                loaded.description = readString(json, "description");
                loaded.subtitle = readString(json, "subtitle");
                loaded.artwork = readString(json, "artwork");
                loaded.folder = readString(json, "folder");
                loaded.ownerClassName = readString(json, "ownerClassName");
                loaded.source = readEnum(json, "source", PlaylistSource.class);
                loaded.loadMode = readEnum(json, "loadMode", PlaylistBuilder.BuilderLoadMode.class);
                loaded.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
                loaded.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int index = 0; index < items.length(); index++)
                {
                    JSONObject itemJson = items.getJSONObject(index);
                    AudioItem item = new AudioItem();
                    item.url = readString(itemJson, "url");
                    item.title = readString(itemJson, "title");
                    item.description = readString(itemJson, "description");
                    item.artist = readString(itemJson, "artist");
                    item.album = readString(itemJson, "album");
                    item.year = readString(itemJson, "year");
                    item.type = readEnum(itemJson, "type", AudioItem.Type.class);
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int index = 0; index < order.length(); index++)
                {
                    loaded.order.add(order.getInt(index));
                }
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = loaded;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = StoreState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            }
            if (! isCancelled())
            {
                state = StoreState.DONE;
            }
        }

        /**
         * Writes the playlist as JSON with its current index and the time of saving.
         */
        public void save(DataOutputStream out) throws IOException
        {
            savedAtMillis = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("source", nameOf(playlist.source));
                json.put("loadMode", nameOf(playlist.loadMode));
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("url", item.url);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", nameOf(item.type));
                    items.put(itemJson);
                }
                json.put("items", items);
                json.put("order", new JSONArray(playlist.order));
                json.put("savedAtMillis", savedAtMillis);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        private static String readString(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type)
            throws JSONException
        {
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }

        private static String nameOf(Enum<?> value)
        {
            return (value != null) ? value.name() : null;
        }
    }

    /**
     * Builds a playlist from the track arrays (file names, titles, descriptions and the type
     * strings "asset", "url" and "stream"). Its id is the one given or else the name's.
     */
    public static class PlaylistBuilder
    {
        /**
         * PENDING until tracks are added, RUNNING while they are, RESOURCES once the playlist
         * holds the resource arrays' tracks.
         */
        public enum BuilderLoadMode
        {
            PENDING, RUNNING, RESOURCES
        }

        /**
         * The app ships its asset tracks under assets/audio/.
         */
        private static final String ASSET_FOLDER = "audio";

        public String name;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile BuilderLoadMode loadMode = BuilderLoadMode.PENDING;

        private final String id;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context)
        {
            this.id = null;
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            loadMode = BuilderLoadMode.RUNNING;
            for (int index = 0; (index < files.length) && (! cancelled); index++)
            {
                AudioItem item = new AudioItem();
                item.url = files[index];
                item.title = titles[index];
                item.description = descriptions[index];
                item.type = typeOf(types[index]);
                items.add(item);
            }
            if (! cancelled)
            {
                loadMode = BuilderLoadMode.RESOURCES;
            }
            return this;
        }

        /**
         * The playlist, with a new shuffled order; null once cancelled.
         */
        public Playlist build()
        {
            if (cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : idFor(name);
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.folder = ASSET_FOLDER;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        private static AudioItem.Type typeOf(String type)
        {
            if ("url".equals(type))
            {
                return AudioItem.Type.URL;
            }
            if ("stream".equals(type))
            {
                return AudioItem.Type.LIVE_STREAM;
            }
            return AudioItem.Type.ASSET;
        }
    }
}
