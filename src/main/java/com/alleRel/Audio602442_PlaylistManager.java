/*
 * Runs playlist jobs on the service's worker thread and reports each outcome as a local broadcast.
 * It can load a playlist from a named file, expand the current playlist with tracks from
 * string-array resources, or save the current playlist to a file. Requests are handled one at a
 * time in onHandleIntent. A cancel request is caught in onStartCommand on the main thread, where
 * it flags the loader or expander that is running. The static currentPlaylist is shared state:
 * load and expand replace it, and expand and save read it. Each status change goes into the
 * volatile field and is also written to shared preferences, so other components can query progress
 * through readStatus and the is* helpers.
 */
package com.alleRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio602442_PlaylistManager extends IntentService
{
	protected static final String PREF_FILE_NAME = "com.alleRel.Audio602442.PlaylistManager";
	protected static final String EXTRA_PREFIX = "com.alleRel.PlaylistManager.extra.";
	/**
	 * Actions and broadcasts use the prefix from getActionPrefix, which differs from EXTRA_PREFIX;
	 * ACTION_LOAD, for example, is that prefix followed by "action.LOAD".
	 */
	protected static final String ACTION_PREFIX = Audio602442_PlaylistManager.getActionPrefix() + "action.";
	protected static final String BROADCAST_PREFIX = Audio602442_PlaylistManager.getActionPrefix() + "broadcast.";
	protected static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	protected static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String FIELD_STATUS = "STATUS";
	/**
	 * Shared across service instances and callers: it holds the result of the last successful load
	 * or expand, and it is the input to expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it, so later load or expand requests handled by the same instance take their
	 * cancelled paths.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status set through setStatus; error and not-loaded broadcasts carry its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// these are each instantiated as the result of a call to onHandleIntent()
	private volatile Playlist.Loader loader;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the job the worker thread is running.
	 */
	private volatile Playlist.Expander expander;

	public Audio602442_PlaylistManager()
	{
		super("Audio602442_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist ppl)
	{
		currentPlaylist = ppl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled; every result goes out through it, so only
		// receivers registered with LocalBroadcastManager in this process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is not cancelled
		if (this.status != PlaylistStatus.SAVING)
		{
			// savePlaylist also stores its writer in this.loader, so the SAVING check above is
			// what keeps a write in progress from being flagged cancelled.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.Loader.LoaderStatus.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would only see the cancel after the current job finished.
			if (Audio602442_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				// you can cause loading to be interrupted by changing status to cancelled
				if (this.loader != null)
					this.loader.state = Playlist.Loader.LoaderStatus.CANCELLED;
				// expanding, though, must be cancelled through the expander itself
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is also queued for onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 *            a request to perform some task
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio602442_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(Audio602442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null filename produces an error broadcast without EXTRA_FILE_NAME; an empty
				// one includes it as "".
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylistFile sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
				// returns null unless the playlist is fresh.
				Playlist ppl = loadPlaylistFile(filename, maxAgeMillisecs);

				// don't broadcast the result of a cancelled task
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
				{
					// Cancellation is checked before the result, so even a playlist that loaded is
					// dropped and not made current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (ppl != null)
				{
					if (ppl != null)
					{
						Intent i = new Intent();
						i.setAction(Audio602442_PlaylistManager.PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries only the filename and id; receivers get the
						// playlist itself through getCurrentPlaylist.
						currentPlaylist = ppl;
						i.putExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME, filename);
						i.putExtra(Audio602442_PlaylistManager.EXTRA_PLAYLIST_ID, ppl.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(Audio602442_PlaylistManager.PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name set by loadPlaylistFile, such as STALE or NOT_FOUND, tells
					// receivers why nothing was loaded.
					i.putExtra(Audio602442_PlaylistManager.EXTRA_STATUS, this.status.name());
					i.putExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			// Expand the given kind of playlist, based on the items in the data array
			else if (Audio602442_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on currentPlaylist, so a load or an earlier expand must come
				// first.
				Playlist pl = Audio602442_PlaylistManager.currentPlaylist;
				if (pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String srcId = pl.id;
				// A missing extra gives 0, which getStringArray cannot resolve, so callers must
				// supply all four resource ids.
				int filesResId = intent.getIntExtra(Audio602442_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio602442_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descripResId = intent.getIntExtra(Audio602442_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio602442_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME);
				boolean saveAfter = false;
				// A null filename passes this test, so saveAfter can be true and savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfter = intent.getBooleanExtra(Audio602442_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if (pl != null)
				{
					Resources res = this.getResources();
					if (res != null)
					{
						// Built from the source playlist's id and tokens, then given its title,
						// ads info, description and timestamp, so the expanded playlist keeps
						// them.
						this.expander = new Playlist.Expander(pl.id, pl.tokens);
						if (this.expander != null)
						{
							String[] expandedFiles = null;
							String[] expandedTitles = null;
							String[] expandedDescriptions = null;
							String[] expandedTrackTypes = null;
							expandedFiles = res.getStringArray(filesResId);
							expandedTitles = res.getStringArray(titlesResId);
							expandedDescriptions = res.getStringArray(descripResId);
							expandedTrackTypes = res.getStringArray(trackTypesResId);
							this.expander.title = pl.title;
							this.expander.adsInfo = pl.adsInfo;
							this.expander.description = pl.description;
							this.expander.timestamp = pl.timestamp;
							// The four arrays are passed in the order files, titles, descriptions,
							// track types.
							expanded = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
									.toPlaylist();
						}
					}
				}

				// don't broadcast the result of a cancelled task
				if (this.expander != null && this.expander.isCancelled())
				{
					// A cancel that arrives during addTracks wins over a result that toPlaylist
					// has already returned.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before currentPlaylist is replaced and before the
					// broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null)
					{
						Intent i = new Intent();
						i.setAction(Audio602442_PlaylistManager.PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// A following ACTION_SAVE therefore saves the expanded playlist, not the
						// source.
						currentPlaylist = expanded;
						i.putExtra(Audio602442_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(i);
					}
					if (saveAfter)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcId);
				}
			}
			else if (Audio602442_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = Audio602442_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				this.savePlaylist(pl, filename);
			}
			else if (Audio602442_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylistFile(String fileName, long maxAge)
	{
		Playlist pl = null;
		this.loader = new Playlist.Loader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not add to the playlist's age.
				long timeNow = System.currentTimeMillis();
				this.loader.read(this, fileName);
				// A loader that was cancelled without failing leaves the status at LOADING and
				// returns null; onHandleIntent then reports it as cancelled.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With maxAge one day (86,400,000 ms) and a file saved 25 hours ago, pplAge is
					// 90,000,000, so the playlist is STALE and null is returned; a negative age,
					// from a save time in the future, is also stale.
					long pplAge = timeNow - loader.savedTimeMillis;
					// a maxAge of 0 or less disables the age check
					if (maxAge > 0 && (pplAge < 0 || pplAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						pl = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// not critical
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Sends PLAYLIST_SAVED and returns early only on success; every other path, including a null
	 * playlist or filename, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before this.loader is replaced, so onDestroy never sees the writer
			// under a status that would let it cancel the write.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.Loader(pl);
			if (this.loader == null)
				return;
			try
			{
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s)
	{
		this.status = s;
		// commit writes synchronously, so once this returns readStatus in another component sees
		// the new value.
		this.persistStatus(FIELD_STATUS, s);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(Audio602442_PlaylistManager.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sprEd = sharedPref.edit();
			if (sprEd != null)
			{
				sprEd.putString(key, status.name());
				sprEd.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cx)
	{
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = cx.getSharedPreferences(Audio602442_PlaylistManager.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			if (sharedPref.contains(FIELD_STATUS))
			{
				String statusName = sharedPref.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;

	}

	static boolean isExpanding(ContextWrapper cw)
	{
		// This reads the persisted value, so it reports the last status any instance wrote, not
		// whether a service is running now.
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static Intent createLoadIntent(Context cx, String filename)
	{
		// Explicit intent aimed at this service, so it reaches onHandleIntent as ACTION_LOAD.
		Intent result = new Intent(Audio602442_PlaylistManager.ACTION_LOAD, null, cx, Audio602442_PlaylistManager.class);
		result.putExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME, filename);
		result.putExtra(Audio602442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return result;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(Audio602442_PlaylistManager.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String pplId)
	{
		Intent i = new Intent();
		i.setAction(Audio602442_PlaylistManager.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when
		// non-null.
		i.putExtra(Audio602442_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			i.putExtra(Audio602442_PlaylistManager.EXTRA_FILE_NAME, filename);
		if (pplId != null)
			i.putExtra(Audio602442_PlaylistManager.EXTRA_PLAYLIST_ID, pplId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The static initializers of ACTION_PREFIX and BROADCAST_PREFIX call this method.
	 */
	static public String getActionPrefix()
	{
		// prefix of this service's actions and broadcasts
		return "com.alleRel.Audio602442.PlaylistManager.";
	}

}
