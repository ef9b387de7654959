/*
 * Plays one playlist through a single MediaPlayer that is released and built anew for each track,
 * driven by start intents with play, pause, stop, next and previous actions. A play request for a
 * playlist the service does not hold is parked in pendingPlaylistId and pendingTrackIndex until
 * the playlist manager calls onPlaylistLoaded or onPlaylistExpanded; these reach the service
 * through the static instance and start the track on the main thread. Each state is also copied
 * into the playlist's playerState, and player errors replay the current track up to MAX_RETRIES
 * times before playback stops with an error broadcast.
 */
package com.Brivarix.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it to read its state and
 * starts it with the play, pause, stop, next and previous actions; every change of state, title,
 * track and position is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from setDataSource until onPrepared; only Playing and Paused count as a
     * loaded track, so position and duration come from the player only then.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Clients get these action strings through the get...Action accessors below.
     */
    private static final String ACTION = "com.Brivarix.newalbum.audio.action.";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";

    /**
     * Prefixes for intent extras and for local broadcast actions; every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String EXTRA = "com.Brivarix.newalbum.extra.";
    private static final String BROADCAST = "com.Brivarix.newalbum.broadcast.";

    // Errors of one track are retried this many times before playback stops
    private static final int MAX_RETRIES = 3;

    // The running service, for the playlist manager's static calls
    private static volatile AudioService instance;

    /**
     * Counts replays of the current track in onError; it is set back to 0 only when a pending
     * playlist is handed over.
     */
    public int retryCount = 0;

    /**
     * Besides the tracks, the playlist holds the current index and the repeat and shuffle modes
     * read by the accessors.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while no track is loaded; play releases the previous player before making a new one.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String titleExtra;
    /**
     * Sent with every state broadcast; it keeps its value when a start intent lacks the extra.
     */
    private int playerType = 0;
    private boolean autoResume = false;
    private Handler mainHandler;

    // A play request waiting for its playlist to be loaded
    private volatile String pendingPlaylistId;
    /**
     * Track to start once the playlist named by pendingPlaylistId arrives.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // handOver runs on the playlist manager's worker thread and uses this handler to get back
        // to the main thread before it touches the player.
        mainHandler = new Handler(Looper.getMainLooper());
        // Published for the static hand-over calls and cleared in onDestroy, so later callbacks
        // find no service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one without an action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null)
        {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            titleExtra = intent.getStringExtra(EXTRA + "TITLE");
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Deferred when the intent names a playlist other than the one held, or arrives before
            // any is set; a request without a playlist id uses the current playlist.
            if ((playlistId != null) && ((playlist == null) || ! playlistId.equals(playlist.id)))
            {
                // Not our playlist: have it loaded, and play once the manager hands it over
                pendingTrackIndex = index;
                pendingPlaylistId = playlistId;
                // The caller supplies a PendingIntent that has the playlist loaded; if it was
                // cancelled the pending id is cleared so no later hand-over matches.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        pendingPlaylistId = null;
                    }
                }
            }
            else if ((state == PlaybackState.Paused) && (playlist != null) &&
                playlist.isCurrentIndex(index) && AudioItem.areEqual(currentItem, playlist.getItem(index)))
            {
                // Resume the paused track
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                // Anything else restarts playback; a missing TRACK_INDEX gives -1, so the first
                // track, play(0), starts.
                play((index >= 0) ? index : 0);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                // A pause while Preparing or Stopped is ignored.
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                // MANUAL marks a user skip, unlike TRACK_ENDED from onCompletion; -1 means no next
                // track and leaves playback as it is.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1)
                {
                    play(index);
                }
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                // As with next, -1 leaves the current track playing.
                int index = playlist.previous();
                if (index != -1)
                {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        handOver(loadedPlaylist);
    }

    /**
     * Called by the playlist manager on its worker thread once it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        handOver(expandedPlaylist);
    }

    /**
     * Takes the playlist a waiting play request asked for, and starts the requested track on the
     * main thread.
     */
    private static void handOver(final Playlist newPlaylist)
    {
        // Read once from the volatile field so the check and the posted runnable use the same
        // service.
        final AudioService service = instance;
        if ((service != null) && (newPlaylist != null) && (newPlaylist.id != null) &&
            newPlaylist.id.equals(service.pendingPlaylistId))
        {
            service.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again on the main thread, since a newer play request or a cancelled
                    // load may have changed or cleared the pending id after the post.
                    if (newPlaylist.id.equals(service.pendingPlaylistId))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(newPlaylist);
                        service.retryCount = 0;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    //region Playback
    /**
     * Starts the playlist's track at index: an asset from the playlist's folder, a cached file, or
     * the track's address. Playback begins once the player is prepared.
     */
    private void play(int index)
    {
        // Releasing first keeps a single MediaPlayer alive across every path into play, including
        // retries.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // An index with no item ends playback instead of leaving the old track shown.
        if (item == null)
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Example: an item titled "" with titleExtra "Radio" shows "Radio"; with neither, the text
        // is empty.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title :
            ((titleExtra != null) ? titleExtra : "");

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Example: folder "album1" and url "a.mp3" open the asset "album1/a.mp3"; without
                // a folder the url itself is the asset path.
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ?
                    playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                String path = item.url;
                // The cached copy is used only when its entry is marked downloaded and the file
                // still exists; otherwise the address is streamed.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if ((cache != null) && cache.isInCache(item.url) && new File(cache.getCachePath(item.url)).exists())
                {
                    path = cache.getCachePath(item.url);
                }
                player.setDataSource(path);
            }
            // Preparing, the title and TRACK_CHANGED go out before prepareAsync, so listeners see
            // the new track before onPrepared moves it to Playing.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A data source that cannot be opened fails at once; retries happen only through
            // onError.
            fail();
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    /**
     * Stops and reports the track that could not be played.
     */
    private void fail()
    {
        // Taken before stop clears nowPlayingText, so the error message names the track that
        // failed.
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat mode and order, and stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // TRACK_ENDED lets the playlist apply its repeat mode; -1, or no playlist, stops playback.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1)
        {
            stop();
        }
        else
        {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Each error replays the current index and counts one retry; once retryCount is 3, or
        // there is no current track, fail stops and reports instead.
        if ((retryCount < MAX_RETRIES) && (playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else
        {
            fail();
        }
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }
    //endregion

    //region Broadcasts
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist keeps a copy of the state so code holding the playlist can read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    //endregion

    //region Accessors
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a live stream plays.
     */
    public boolean isStreaming()
    {
        // A paused live stream does not count.
        return isPlaying() && (currentItem != null) && currentItem.type.isLiveStream();
    }

    /**
     * True once a track is prepared, playing or paused.
     */
    public boolean isTrackLoaded()
    {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public int getCurrentPosition()
    {
        // -1 stands for no loaded track, when the player may be null or still preparing.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isTrackLoaded())
        {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Without a playlist, sequential order and repeat off are reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }
    //endregion
}
