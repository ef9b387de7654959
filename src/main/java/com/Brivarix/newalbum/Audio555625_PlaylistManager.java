/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. A load reads a stored
 * playlist through Playlist.PlaylistStore and rejects it as stale when it is older than the given
 * max age. An expand rebuilds the current playlist with tracks from four string-array resources
 * through Playlist.PlaylistBuilder and may then save it, and a save writes the current playlist to
 * a private app file. Each status change is mirrored into SharedPreferences so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. A cancel action is
 * acted on in onStartCommand on the main thread, setting flags and task states that the worker
 * checks between steps.
 */
package com.Brivarix.newalbum;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
   * An {@link IntentService} subclass for handling asynchronous task requests in
   * a service on a separate handler thread.
   */
public class Audio555625_PlaylistManager extends IntentService {
	
	private static final String PACKAGE = "com.Brivarix.newalbum";
	
	/**
	 * Every result broadcast built below uses one of these actions plus CATEGORY_DEFAULT, so
	 * receivers must match both.
	 */
	private static final String BROADCAST = PACKAGE + ".Audio555625.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	
	private static final String ACTION = PACKAGE + ".Audio555625.PlaylistManager.action.";
	
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";
	
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	
	private static final String PREFS = PACKAGE + ".Audio555625.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";
	
	
	/**
	 * PREFS plus a dot is a prefix of every ACTION_ and BROADCAST_ string here, so callers can
	 * match any of this service's actions with startsWith.
	 */
	public static String getActionPrefix() {
		return PREFS + ".";
	}
	
	
	/**
	 * Static, so it outlives each service instance; a save request writes whatever this holds when
	 * its intent is handled, and each successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist=newPlaylist;
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio555625_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filepath);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	/**
	 * In-memory copy of the last status, sent as EXTRA_STATUS in error and not-loaded broadcasts;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Holds the store for the current load or save alike, so onDestroy and a cancel act on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistStore loadingTask;
	private volatile Playlist.PlaylistBuilder expandingTask;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; only
	 * onStartCommand assigns it, so once true it stays true for this service instance.
	 */
	private volatile boolean cancelRequested;
	
	
	/**
	 * A missing key gives UNKNOWN; a stored string that names no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus statVal = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			statVal = PlaylistManagerStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return statVal;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistManagerStatus statVal = readStatus(context);
		return statVal == PlaylistManagerStatus.LOADING || statVal == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistManagerStatus statVal = readStatus(context);
		return statVal == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistManagerStatus statVal = readStatus(context);
		return statVal == PlaylistManagerStatus.SAVING || statVal == PlaylistManagerStatus.EXPANDING;
	}
	
	
	/**
	 * commit() writes synchronously, so the stored status is updated before the worker moves to
	 * its next step and a reader in another component sees it.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	   * Sends the result broadcasts within the app.
	   */
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * Returns null when the store is cancelled or FAILED (status left as the caller set it), when
	 * the playlist is stale (STALE), or when the file is missing or unreadable (NOT_FOUND,
	 * ERROR_LOADING); only a good load sets FRESH.
	 */
	private Playlist loadPlaylist(String filepath, long playlistMaxAge) {
		
		Playlist newPlaylist = null;
		this.loadingTask = new Playlist.PlaylistStore();
		if (loadingTask == null)
			return null;
		
		try {
			// Taken before load, so the time spent reading does not count toward the playlist's
			// age.
			long currTime = System.currentTimeMillis();
			this.loadingTask.load(this, filepath);
			
			if (this.loadingTask.isCancelled() || this.loadingTask.state == Playlist.PlaylistStore.StoreState.FAILED)
				return null;
			
			long playlistAge = currTime - this.loadingTask.savedAtMillis;
			
			// Example: with max age 86,400,000 ms, a playlist saved 90,000,000 ms ago is STALE,
			// and one whose save time is after currTime gives a negative age and is STALE too.
			if (playlistMaxAge > 0 && (playlistAge < 0 || playlistAge > playlistMaxAge)) {
				setStatus(PlaylistManagerStatus.STALE);
				return null;
			}
			
			newPlaylist = new Playlist(this.loadingTask, this, (byte) 0);
			setStatus(PlaylistManagerStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent sets currentPlaylist and
			// sends the loaded broadcast.
			AudioService.onPlaylistLoaded(newPlaylist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		
		return newPlaylist;
	}
	
	
	private void savePlaylist(Playlist playlistForSave, String filepath) {
		
		DataOutputStream dataOutputStream = null;
		
		// A null or empty path, or no playlist to save, ends as ERROR_SAVING with an error
		// broadcast.
		if ((playlistForSave == null) || (filepath == null) || "".equals(filepath)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVING);
		// Replacing loadingTask while status is SAVING means onDestroy will not mark this store
		// CANCELLED.
		this.loadingTask = new Playlist.PlaylistStore(playlistForSave);
		if (this.loadingTask == null)
			return;
		
		try {
			this.loadingTask.state = Playlist.PlaylistStore.StoreState.RUNNING;
			try {
				dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filepath,
						Context.MODE_PRIVATE)));
				this.loadingTask.save(dataOutputStream);
				this.loadingTask.state = Playlist.PlaylistStore.StoreState.DONE;
			}
			catch (IOException e) {
				this.loadingTask.state = Playlist.PlaylistStore.StoreState.FAILED;
				throw e;
			}
			finally {
				if (dataOutputStream != null) {
					// Close runs even if flush throws; an IOException from either reaches the
					// outer catch, and one thrown here replaces an exception already in flight
					// from save.
					try {
						dataOutputStream.flush();
					}
					finally {
						dataOutputStream.close();
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVED);
		
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, filepath);
		
		broadcaster.sendBroadcast(doneIntent);
		
		return;
	}
	
	
	/**
	 * The current status name is always attached, so receivers can tell which step failed; file
	 * and playlist ID are added only when known.
	 */
	private void broadcastError(String filepath, String playlistID) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filepath != null)
			doneIntent.putExtra(EXTRA_FILENAME, filepath);
		if (playlistID != null)
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcaster.sendBroadcast(doneIntent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every branch of onHandleIntent may broadcast
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// A store that is still pending or running is marked CANCELLED unless a save is under way.
		if (status != PlaylistManagerStatus.SAVING && loadingTask != null
				&& (loadingTask.state == Playlist.PlaylistStore.StoreState.PENDING
				|| loadingTask.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
			loadingTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if (expandingTask != null && (expandingTask.loadMode == Playlist.PlaylistBuilder.BuilderLoadMode.PENDING
				|| expandingTask.loadMode == Playlist.PlaylistBuilder.BuilderLoadMode.RUNNING)) {
			expandingTask.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * IntentService needs a no-argument constructor; the name given is used for its worker thread.
	 */
	public Audio555625_PlaylistManager() {
		super(Audio555625_PlaylistManager.class.getSimpleName());
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistManagerStatus.LOADING);
			
			final String filepath = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			
			if (filepath == null || "".equals(filepath)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filepath, null);
				return;
			}
			
			Playlist newPlaylist = loadPlaylist(filepath, playlistMaxAge);
			
			// Checked before the null result, so a cancelled load reports CANCELLED_LOADING
			// through an error broadcast, not PLAYLIST_NOT_LOADED.
			if (cancelRequested || (loadingTask != null && loadingTask.isCancelled())
					|| (expandingTask != null && expandingTask.isCancelled())) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filepath, null);
				return;
			} else if (newPlaylist == null) {
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_STATUS, status.name());
				doneIntent.putExtra(EXTRA_FILENAME, filepath);
				broadcaster.sendBroadcast(doneIntent);
				return;
			}
			
			if (newPlaylist != null) {
				final Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers that call getCurrentPlaylist see the new
				// playlist.
				Audio555625_PlaylistManager.currentPlaylist = newPlaylist;
				doneIntent.putExtra(EXTRA_FILENAME, filepath);
				doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(doneIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistManagerStatus.EXPANDING);
			
			final Playlist oldPlaylist;
			if ((oldPlaylist = getCurrentPlaylist()) == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistID = oldPlaylist.id;
			
			// Missing extras default to 0, and getStringArray throws Resources.NotFoundException
			// for an ID that names no array, so all four IDs must be supplied.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filepath = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with no filename extra, "".equals(null) is false, so doSave follows the
			// flag alone and savePlaylist then ends as ERROR_SAVING for the null path.
			final boolean doSave = (!"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			final Resources res;
			Playlist newPlaylist = null;
			
			if (cancelRequested) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			else if (oldPlaylist != null && (res = getResources()) != null) {
				this.expandingTask = new Playlist.PlaylistBuilder(playlistID, oldPlaylist.name);
				if (this.expandingTask != null) {
					String[] files = res.getStringArray(filesResID);
					String[] titles = res.getStringArray(titlesResID);
					String[] descriptions = res.getStringArray(descriptionsResID);
					String[] trackTypes = res.getStringArray(trackTypesResID);
					
					this.expandingTask.title = oldPlaylist.title;
					this.expandingTask.description = oldPlaylist.description;
					this.expandingTask.subtitle = oldPlaylist.subtitle;
					this.expandingTask.artwork = oldPlaylist.artwork;
					newPlaylist = this.expandingTask.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// A cancel that arrived while tracks were added wins over a built playlist.
			if (this.expandingTask != null && this.expandingTask.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				
				// AudioService is passed the expanded playlist, as the load path passes the loaded one.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio555625_PlaylistManager.currentPlaylist = newPlaylist;
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(doneIntent);
				}
				
				// Saving runs after the expanded broadcast, moving status from EXPANDED to SAVING
				// and then SAVED or ERROR_SAVING.
				if (doSave) {
					this.savePlaylist(newPlaylist, filepath);
				}
			}
			else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			
			// A null current playlist ends as ERROR_SAVING inside savePlaylist.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loadingTask != null)
					loadingTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expandingTask != null)
					expandingTask.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
