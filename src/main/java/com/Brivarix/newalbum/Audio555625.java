package com.Brivarix.newalbum;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for the control-bar clicks and for PlaylistAdapter's item clicks and item-menu creation;
 * refreshPlaylistView hands this activity to the PlaylistAdapter constructor, which is how those
 * callbacks reach it.
 */
public class Audio555625 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    //region Members
    // Activity Index
    int activityIndex = -1;

    // Pending Context Menu
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType above, remembers the sound type (1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context-menu groups) and the track index
     * while a permission step is outstanding, so onActivityResult or onRequestPermissionsResult
     * can resume it; -1 in either means nothing is pending, and the completion and cancel paths
     * reset both.
     */
    private int pendingTrackIndex = -1;

    // Player Type
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // Toast
    private Toast toast = null;

    // Theme Color
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal and are replaced in applyColorTheme: activeColor comes from the
     * toolbar text color and inactiveColor is derived from it through the toolbar theme; the
     * shuffle and repeat indicators switch between the two to show whether a mode is on.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background color from the last onToolbarSwatchReady call that supplied one other than -1; it
     * is painted onto the music controls container.
     */
    private int toolbarColor;

    // Status Text
    private String statusText;

    // Service Binding
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. audioService
     * itself is cleared only in onDestroy, so most code tests audioService for null rather than
     * this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop; it keeps onStart
     * from issuing a second bind while one is outstanding and lets onStop unbind a connection
     * whose onServiceConnected has not arrived yet.
     */
    private boolean serviceBinding = false;

    // Cache Service Binding
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection; onStop does not consult it, because onStart binds the cache
     * service on every start.
     */
    private boolean cacheServiceBound;

    // Cache state
    private AudioCacheApi cacheState;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * With ringtoneEnabled above and the flags below, decides which entries onCreateItemMenu adds
     * and whether onContextItemSelected acts on ringtone, notification, alarm and share
     * selections; nothing in this class sets any of them to false.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu: when true the toolbar share item is forced to show as an action
     * with the share icon, otherwise it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    // Seek bar
    private SeekBar seekBar;

    // Display rotation at creation time
    private int lastRotation = -1;

    // Track to start playing once the service is connected
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether an
     * up-navigation parent exists.
     */
    private static NavigationHelper helper = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;

    // Audio Receiver
    private AudioServiceReceiver audioReceiver;

    // Set Ringtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Brivarix.newalbum.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Brivarix.newalbum.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * each visible period has exactly one registered instance; its onReceive matches the
     * ringtone-set and error actions without further work.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, a playlist that could not be loaded triggers expansion, and an expansion
         * error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // playingCurrentList is computed before the playlist field is replaced, because
            // afterwards the comparison would be against the new object; a service that has no
            // playlist yet counts as playing this list, so it is handed the new one too.
            if ("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingCurrentList = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The modes come from preferences, not from the loaded file, so the user's latest
                // shuffle and repeat choice overrides whatever the saved playlist recorded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static current playlist rather than
                // through the intent; a null here leaves the existing list and the UI untouched.
                Playlist newPlaylist = Audio555625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track by locating it in the new list
                    // before the service switches to that list.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back right away so the saved file carries the modes just applied.
                    savePlaylist();

                    // Hands the service this exact instance and clears its retry count, so the
                    // activity and the service work on one playlist object.
                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();

                    // Blink the current time if playback is paused
                    if (audioService != null)
                    {
                        // A load while playback is paused would otherwise leave the time label
                        // steady; blinking marks the paused state, as onServiceConnected also
                        // does.
                        if (isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not supply a saved playlist, so the list is rebuilt from the
                // resource arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded case but does not save, because expandPlaylist already asked
                // the manager to save after expanding; the spinner stops even when no playlist
                // came back.
                boolean playingCurrentList = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio555625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra carries the name of a PlaylistManagerStatus constant, and
                // valueOf throws IllegalArgumentException for any other non-null string. Only an
                // expansion error needs handling here, since expansion is what turned the spinner
                // on.
                String statusString = intent.getStringExtra("com.Brivarix.newalbum.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    // CacheSyncTask
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by the creator before execute; doInBackground and onPostExecute reach the activity's
         * playlist, services and recycler through it.
         */
        Audio555625 host;

        /**
         * Reconciles each playlist item's cache entry with storage and with playback and returns
         * whether any entry changed. With an AudioService present it also rewrites playing,
         * streaming, paused and stopped statuses; without one it only checks downloaded files.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;
            // Update playlist items based on the current settings of the AudioCacheService.
            if ((host.playlist != null) && (host.audioCacheService != null))
            {
                // Are we mounted?
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted because only file existence is checked. When
                // storage is unmounted, found stays false below, so every entry flagged as
                // downloaded loses its flag.
                boolean mounted = ((Environment.MEDIA_MOUNTED.equals(state)) ||
                    (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));

                // Are downloads authorized?
                boolean downloadAuthorized = DownloadGate.isAuthorized();

                // If we have an audio service, make note of the currently-playing title
                boolean playlistPlaying;
                AudioItem nowPlaying;
                // The two branches differ in the playback part: only this one knows which item the
                // service is playing.
                if (host.audioService != null)
                {
                    // True when the service is playing this activity's playlist; otherwise no item
                    // of this list is marked as playing, paused or streaming below.
                    playlistPlaying = host.playlist.matches(host.audioService.getPlaylist());
                    if (playlistPlaying)
                    {
                        nowPlaying = host.audioService.getCurrentItem();
                    }
                    else
                    {
                        // A placeholder stands in when the service plays another list; isPlaying
                        // is further gated by playlistPlaying before any status is written.
                        nowPlaying = AudioItem.empty();
                    }

                    // Update items.
                    int count = host.playlist.size();
                    // Checking isCancelled on each step lets the cancel in onStop end the scan
                    // early; onPostExecute then skips the refresh.
                    for (int index = 0; ((index < count) && (! isCancelled())); index++)
                    {
                        // Get current item
                        AudioItem item = host.playlist.getItem(index);

                        // Is this item in the cache?
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isPlaying = false;
                            // URLs are compared after normalizeUrl and without regard to case, so
                            // two spellings that normalizeUrl maps to one form count as the same
                            // track.
                            if ((nowPlaying != null) && (item.url != null) && (nowPlaying.url != null))
                            {
                                isPlaying = AudioItem.normalizeUrl(
                                    item.url).equalsIgnoreCase(AudioItem.normalizeUrl(
                                    nowPlaying.url));
                            }

                            // Items without a cache entry skip reconciliation but can still
                            // receive a playing status further down.
                            if (host.audioCacheService.hasEntry(url))
                            {
                                CacheItem cachedItem = host.audioCacheService.getCacheItem(url);
                                // An entry flagged as downloaded is kept only if its file exists
                                // under the cache path; a null or empty filename and unmounted
                                // storage both count as not found.
                                if (cachedItem.downloaded)
                                {
                                    // This item is marked as downloaded. If we have a filename,
                                    // see if the file actually exists.
                                    boolean found = false;
                                    if ((mounted) && (host.audioCacheService != null))
                                    {
                                        if ((cachedItem.filename != null) && (cachedItem.filename.length() > 0))
                                        {
                                            File cachedFile =
                                                new File(host.audioCacheService.getCacheFilePath(
                                                    cachedItem.filename));
                                            found = cachedFile.exists();
                                        }
                                    }

                                    // If the file wasn't found but download success is set, clear it.
                                    if (! found)
                                    {
                                        // Clears the downloaded flag so the list stops showing the
                                        // track as cached.
                                        host.audioCacheService.setPersisted(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // This item is marked as downloaded. If we have a filename,
                                    // see if the file actually exists.
                                    boolean found = false;
                                    // Status DOWNLOADED without the flag: the file check decides
                                    // between setting the flag and resetting the status to NONE,
                                    // and either way the entry counts as changed.
                                    if ((mounted) && (host.audioCacheService != null))
                                    {
                                        if ((cachedItem.filename != null) && (cachedItem.filename.length() > 0))
                                        {
                                            File cachedFile =
                                                new File(host.audioCacheService.getCacheFilePath(
                                                    cachedItem.filename));
                                            found = cachedFile.exists();
                                        }
                                    }

                                    // Mark the file as downloaded if it exists, otherwise reset its status.
                                    if (found)
                                    {
                                        host.audioCacheService.setPersisted(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(url,
                                            CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }

                                // If the item is queued and downloads are authorized, queue
                                // the download.
                                CacheItem.Status status = cachedItem.status;
                                // A queued entry starts downloading only when DownloadGate
                                // authorizes downloads and the item is cacheable and not a live
                                // stream.
                                if ((downloadAuthorized) && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable())
                                    {
                                        if (! item.type.isLiveStream())
                                        {
                                            host.audioCacheService.download(item.url);
                                        }
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING))
                                {
                                    // A PLAYING or STREAMING status left on an item that the
                                    // service is not currently playing from this list is turned
                                    // into STOPPED, so stale indicators clear.
                                    if ((! playlistPlaying) || (! isPlaying))
                                    {
                                        host.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // If this item is currently playing, update its status.
                            if (playlistPlaying && isPlaying)
                            {
                                // The playing item's status mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other service
                                // state leaves the status as it is.
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Update items.
                    int count = host.playlist.size();
                    // Without an AudioService only the downloaded checks run; the continue
                    // statements skip updated = true for entries that needed no change.
                    for (int index = 0; ((index < count) && (! isCancelled())); index++)
                    {
                        // Get current item
                        AudioItem item = host.playlist.getItem(index);

                        // Is this item in the cache?
                        if (item != null)
                        {
                            String url = item.url;
                            if (host.audioCacheService.hasEntry(url))
                            {
                                CacheItem cachedItem = host.audioCacheService.getCacheItem(url);
                                if (cachedItem.downloaded)
                                {
                                    // This item is marked as downloaded. If we have a filename,
                                    // see if the file actually exists.
                                    boolean found = false;
                                    if ((mounted) && (host.audioCacheService != null))
                                    {
                                        if ((cachedItem.filename != null) && (cachedItem.filename.length() > 0))
                                        {
                                            File cachedFile =
                                                new File(host.audioCacheService.getCacheFilePath(
                                                    cachedItem.filename));
                                            found = cachedFile.exists();
                                        }
                                    }

                                    // If the file wasn't found, clear its downloaded flag.
                                    if (found)
                                    {
                                        // A file that still exists needs no change, so the loop
                                        // moves on without marking an update.
                                        continue;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setPersisted(url, false);
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // This item is marked as downloaded. If we have a filename,
                                    // see if the file actually exists.
                                    boolean found = false;
                                    if ((mounted) && (host.audioCacheService != null))
                                    {
                                        if ((cachedItem.filename != null) && (cachedItem.filename.length() > 0))
                                        {
                                            File cachedFile =
                                                new File(host.audioCacheService.getCacheFilePath(
                                                    cachedItem.filename));
                                            found = cachedFile.exists();
                                        }
                                    }

                                    // Mark the file as downloaded if it exists, otherwise reset its status.
                                    if (found)
                                    {
                                        host.audioCacheService.setPersisted(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries in any other status are left alone in this branch.
                                    continue;
                                }
                                // Reached only after setPersisted or setStatus ran for this entry.
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared over Object; onPostExecute unboxes it again.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean updated = ((Boolean) result).booleanValue();
            // The list is redrawn only when the scan finished, changed something, and the recycler
            // still exists.
            if ((! isCancelled()) && (updated) && (host.recyclerView != null))
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    /**
     * A new task starts on every cache-service connection; onStop cancels it and clears this
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    // Audio Service Connection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Adopts the service, refreshes the player, reconciles playlists and then runs any pending
        // auto-play, in that order so playTrackAt finds both the service and the final playlist.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder)
        {
            // The binder is expected to be a LocalBinder whose serviceReference yields the
            // AudioService; the null checks below cover a null result from get().
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs first so the control bar shows the service's state before the playlist work.
            refreshPlayerUi();

            // If the current playlist is paused, blink the current time
            if (audioService != null)
            {
                if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    startBlinking();
                }
            }

            // A service with no list, or an empty one, receives this list with retries reset and
            // auto-resume off.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // If the service already plays a matching list, this activity switches to the
                    // service's instance and hands it to the adapter, so the current index and
                    // order are shared with the service; a non-matching service list is left
                    // alone.
                    boolean playingCurrent = playlist.matches(servicePlaylist);
                    if (playingCurrent)
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An AutoPlayTrack from the launching intent takes precedence over
                // autoPlayFromStart; both are cleared after one attempt so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0)
                {
                    // If we're to auto-play, do it now
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                }
                else if (autoPlayFromStart)
                {
                    // Start at the beginning
                    playTrackAt(0);
                    autoPlayFromStart = false;
                }
            }
            // The indicators are refreshed from preferences even when the service reference came
            // back null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Audio Cache Service Connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Points the cache service at the shared default cache file, merges in this activity's
        // older cache file when it exists, then starts a CacheSyncTask.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            LocalBinder localBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;

            // The literal is non-empty, so the length check below always passes.
            String defaultCacheFullFilename = "audio_cache.dat";

            // Load the default cache filename to establish it as the default. If there is a
            // cache active in the service and it isn't the default filename, save it under
            // its original filename and reset to the default cache.
            if (defaultCacheFullFilename.length() > 0)
            {
                // A cache loaded under another name is registered and saved under that name before
                // the service switches to the default file, while an empty current name is simply
                // replaced by the default.
                if (audioCacheService.cache != null)
                {
                    if (! defaultCacheFullFilename.equals(audioCacheService.currentFilename))
                    {
                        if ((audioCacheService.currentFilename == null) ||
                            (audioCacheService.currentFilename.length() <= 0))
                        {
                            audioCacheService.setCurrentFilename(defaultCacheFullFilename, true);
                        }
                        else
                        {
                            AudioCacheService.registerCache(audioCacheService.currentFilename,
                                audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFilename(defaultCacheFullFilename, false);
                        }
                    }
                }
                else
                {
                    // With no cache loaded, the default filename is just set.
                    audioCacheService.setCurrentFilename(defaultCacheFullFilename, false);
                }
            }

            // If the previous cache file exists, load it now and merge it into the
            // current cache.
            String previousCacheFullFilename = "Audio555625_cache.dat";
            // The older cache file is handed to AudioCacheLoader with MERGE_AND_DELETE only when
            // the cache service does not report it missing and it is not already the current file;
            // the loader is started through the cache service's context.
            if ((previousCacheFullFilename.length() > 0) &&
                (! AudioCacheService.isNotFound(audioCacheService, previousCacheFullFilename)) &&
                (! previousCacheFullFilename.equals(audioCacheService.currentFilename)))
            {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.newalbum.extra.FILENAME", previousCacheFullFilename);
                loadIntent.putExtra("com.example.newalbum.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // host must be set before execute, because doInBackground dereferences it straight
            // away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio555625.this;
            cacheSyncTask.execute();
        }

        // cacheState is dropped with the connection, while audioCacheService keeps its last
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    // Cache service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Audio Service Receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * playback started from another playlist cannot change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Are we playing a playlist?
            if (! isPlaylistPlaying())
            {
                return;
            }

            if ("com.Brivarix.newalbum.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.Brivarix.newalbum.extra.STATE");
                intent.getIntExtra("com.Brivarix.newalbum.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                        // refreshPlayerUi re-reads duration and position and restarts the progress
                        // updater; blinking stops because playback resumed.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The play button replaces pause and the time label blinks while paused.
                        updatePlayPauseButtons(false);

                        // Restart blinking
                        startBlinking();
                        break;

                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If the title shows anything other than the "no track" text, clear it
                        if (statusText != null)
                        {
                            // A title that already reads as the "no track" text is kept; any other
                            // title is blanked once playback stops.
                            if (! statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }
                        }
                        break;

                    case Preparing:
                        // The new title appears as soon as preparation starts, the pause button
                        // shows, and the position resets to zero.
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Update the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the item indicators follow the
                // service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Brivarix.newalbum.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are applied only when a seek bar exists; the same value feeds the time
                // label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Brivarix.newalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Brivarix.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.Brivarix.newalbum.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text that arrives
                // while the service is stopped is blanked unless the title already reads "no
                // track", so a stopped service announcing a track name leaves an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (! statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("com.Brivarix.newalbum.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Brivarix.newalbum.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                    "com.Brivarix.newalbum.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Each run of the task flips currentTimeView between visible and invisible; blinkVisible holds
     * the state the next run applies and starts false, so the very first run hides the label.
     * startBlinking and stopBlinking manage the handler's running flag.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms through the seek bar only while the service reports
        // playing, so the loop ends on its own after a pause or stop and never runs while seekBar
        // is null; refreshPlayerUi starts it.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00 and the -1
                    // is passed on to the seek bar.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio555625.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //region Overrides
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the screen in this order: controls stub and click listeners, recycler, activity
     * index, restored state, intent extras, then the playlist, so refreshPlaylistView finds the
     * recycler it needs. audioService is always null during onCreate, so any auto-play waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the base class
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555625_activity_title);

        // Bind the service buttons
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The stub is inflated once; View.NO_ID keeps the id from the music_controls layout on the
        // inflated view instead of replacing it.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them later;
        // the other buttons only need listeners.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the recycler view and the layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by comparing its full class name with the app
        // package name, a dot and each entry; the first match wins and no match leaves -1. An
        // entry equal to this class's simple name matches when the class sits in a Java package
        // named like the app package.
        if (activityIndex == -1)
        {
            // Compute the activity index
            String activityName = getClass().getName();
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String appPackage = getPackageName() + ".";
            activityIndex = -1;
            for (int index = 0; index < classNamesArray.length; index++)
            {
                String checkName = appPackage + classNamesArray[index];
                if (activityName.equals(checkName))
                {
                    activityIndex = index;
                    break;
                }
            }
        }

        // Recover the saved state if available
        boolean gettingTrackInfo = false;
        // The keys match those written in onSaveInstanceState. A non-null pending item means a
        // track-info fetch was under way, and gettingTrackInfo then makes the playlist load below
        // use a zero maximum age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text goes straight back to the label.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // refreshSpinning carries a spinner request across recreation; onCreateOptionsMenu
            // restarts the spinner from it.
            refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for parameters in the Intent
        if (getIntent() != null)
        {
            // -1 means no auto-play; a value is consumed once, in onServiceConnected or
            // refreshPlaylistView.
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
            getIntent().getBooleanExtra("fromNotification", false);
        }

        autoPlayFromStart = false;

        // Retrieve and resume the original playlist, or create a new one if it isn't found
        if (! Audio555625_PlaylistManager.isLoading(this))
        {
            // When the manager is not already loading, an expandable playlist is loaded from file,
            // with PLAYLIST_NOT_LOADED leading to expansion, and any other playlist is built from
            // the resource arrays. While a load is running, its result arrives through
            // PlaylistManagerReceiver instead.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Load the playlist if it exists or expand if necessary
                needRefreshAction = true;
                // A saved file may be up to one day old, except while a track-info dialog is open
                // or pending, when the maximum age passed is zero.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ?
                    0 :
                    AlarmManager.INTERVAL_DAY;
                loadPlaylistFromFile(maxAgeMillis);
            }
            else
            {
                // Create the playlist from the array descriptor
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name and owner class are used when expandPlaylist builds its playlist.
                builder.name = "Audio555625/playlist_998480_872899_555625";
                builder.loadMode = Playlist.PlaylistBuilder.BuilderLoadMode.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio555625_track_files),
                    resources.getStringArray(R.array.Audio555625_track_titles),
                    resources.getStringArray(R.array.Audio555625_track_descriptions),
                    resources.getStringArray(R.array.Audio555625_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running. A fresh start computes the expandable and refresh-action
            // flags, which saved state supplied above otherwise, and an expansion in progress
            // shows the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding, make sure that we are showing the updating state
            if (Audio555625_PlaylistManager.isExpanding(this))
            {
                // Set the refresh spinner
                startRefreshSpinner();
            }
        }

        // Tell MediaPlayer to use the volume stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        LinearLayout adContainerView = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its container here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adContainerView);

        // Remember the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Set the theme color based on the toolbar theme
        // -1 asks applyColorTheme to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: showDialog builds each id once here, onPrepareDialog fills it on every
     * show, and removeDialog discards it so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState
                            // from recording a scroll offset for a closed dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }

            // Indeterminate progress dialog shown while track info is fetched; onPrepareDialog
            // starts the fetch each time it is shown.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop retrieving the track info
                        if (trackInfoTask != null)
                        {
                            // Cancelling the task, clearing the pending item and removing the
                            // dialog lets the next request start cleanly; with no task running,
                            // cancelling leaves all of this as it is.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For DIALOG_TRACK_INFO it fills the dialog from the trackInfo fields, only while
     * showingTrackInfo; for DIALOG_GETTING_TRACK_INFO it starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Title
                    TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null)
                    {
                        String text = "";
                        if (trackInfoTitle != null)
                        {
                            if (trackInfoTitle.length() > 0)
                            {
                                text = trackInfoTitle;
                            }
                        }
                        // An empty or missing title falls back to the "no title" string.
                        if (text.length() == 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        trackInfoTextView.setText(text);
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section (artist, album, year, stream statistics, description)
                    // shows its heading, divider line and text only when the value is non-empty,
                    // and hides all three otherwise.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView elementView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (elementView != null)
                        {
                            elementView.setText(trackInfoArtist);
                            elementView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (elementView != null)
                        {
                            elementView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    elementView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (elementView != null)
                        {
                            elementView.setText(trackInfoAlbum);
                            elementView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (elementView != null)
                        {
                            elementView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    elementView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (elementView != null)
                        {
                            elementView.setText(trackInfoYear);
                            elementView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (elementView != null)
                        {
                            elementView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    elementView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (elementView != null)
                        {
                            elementView.setText(trackInfoShoutcast);
                            elementView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (elementView != null)
                        {
                            elementView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    elementView = trackInfoView.findViewById(
                        R.id.description_text);
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (elementView != null)
                        {
                            elementView.setText(trackInfoDescription);
                            elementView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);
                            // Posted so the scroll runs after the dialog lays out its content; the
                            // offset comes from saved state through onCreate and is 0 for a newly
                            // fetched track.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (elementView != null)
                        {
                            elementView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams fetch stream statistics with StreamMetadataTask, assets read metadata
            // through an asset file descriptor, and anything else fetches from its URL; each path
            // ends by removing the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // isHtmlChanged is false only when the URL equals lastBadHtml, in which case
                    // the info dialog opens at once with empty statistics instead of querying the
                    // stream.
                    if (isHtmlChanged(item.url))
                    {
                        // Remember which item we are getting info for
                        pendingTrackInfoItem = item;

                        // Create the task to retrieve the stream info
                        StreamMetadataTask.CallbackListener
                            callback = new StreamMetadataTask.CallbackListener()
                        {
                            public void invoke(Object result)
                            {
                                // showTrackInfoDialog posts its own UI work to uiHandler.
                                showTrackInfoDialog(item, (ListenerStats) result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;

                        // Start getting the track info
                        streamTask.execute(new String[] { item.url });
                    }
                    else
                    {
                        showTrackInfoDialog(item, ListenerStats.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    // Create the task to retrieve the track info
                    TrackInfoTask.CallbackListener playlistCallback = new TrackInfoTask.CallbackListener()
                    {
                        // The result is applied inside a runnable posted to uiHandler rather than
                        // directly in the callback.
                        public void invoke(Parcelable infoParcelable)
                        {
                            final TrackInfo trackInfo = (TrackInfo) infoParcelable;
                            if (uiHandler != null)
                            {
                                // Run the following code on the UI thread as a runnable
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Dismiss the dialog and head straight for the
                                        // track info page.
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A null result still removes the progress dialog but
                                        // shows no info dialog.
                                        if (trackInfo != null)
                                        {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            // Files carry no stream statistics, so that section
                                            // stays hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset URLs are relative to the playlist folder: with folder "music" and URL
                    // "a.mp3" the asset opened is "music/a.mp3"; a null or empty folder leaves the
                    // URL as it is.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(playlistCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetFilename = item.url;
                            AssetManager assetManager = getAssets();

                            String folderName = playlist.folder;
                            if ((folderName != null) && (! "".equals(folderName)))
                            {
                                assetFilename = folderName + "/" + assetFilename;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then clears the task and pending item and
                            // removes the progress dialog.
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(
                                assetFilename);

                            // Start getting the track info
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Perform a background operation to get the track info.
                        UrlMetadataTask urlTask = new UrlMetadataTask(playlistCallback);
                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
                        // stop it.
                        trackInfoTask = urlTask;

                        // Start getting the track info
                        urlTask.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // We have no item!
                if (uiHandler != null)
                {
                    // Run the following code on the UI thread as a runnable
                    uiHandler.post(new Runnable()
                    {
                        // Removal is posted so it runs after the current showDialog call has
                        // finished.
                        @Override
                        public void run()
                        {
                            // Dismiss the dialog since we can't show track info for nothing.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The audio_main layout supplies the recycler, the controls stub and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running track-info fetch and drops the service reference; the services
     * themselves are unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainerView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainerView);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio555625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the list scroll position and player state whenever the activity leaves the foreground,
     * and clears the retaining mark set during a configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back. The pending track-info item is stored only when
     * present, and the dialog scroll offset only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }

        // Remember the last unreachable url so it isn't retried.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // If we are showing track info, get the scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
            trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
            trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
            trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
            trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
            trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);
        // Stored under this key so a recreated activity can restart the spinner once its menu
        // exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is re-read instead
     * of trusting resultCode: with write access and a pending operation the flow continues to the
     * storage permission check, and without it the pending operation is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings permission screen
        if (requestCode == 50)
        {
            boolean ok = canWriteSettings();
            if (ok)
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // User declined. Cancel the operation.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only an expandable playlist is refreshed on return: with the manager's stored status
     * EXPANDED the list is expanded again, with SAVED it is reloaded from file with a one-day
     * maximum age; ads are reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistManagerStatus status = Audio555625_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylistFromFile(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds AudioService with the START action unless a bind exists or is pending, always binds
     * the cache service, and registers each receiver once; onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service if we are not bound
        if (! serviceBound)
        {
            // serviceBinding is set before bindService, so a second onStart sees the bind in
            // progress and skips it.
            if (! serviceBinding)
            {
                serviceBinding = true;
                Intent intent = new Intent(
                                "com.Brivarix.newalbum.audio.action.START",
                                null, this, AudioService.class);
                        intent.putExtra("com.Brivarix.newalbum.extra.PLAYER_TYPE", 0);
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bound on every start without a flag check, matched by the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Set up receivers
        if (audioReceiver == null)
        {
            // Covers the five broadcasts AudioServiceReceiver handles.
            IntentFilter statusIntentFilter = new IntentFilter("com.Brivarix.newalbum.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.Brivarix.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.Brivarix.newalbum.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.Brivarix.newalbum.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.Brivarix.newalbum.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter setToneIntentFilter = new IntentFilter("com.Brivarix.newalbum.SetRingtoneService.RINGTONE_SET");
            setToneIntentFilter.addAction("com.Brivarix.newalbum.SetRingtoneService.ERROR");
            setToneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                    setToneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // If the service has not connected yet this shows the idle state, and onServiceConnected
        // refreshes again later.
        refreshPlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache scan,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable)
        {
            if (! Audio555625_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service, also while its bind is still waiting for onServiceConnected
        if (serviceBound || serviceBinding)
        {
            // Unbinding while the bind is only pending means a quick start and stop before
            // onServiceConnected does not leave the bind in place.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds the cache service, so its bind is released here even while pending.
        unbindService(cacheServiceConnection);

        // Reset receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate the UI elements
        trackTitleView = null;
        // With the title view nulled, the next refreshPlayerUi treats the title as missing and
        // rewrites it; seekBar is looked up again in refreshPlayerUi.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control bar color unchanged; a text color of -1 makes
     * applyColorTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // findViewById returns null when the inflated controls do not carry the music_controls
            // id, and the color is then not applied.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Inflates the list options and adjusts the share and refresh items before handing the menu to
     * the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Change the share item to show as an action always.
        if (shareMenuEnabled)
        {
            MenuItem shareItem= menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spin requested while the
        // menu did not exist yet, kept in refreshSpinning, starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; any shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode the
     * switch doesn't list checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        resId = R.id.shuffle_mode_off;
                        break;

                    default:
                    case SHUFFLE:
                        resId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem selectedMenuItem = submenu.findItem(resId);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMenuItem = submenu.findItem(resId);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle selections leave handled false, so the base class sees them too; repeat selections
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        //region List operations
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        //endregion

        case R.id.refresh:
        {
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            // handled is true even without a service, so the base class never sees the stop item.
            if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
        {
            // The share text comes from the service's now-playing title, plus a custom URL, when a
            // track is loaded, otherwise from the playlist's current item; if both yield nothing,
            // a generic "listening to" text with the activity title is used.
            String sharedText = "";

            // See what is playing (if anything)
            if ((audioService != null) && audioService.isTrackLoaded())
            {
                // Get the currently-playing track title.
                String title = audioService.getNowPlayingText();
                // A title equal to the "no track" string is not shared.
                if ((title != null) && (title.length() > 0) &&
                    (! title.equals(getString(R.string.no_track))))
                {
                    // Listening to: <title>
                    sharedText = getString(R.string.listening_to, title);
                }

                // For custom URLs the address follows the title, separated by a space when a title
                // was added.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    // If this is a custom url, add it to the text
                    if (currentItem.isCustomUrl())
                    {
                        if (sharedText.length() > 0)
                        {
                            sharedText += " ";
                        }
                        String urlText = currentItem.url;
                        sharedText += urlText;
                    }
                }
            }
            else
            {
                // Nothing is playing, so use the current playlist item
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // buildNowPlayingText already wraps its result in the listening_to string.
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(currentItem);
                }
            }

            // If we didn't get anything, use the default text.
            if (sharedText.length() == 0)
            {
                // getTitle receives activityIndex, which stays -1 when onCreate found no match.
                sharedText = getString(R.string.listening_to,
                    ActivityTitles.getTitle(this, activityIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        }

        if (! handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The menu item's id is the track index and its group id the action, as set in
     * onCreateItemMenu; for example group 2 with id 5 asks to use track 5 as the notification
     * sound. An id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int index = item.getItemId();
        // handled is true for any id other than -1, so recognized groups report the selection
        // handled even when their action does nothing.
        boolean handled = (index != -1);
        if (handled)
        {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId)
            {
                // Set as Ringtone
                case 1:
                {
                    // Setting a sound first needs permission to write system settings; without it
                    // a confirmation dialog leads to the system settings screen, and
                    // onActivityResult resumes from there.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                // Set as Notification Sound
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                // Set as Alarm Sound
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                // Share
                case 4:
                {
                    // Shares the selected track's now-playing text; a missing playlist or item
                    // shows an error toast instead.
                    if (shareEnabled)
                    {
                        String sharedText = "";
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // An empty text would fall back to the activity title, as the
                                // toolbar share does.
                                String titleText = buildNowPlayingText(audioItem);

                                // Does the title text have anything?
                                sharedText = titleText;
                                if (titleText.length() == 0)
                                {
                                    String heading = ActivityTitles.getTitle(this, activityIndex);
                                    sharedText = getString(R.string.listening_to, heading);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            handled = true;
                        }
                    }
                    break;
                }

                // Caches the track with a playback request attached: a PLAY intent for
                // AudioService carrying the track index, playlist id, manager prefix, title and a
                // pending load intent for the playlist file is wrapped in a PendingIntent and
                // handed over with the download. Only cacheable tracks that are not live streams
                // qualify.
                case 11:
                {
                    // Add to Media Cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (! audioItem.type.isLiveStream())
                                {
                                    int callerId = RequestCodeGenerator.next();
                                    Playlist itemPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent autoPlayIntent = new Intent(
                                        "com.Brivarix.newalbum.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                    autoPlayIntent.putExtra(
                                        "com.Brivarix.newalbum.extra.TRACK_INDEX", index);
                                    autoPlayIntent.putExtra("com.Brivarix.newalbum.extra.PLAYER_TYPE", 0);
                                    if (itemPlaylist != null)
                                    {
                                        autoPlayIntent.putExtra(
                                            "com.Brivarix.newalbum.extra.PLAYLIST_ID",
                                            itemPlaylist.id);
                                    }
                                    autoPlayIntent.putExtra("com.Brivarix.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio555625_PlaylistManager.getActionPrefix());
                                    if ((title != null) && (! title.isEmpty()))
                                    {
                                        autoPlayIntent.putExtra("com.Brivarix.newalbum.extra.TITLE", title);
                                    }
                                    String filename = "Audio555625_playlist.json";
                                    Intent expansionOrLoadIntent = Audio555625_PlaylistManager.createLoadIntent(
                                        this, filename);
                                    autoPlayIntent.putExtra("com.Brivarix.newalbum.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(),
                                            expansionOrLoadIntent, 0));
                                    // PendingIntent.getService with flags 0 returns an existing
                                    // PendingIntent when the intent and request code match,
                                    // ignoring extras; both PendingIntents here take their codes
                                    // from RequestCodeGenerator.
                                    PendingIntent pendingActivityIntent = PendingIntent.getService(this, callerId,
                                                autoPlayIntent, 0);
                                    if (pendingActivityIntent != null)
                                    {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY set
                                        // and the pending intent starts the service.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(audioItem.url,
                                                false, true, pendingActivityIntent);
                                        }
                                        else
                                        {
                                            intent = new Intent(
                                                "com.example.newalbum.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                            intent.putExtra("com.example.newalbum.extra.FROM_URI", audioItem.url);
                                            intent.putExtra(
                                                "com.example.newalbum.extra.AUTOPLAY", true);
                                            intent.putExtra("com.example.newalbum.extra.AUTOPLAY_INTENT",
                                                pendingActivityIntent);
                                            startService(intent);
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Queues a download without auto-play, directly or through a DOWNLOAD intent as in
                // group 11, again only for cacheable tracks that are not live streams.
                case 12:
                {
                    // Add to Download Queue
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (! audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.url);
                                    }
                                    else
                                    {
                                        intent = new Intent(
                                            "com.example.newalbum.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.example.newalbum.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.example.newalbum.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Stops a download only when the track is QUEUED or DOWNLOADING, by sending a
                // CANCEL intent to FileDownloader with the URL, a timestamp and the cache's
                // current filename; the cache service must be bound.
                case 13:
                {
                    // Stop Download
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                AudioCacheService service = audioCacheService;
                                String url = audioItem.url;
                                if ((service.cache != null) && (url != null) && (url.length() > 0))
                                {
                                    CacheItem.Status status = service.cache.getStatus(url);
                                    if ((status == CacheItem.Status.QUEUED) ||
                                        (status == CacheItem.Status.DOWNLOADING))
                                    {
                                        Intent cancelIntent = new Intent(
                                            "com.example.newalbum.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.example.newalbum.extra.FROM_URI", url);
                                        cancelIntent.putExtra("com.example.newalbum.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                        cancelIntent.putExtra("com.example.newalbum.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                        service.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Both groups start the track with playTrackAt.
                case 14:
                case 15:
                {
                    // Add or Replace Now Playing
                    playTrackAt(index);
                    break;
                }

                // Pause applies only when the service plays this playlist and the index is its
                // current track; in any other case the switch ends and handled stays true with no
                // effect.
                case 16:
                {
                    // Pause
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean success = playlist.matches(audioService.getPlaylist());
                            if (success)
                            {
                                success = playlist.isCurrentIndex(index);
                                if (success)
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                // Same checks as pause, sending the service's stop action instead.
                case 17:
                {
                    // Stop Playing
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean success = playlist.matches(audioService.getPlaylist());
                            if (success)
                            {
                                success = playlist.isCurrentIndex(index);
                                if (success)
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                // On the track now playing from this list it also seeks to 0 and clears the cached
                // progress; on any other track only the cached progress is cleared, which needs
                // the cache service. The rows are redrawn when something changed.
                case 18:
                {
                    // Reset Progress
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean statusChanged = false;
                            boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                            if (playingCurrent && playlist.isCurrentIndex(index))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                statusChanged = true;
                                if (audioCacheService != null)
                                {
                                    String url = playlist.getItemUrl(index);
                                    audioCacheService.setProgress(
                                        url, 0);
                                }
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    String url = playlist.getItemUrl(index);
                                    audioCacheService.setProgress(
                                        url, 0);
                                    statusChanged = true;
                                }
                            }

                            if (statusChanged)
                            {
                                // Update the view
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes through the bound cache service or, when unbound, through a DELETE
                // intent to that service.
                case 19:
                {
                    // Delete Cached File
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.example.newalbum.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.example.newalbum.extra.FROM_URI", audioItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // pendingTrackInfoItem must be set before showDialog, since onPrepareDialog reads
                // it to start the fetch.
                case 6:
                {
                    // Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
   }

    /**
     * Builds the track's menu with the group ids that onContextItemSelected switches on (6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the track index as item id. Track
     * info needs a non-null item, the ringtone entry needs isPhoneDevice, and an invalid index
     * gets no entries.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled)
                {
                    if (isPhoneDevice())
                    {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        // Play it
        playTrackAt(position);
    }
    //endregion

    //region Interface handlers
    @Override
    public void onClick(View view)
    {
        // Handles the control bar buttons; a null view is ignored.
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands the service this playlist and asks it to play the playlist's current
                // index, which is -1 when nothing is selected; before the service connects nothing
                // happens.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        int position = 0;
                        if (playlist != null)
                        {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra(
                            "com.Brivarix.newalbum.extra.TRACK_INDEX", position);
                        intent.putExtra("com.Brivarix.newalbum.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // While this list is playing, next and previous go to the service; otherwise only
                // the list's selection moves and the rows are redrawn, with a toast when there is
                // no playlist. isPlaylistPlaying guarantees audioService is non-null in the first
                // branch.
                case R.id.next:
                {
                    if (isPlaylistPlaying())
                    {
                        // Playlist is loaded and playing. Advance to the next track
                        Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Not playing, so just move the playlist selection
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.prev:
                {
                    if (isPlaylistPlaying())
                    {
                        // Playlist is loaded and playing. Go back to the previous track
                        Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Not playing, so just move the playlist selection
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns off.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String message;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, message);
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a matching toast; an
                // unknown mode returns without change.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String message;
                    Playlist.RepeatMode newMode;
                    switch (repeatMode)
                    {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;

                        default:
                            return;
                    }
                    setRepeatMode(newMode, message);
                    break;
                }
            }
        }
    }

    /**
     * The request code is the sound type passed to requestPermissions (1, 2 or 3); a grant applies
     * pendingTrackIndex as that sound, and the pending pair is cleared after every result, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    //endregion

    //region Methods
    // Helper Methods
    private boolean isPlaylistPlaying()
    {
        // True only when the service is known and playing a list that matches this activity's
        // playlist.
        boolean playing = (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
        return playing;
    }

    /**
     * Starts SetRingtoneService for one track after checks: storage mounted read-write, a playlist
     * and a valid item, no live stream, and, for ringtones only, a phone device; notification and
     * alarm sounds are allowed elsewhere. Each failed check shows a toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String externalStorageState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // We can't set ringtones on non-phones, so check for phone state.
                    if (! isPhoneDevice())
                    {
                        // Display message and quit.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Brivarix.newalbum.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Brivarix.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Brivarix.newalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * A textColor of -1 takes the active color from the toolbar theme's text color, otherwise
     * textColor is used; inactiveColor is derived from it through the same theme, or equals it
     * when no theme is set. The play, pause, title, time, previous and next views get the active
     * color and the shuffle and repeat buttons the inactive one.
     */
    private void applyColorTheme(int textColor)
    {
        if (textColor == -1)
        {
            // Use the text color of the toolbar theme
            int themeId = ThemeUtils.getResourceAttribute(this,
                R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // Inactive color is based on theme only
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceAttribute(this,
            R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId),
                activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators use the inactive color
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist into it later, restores
     * the saved scroll position, then performs any pending auto-play once the service exists.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve the last saved view state if any
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is written by savePlaybackState; the default 0 scrolls to the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // A track was requested to be played immediately
                boolean playingCurrentList =
                    playlist.matches(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on a different
                // playlist; while it plays anything, or is paused on this list, the request is
                // dropped. For example, a service paused on another activity's list gives play =
                // true.
                boolean play = (audioService.isStopped());
                if (audioService.isPaused())
                {
                    if (! playingCurrentList)
                    {
                        play = true;
                    }
                }
                if (play)
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared whether or not the track played, so the request is used once.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a start-from-beginning request there is nothing to do.
                if (! autoPlayFromStart)
                {
                    return;
                }

                boolean playingCurrentList =
                    playlist.matches(audioService.getPlaylist());
                boolean play = (audioService.isStopped());
                if (audioService.isPaused())
                {
                    if (! playingCurrentList)
                    {
                        play = true;
                    }
                }
                if (play)
                {
                    playTrackAt(0);
                }
            }

            autoPlayFromStart = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the result
     * arrives as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds)
    {
        Intent loadIntent =
            new Intent("com.Brivarix.newalbum.Audio555625.PlaylistManager.action.LOAD", null,
                this, Audio555625_PlaylistManager.class);
        loadIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.FILENAME", "Audio555625_playlist.json");
        loadIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static current playlist, set before the service
     * starts because the intent carries only the filename.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
            new Intent("com.Brivarix.newalbum.Audio555625.PlaylistManager.action.SAVE", null, this,
                Audio555625_PlaylistManager.class);
        saveIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.FILENAME", "Audio555625_playlist.json");
        Audio555625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives the manager an empty playlist with this activity's name, modes and owner as its static
     * current playlist, plus the resource ids of the track arrays to fill it from, and asks it to
     * save the result to the playlist file.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.Brivarix.newalbum.Audio555625.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio555625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio555625/playlist_998480_872899_555625";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio555625_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio555625_track_files);
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio555625_track_titles);
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio555625_track_descriptions);
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio555625_track_types);
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.FILENAME", "Audio555625_playlist.json");
        expandIntent.putExtra("com.Brivarix.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Set the refresh spinner
        startRefreshSpinner();
    }

    /**
     * Selects the track in the playlist, then asks the service to play it. The item is read from
     * the adapter's playlist, which after onServiceConnected can be the service's instance;
     * without an item or a service nothing is sent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // Set the current track in the playlist
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
        }
        if ((item != null) && (audioService != null))
        {
            // Set the playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.Brivarix.newalbum.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes refreshPlayerUi rewrite the title for the new track.
            trackTitleView = null;

            // Bind to the service if we have to
            if (! serviceBound)
            {
                // The PLAY intent doubles as the bind intent when no bind is active; the UI
                // refresh then happens in onServiceConnected instead.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * While the service plays this list, shows duration, position and title, starts the progress
     * updater during playback and installs the seek listener; otherwise disables and resets the
     * seek bar, times, title and buttons.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view needs a fresh lookup, no text was
                    // set, or it reads "no track", so an error or other message already shown is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position; the bar and label then show zero.
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing; it stops itself
                    // afterwards.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh; only user drags seek, and only
                // while this list is playing, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing from this playlist is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they reflect that nothing from this list is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and this list is the one playing;
     * otherwise play shows and pause hides, so exactly one is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's list differs from this activity's, servicePlaylist must match newPlaylist, and the
     * service's current item is then located in newPlaylist: the service's own index if it still
     * holds that item, otherwise an equals search, otherwise a case-insensitive URL search.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.update();

                // Compare the service's playlist with the current one
                boolean same = true;
                // The lists count as the same when they are one object, or when name, id, owner,
                // folder, modes, source, load mode, items and order are all equal.
                if (playlist != servicePlaylist)
                {
                    if (playlist instanceof Playlist)
                    {
                        Playlist current = playlist;
                        if (! EqualityUtils.areEqual(servicePlaylist.name, current.name)
                            || ! EqualityUtils.areEqual(servicePlaylist.id, current.id)
                            || ! EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            || ! EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                            || ! EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            || ! EqualityUtils.areEqual(servicePlaylist.source, current.source)
                            || ! EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            || ! EqualityUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                            || ! EqualityUtils.areEqual(servicePlaylist.items, current.items)
                            || ! EqualityUtils.areEqual(servicePlaylist.order, current.order))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (! same)
                {
                    // A service list that doesn't match the new one is left untouched: the method
                    // returns before setPlaylist.
                    if (! servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        // The service's index is kept when it still holds its current item.
                        // Example: if index 4 no longer holds the current item X and X sits at 7
                        // in newPlaylist, the equals search sets index to 7.
                        if ((index == -1) ||
                            ! AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                matched:
                                {
                                    if ((newPlaylist.items != null) && (currentItem != null))
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (currentItem.equals(newPlaylist.items.get(index)))
                                            {
                                                break matched;
                                            }
                                        }
                                    }
                                    // Reached only when the equals loop found nothing.
                                    index = -1;
                                }
                                if (index == -1)
                                {
                                    // Fall back to matching by url
                                    String url = currentItem.url;
                                    if ((newPlaylist.items != null) && (url != null))
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url))
                                            {
                                                // A URL match leaves the whole block with that
                                                // index.
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    }
                                    else
                                    {
                                        index = -1;
                                    }
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state, which savePlaybackState later
                // writes out.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after the index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * This preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs()
    {
        SharedPreferences preferences = getSharedPreferences("com.Brivarix.newalbum.AudioActivity",
            Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. valueOf never returns null (it
     * throws on unknown names), so the fallbacks to the playlist, the service and SEQUENTIAL apply
     * only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null)
        {
            String modeString = preferences.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null)
        {
            String modeString = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * icon in the active color; any other value shows the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        int color = -1;
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end in the active color,
     * OFF and unknown values in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        int color = -1;
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeColor;
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, updates the indicator,
     * persists the mode and shows the message. Turning shuffle on copies this list's order to the
     * service when sizes agree, so both follow one sequence: an order of 12 entries is copied to a
     * service list of 12 items, but with 13 items the service list shuffles itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean gotOrder = false;
                if (playlist != null)
                {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null)
                    {
                        if (currentPlaylist.order != null)
                        {
                            if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (currentPlaylist.order.size() == servicePlaylist.items.size()))
                            {
                                servicePlaylist.order =
                                    new ArrayList<>(currentPlaylist.order);
                                gotOrder = true;
                            }
                        }
                    }
                }
                if (! gotOrder)
                {
                    // The order could not be copied from the current playlist, so shuffle
                    // the service's playlist itself.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the new shuffle mode
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the preferences to storage before returning.
                editor.commit();
            }
        }

        // If we have a message, show it
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, this list, the indicator and preferences; unlike
     * shuffle, the service receives it through setRepeatMode rather than through its playlist's
     * field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new repeat mode
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // If we have a message, show it
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is created lazily and reused, so each new message is set on that same
            // toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState saves it
     * and the receivers compare against it.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Like the other label setters, looks the view up lazily and caches it in its field.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three TYPE constants.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Records the pending operation and asks the user to confirm; OK opens the system
     * write-settings screen for this package with request code 50, while Cancel, any other button
     * or a cancelled dialog drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // User pressed the "OK" button. Request permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Brivarix.newalbum"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            // User pressed the "Cancel" button. Cancel the operation
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // User cancelled the dialog's display.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending operation, then checks WRITE_EXTERNAL_STORAGE. If granted, setAsSound
     * runs at once and the pair is cleared; if not, the permission is requested with the sound
     * type as request code, after a confirmation dialog when the system says a rationale should be
     * shown. Example: type 3 with the permission granted calls setAsSound(index, TYPE_ALARM).
     */
    private void requestRingtonePermission(final int ringtoneType, final int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        int ringtonePermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ringtonePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // User pressed the "OK" button. Request permission.
                                    String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    };
                                    // The request code is read from the field when OK is pressed,
                                    // which holds the type stored above.
                                    ActivityCompat.requestPermissions(
                                        Audio555625.this, permissions, pendingRingtoneType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // User pressed the "Cancel" button. Cancel the operation
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User cancelled the dialog's display.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
        else
        {
            // Execute the operation immediately.
            switch (ringtoneType)
            {
                case 1:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener);

        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        AlertDialog dialog = builder.setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * The running flag keeps a second call from posting the blink task twice.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            BlinkHandler handler = blinker;
            if (! handler.running)
            {
                handler.handler.postDelayed(handler.task, handler.interval);
                handler.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise removes the pending blink
     * and leaves the label visible.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            BlinkHandler handler = blinker;
            handler.handler.removeCallbacks(handler.task);
            handler.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //region Playlist
    private void savePlaybackState()
    {
        // Save the first completely visible item to the preferences
        if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when none is fully visible, which
            // refreshPlaylistView scrolls back to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Save the player state
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written with the list index in one
                        // commit.
                        editor.putString("playerState", playlist.playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present the spinner starts now and no request remains; without it
     * refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshSpinning = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Stops the spinner if the item exists and always clears a remembered request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, appends the
     * URL for custom URLs, uses the URL alone when there is no title, and wraps the result in the
     * listening_to string. Example: title "T", no artist, album "B" and year "Y" give "T (B, Y)".
     * A null item yields listening_to with empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", ";
                            title += album;
                        }

                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;

                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isCustomUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                itemText = title;
            }
            else
            {
                if (item.url != null)
                {
                    if (item.url.length() > 0)
                    {
                        itemText = item.url;
                    }
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }
    //endregion

    //region Toolbar
    private boolean isPhoneDevice()
    {
        // Check if this is a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        boolean isPhone = ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return isPhone;
    }
    //endregion

    //region Track Info
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // UI thread handler
    private final Handler uiHandler = new Handler();

    // Track info dialog state
    private View trackInfoView;
    /**
     * Dialog contents are kept in fields so onPrepareDialog can fill the dialog again and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved in instance state so a recreated activity knows
     * a fetch was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared by isHtmlChanged; when a live stream's URL equals it, stream statistics are
     * not requested. Saved and restored with instance state.
     */
    volatile String lastBadHtml;

    /**
     * Clears the pending task state at once, then on the UI thread removes the progress dialog,
     * fills the info fields from the item and the stream statistics, and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final ListenerStats listenerStats)
    {
        // Dismiss the dialog and head straight for the Track Info page.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the "Getting track info" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty-stats instance is compared by identity, so passing
                    // ListenerStats.empty() means no statistics.
                    boolean haveListeners = ((listenerStats != null) &&
                        (listenerStats != ListenerStats.empty()));

                    // Give the track info to the Track Info dialog
                    String text;
                    String shoutcastText = "";
                    if (! haveListeners)
                    {
                        text = item.title;
                    }
                    else
                    {
                        // With a song title from the stream, the shown title is the item title, a
                        // blank line, then the song title.
                        String separator = System.getProperty("line.separator");
                        String title = listenerStats.getSongTitle();
                        if (title.length() > 0)
                        {
                            text = item.title;
                            text += separator;
                            text += separator;
                            text += title;
                        }
                        else
                        {
                            text = item.title;
                        }

                        // Listener info available
                        StringBuilder builder = new StringBuilder();
                        // A status of 0 reads as offline, any other value as online.
                        int resId = R.string.metadata_status_offline;
                        if (listenerStats.status != 0)
                        {
                            resId = R.string.metadata_status_online;
                        }
                        builder.append(getString(resId));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_current_listeners,
                            listenerStats.currentListeners, listenerStats.uniqueListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_peak_listeners,
                            listenerStats.peakListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_max_listeners,
                            listenerStats.maxListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_bitrate, listenerStats.bitrate));
                        shoutcastText = builder.toString();
                    }
                    // The title and stream-statistics text are stored before showDialog so
                    // onPrepareDialog can fill them in.
                    trackInfoTitle = text;
                    trackInfoShoutcast = shoutcastText;

                    // Other track info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // We're done
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL different from lastBadHtml; a null URL gives false.
     */
    private boolean isHtmlChanged(String url)
    {
        boolean changed = false;
        if (url != null)
        {
            if ((lastBadHtml == null) || (! url.equals(lastBadHtml)))
            {
                changed = true;
            }
        }
        return changed;
    }
    //endregion

    //region Playlist
    private Playlist playlist;

    protected RecyclerView recyclerView;

    /**
     * Decides whether the list comes from the playlist manager (load, expand, save on stop, reload
     * on restart) or straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing from track 0 once the service is available; cleared after one attempt.
     */
    private boolean autoPlayFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Playlist View
    protected LinearLayoutManager layoutManager;

    // Refresh Menu Item
    private MenuItem refreshMenuItem;
    /**
     * A spinner start requested while the refresh menu item did not exist yet.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; it decides whether a scroll offset is saved and
     * gives a zero playlist max age on recreation.
     */
    boolean showingTrackInfo;
    //endregion

    //region Audio Player UI
    // Statics
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the modes in the getPlayerPrefs file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Audio Player
    private TextView currentTimeView;
    /**
     * Label and button views are found lazily by their setters and by updatePlayPauseButtons;
     * onStop clears trackTitleView and seekBar so they are looked up again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion
    //endregion
}
