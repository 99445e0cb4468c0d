package com.Veltafen.Ismail;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Veltafen.Ismail.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * <h3 class="description">Stores and manages cached files. The files are
 * only downloaded if {@link NetworkPolicy#isAvailable()} returns
 * <code>true</code>.</h3>
 * 
 * All commands are run via. the {@link Context#startService(Intent)} method,
 * using the action of the intent to select the command. Results are reported
 * as broadcasts.
 * 
 * @see Context#startService(Intent)
 * @see CacheStore
 * @see AudioCacheMap
 */
public class AudioCacheService
extends
Service
implements
CacheStore
{
	/**
	 * Loaded from storage or manually.
	 * 
	 */
	String loadedFileName = "";
	
	/**
	 * The current file that is being loaded.
	 * 
	 */
	private String loadingFileName;
	
	/**
	 * The name of a file that is to be loaded once the current save operation
	 * has finished.
	 * 
	 */
	String pendingLoadFileName = "";
	
	/**
	 * The store holding the cached items of this service.
	 * 
	 */
	CacheStore cacheStore = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	/**
	 * A receiver object to allow communication between this service and the
	 * cache saver.
	 * 
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * A receiver object to allow communication between this service and the
	 * cache loader.
	 * 
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * The state of the current operation related to the saver.
	 * 
	 */
	private boolean isSaving;
	
	/**
	 * A reference to the filename currently being saved.
	 * 
	 */
	private String savingFileName;
	
	/**
	 * The state of the current operation related to the loader.
	 * 
	 */
	private boolean isLoading;
	
	/**
	 * A receiver object to allow communication between this service and the
	 * file downloading service.
	 * 
	 * @see FileDownloader
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Listener set to receive information as to when any cache state is
	 * changed.
	 * 
	 */
	private Listener listener;
	
	/**
	 * Receives the results of the cache loader.
	 * 
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		/**
		 * Load result received.
		 * 
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Match the name of the file from the loaded,
				// as well as the pending name.
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Only the result for the file most recently passed to startLoad is accepted, so a
				// result from an earlier, superseded load is ignored.
				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					// The loaded map replaces the whole store, so any items and states held before
					// this load are discarded rather than merged.
					cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.example.player.extra.AUDIO_CACHE");
					// Clearing the pending name stops a later save completion from loading the
					// same file a second time.
					if (filename.equals(pendingLoadFileName))
					{
						pendingLoadFileName = "";
					}
					
					// The listener set in onCreate belongs to the previous store object, so it is
					// set again on the replacement; without it, state changes on loaded items
					// would not be broadcast or forwarded.
					cacheStore.setListener(new Listener()
					{

						@Override
						public void onStateChanged(String uri,
								CacheState state)
						{
							// The broadcast goes out first, and the registered listener is then
							// called with the same values.
							broadcastStatus(uri, state);
							if (listener != null)
							{
								listener.onStateChanged(uri, state);
							}
						}
					});
					
					final Intent loaded = new Intent();
					loaded.setAction("com.example.player.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.example.player.extra.FILENAME", filename);
					sendBroadcast(loaded);
					
					// Stop loader and reset name.
					isLoading = false;
					// Clearing the name lets a later request for the same file pass the duplicate
					// check in startLoad.
					loadingFileName = "";
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Cancellations for any file other than the one currently loading are ignored.
				if (filename != null && filename.equals(loadingFileName))
				{
					// Send cancellation broadcast.
					broadcastCancelled(filename);
					
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Errors for any file other than the one currently loading are ignored.
				if (filename != null && filename.equals(loadingFileName))
				{
					// Send error broadcast.
					broadcastError();
					
					isLoading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Receives the results of the cache saver.
	 * 
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		/**
		 * Save result received.
		 * 
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			// Handle broadcast message
			final String action = intent.getAction();
			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Match the name of the file from the saved,
				// as well as the pending name.
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Re-broadcast the completed save.
					final Intent saved = new Intent();
					saved.setAction("com.example.player.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.example.player.extra.FILENAME", filename);
					sendBroadcast(saved);
					
					isSaving = false;
					// Clearing the name first lets the same file be saved again, and this happens
					// before any queued load is started.
					savingFileName = "";
					
					// Save completed, so continue to load
					// if option queued.
					if (pendingLoadFileName != null
							&& pendingLoadFileName.length() > 0)
					{
						// Proceed to load.
						startLoad(pendingLoadFileName);
						// startLoad already clears a matching pending name, but it is cleared here
						// too in case startLoad refused the request, for example because that file
						// is already loading.
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Match the name of the file from the cancellation,
				// as well as the pending name.
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Only the save currently running can be cancelled; as after success, a queued
				// load then proceeds.
				if (filename != null && filename.equals(savingFileName))
				{
					// Send cancellation broadcast.
					broadcastCancelled(filename);
					
					// Finished cancelling, can start again.
					isSaving = false;
					savingFileName = "";
					
					// Save completed, so continue to load
					// if option queued.
					if (pendingLoadFileName != null
							&& pendingLoadFileName.length() > 0)
					{
						// Proceed to load.
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Match the name of the file from the error,
				// as well as the pending name.
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// An error also ends the save, and any queued load still proceeds.
				if (filename != null && filename.equals(savingFileName))
				{
					// Send error broadcast.
					broadcastError();
					
					// Can start again.
					isSaving = false;
					savingFileName = "";
					
					// Save completed, so continue to load
					// if option queued.
					if (pendingLoadFileName != null
							&& pendingLoadFileName.length() > 0)
					{
						// Proceed to load.
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives the status broadcasts of the file downloader.
	 * 
	 */
	public class FileDownloaderReceiver
	extends
	BroadcastReceiver
	{
		/**
		 * Status broadcast received.
		 * 
		 * @see BroadcastReceiver#onReceive(Context, Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Get URI of the downloaded file.
				final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// Download events for URIs not already in the store are ignored, so an item must
				// be added before its download reports progress.
				if (fromUri != null && fromUri.length() > 0
						&& cacheStore.contains(fromUri))
				{
					// Change state of cache object.
					final String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					cacheStore.setState(fromUri, CacheState.DOWNLOADING);
					
					// Broadcast the URI of the downloading file.
					final Intent downloading = new Intent();
					downloading.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.example.player.extra.FROM_URI", fromUri);
					downloading.putExtra("com.example.player.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
				}
			}
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Get URI of the downloaded file.
				final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cacheStore.contains(fromUri))
				{
					// Change state of cache object.
					final String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// Cached is set before the state changes, so whoever reacts to DOWNLOADED
					// already sees the item as cached.
					cacheStore.setCached(fromUri, true);
					cacheStore.setState(fromUri, CacheState.DOWNLOADED);
					
					// Get last known status controlling autoplay setting.
					final boolean autoplay = intent.getBooleanExtra(
							"com.example.player.extra.AUTOPLAY", false);
					
					// Broadcast the URI of the downloaded file.
					final Intent downloaded = new Intent();
					downloaded.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.example.player.extra.FROM_URI", fromUri);
					downloaded.putExtra("com.example.player.extra.TO_PATH", toPath);
					downloaded.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloaded);
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Get URI of the downloaded file.
				final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cacheStore.contains(fromUri))
				{
					// Reset cache object state from the cancelled
					// operation.
					cacheStore.setState(fromUri, CacheState.CANCELLED);
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Get URI of the downloaded file.
				final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& cacheStore.contains(fromUri))
				{
					// Change state of cache object.
					cacheStore.setState(fromUri, CacheState.ERROR);
					
					// Get error message if it has been set.
					final String errorMessage = intent
							.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
					// A null or empty message falls back to the generic error, whose FILE extra is
					// empty.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Send error message.
						final Intent error = new Intent();
						error.setAction("com.example.player.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the message is sent under the FILE extra; the delete failure path
						// sends its message under ERROR_MESSAGE instead.
						error.putExtra("com.example.player.extra.FILE", errorMessage);
						sendBroadcast(error);
					}
					else
					{
						// Broadcast normal error.
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Return access to this class.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate()
	{
		// Replace a missing or shared empty store with a new instance.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY)
		{
			cacheStore = new AudioCacheMap();
		}
		
		cacheStore.setListener(new Listener()
		{
			
			@Override
			public void onStateChanged(String uri, CacheState state)
			{
				// Broadcast first, then forward to the listener if one is registered; the listener
				// may be null.
				broadcastStatus(uri, state);
				if (listener != null)
				{
					listener.onStateChanged(uri, state);
				}
			}
		});
		
		// Create in-service handler for receiving download status information.
		if (downloaderReceiver == null)
		{
			// Creates a filter to track the status of downloads.
			final IntentFilter intentFilter =
					new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create receiver.
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			// Creates a filter to track the status of saves.
			final IntentFilter intentFilter =
					new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create receiver.
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				// The saving state starts cleared whenever the receiver is first created.
				isSaving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			// Creates a filter to track the status of loads.
			final IntentFilter intentFilter =
					new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create receiver.
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				// The loading state starts cleared whenever the receiver is first created.
				isLoading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this application.
	 * 
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The RECEIVER_NOT_EXPORTED constant exists only from API 33. With it, apps other than
		// this one cannot deliver broadcasts to these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{
		// Destroy broadcast receivers.
		if (downloaderReceiver != null)
		{
			// Receivers are unregistered before the final save starts, so this instance never sees
			// that save's result broadcast.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			// Because the name is cleared here, the final save below goes ahead even if the same
			// file was still being saved.
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		
		// Save the current cache contents.
		startSave(loadedFileName);
		
		if (cacheStore != null)
		{
			cacheStore.setListener(null);
		}
		// From here on, every getter returns its default value, every setter does nothing, and
		// startLoad, startSave, download and deleteCached all refuse to run.
		cacheStore = null;
	}
	
	/**
	 * Broadcasts the new state of a cached item.
	 * 
	 */
	final void broadcastStatus(String uri, CacheState state)
	{
		final Intent broadcast =
				new Intent();
		broadcast.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name, so receivers must turn it back with
		// CacheState.valueOf and keep the names in step.
		broadcast.putExtra("com.example.player.extra.STATUS", state.name());
		broadcast.putExtra("com.example.player.extra.FILE", uri);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts that the operation on the given file was cancelled.
	 * 
	 */
	final void broadcastCancelled(String filename)
	{
		final Intent broadcast =
				new Intent();
		broadcast.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.player.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts an error without further details.
	 * 
	 */
	final void broadcastError()
	{
		final Intent broadcast =
				new Intent();
		broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.player.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.START"))
		{
			// No action required.
			
		}
		else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
		{
			// Saves the current internal cache to disk.
			
			// Get filename.
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// The same default name is used for loading, so a save and a load without a name
				// refer to the same file.
				filename = "com.example.player_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
		{
			// Loads the internal cache from disk.
			
			// Get filename.
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.example.player_cache.dat";
			}
			// A load asked for while a save runs waits until the save has finished.
			if (isSaving)
			{
				pendingLoadFileName = filename;
			}
			else
			{
				startLoad(filename);
			}
		}
		else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
		{
			// No action required.
			
		}
		else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
		{
			// Start downloading the requested file.
			final String downloadUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.example.player.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"com.example.player.extra.AUTOPLAY", false);
			download(downloadUri, overwrite, autoplay);
		}
		else if (action.equals("com.example.player.AudioCache.action.DELETE"))
		{
			// Deletes cached files, where possible, along with an item's
			// references to the cached files.
			final String downloadUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			deleteCached(downloadUri);
		}
		// If the process is killed, the service is not recreated until the next startService call,
		// so unsaved cache state is lost.
		return START_NOT_STICKY;
	}
	
	/**
	 * <p>Loads the audio cache map in the background, unless the same file is
	 * already being loaded.</p>
	 * 
	 */
	final void startLoad(String filename)
	{
		// Requests with a null or empty name are ignored, as are all requests after onDestroy has
		// cleared the store.
		if (filename != null && filename.length() > 0 && cacheStore != null)
		{
			// Prevent active attempts to load the same file.
			if (!filename.equals(loadingFileName))
			{
				// Start the loading process.
				final Intent load = new Intent(this, AudioCacheLoader.class);
				load.putExtra("com.example.player.extra.FILENAME", filename);
				
				// Set currently loading status.
				isLoading = true;
				// The name is recorded before the loader starts, because the loader receiver only
				// accepts results whose name matches it. Starting a different file makes the
				// results of the earlier one be ignored.
				loadingFileName = filename;
				
				// Run the service.
				startService(load);
				
				// A pending request for this same file is already satisfied by this load.
				if (filename.equals(pendingLoadFileName))
				{
					pendingLoadFileName = "";
				}
			}
		}
	}
	
	/**
	 * <p>Initialises saving of data, unless the same file is already being
	 * saved.</p>
	 * 
	 */
	final void startSave(String filename)
	{
		if (filename != null && filename.length() > 0
				&& cacheStore != null)
		{
			// Allow only one save per filename.
			if (!filename.equals(savingFileName))
			{
				// Start service.
				final Intent save = new Intent(this, AudioCacheSaver.class);
				// The cast means cacheStore must be an AudioCacheMap whenever a save starts; any
				// other CacheStore implementation would throw ClassCastException here.
				save.putExtra("com.example.player.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
				save.putExtra("com.example.player.extra.FILENAME", filename);
				
				// Set currently saving status.
				isSaving = true;
				// The save receiver accepts only results whose name matches this one. Starting a
				// save of another file makes results of the earlier save be ignored.
				savingFileName = filename;
				
				// Run the service.
				startService(save);
			}
		}
	}
	
	
	/**
	 * <p>Registers a listener with the service instance, so that downloading
	 * and caching of files can be monitored.</p>
	 * 
	 */	
	@Override public final void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * <p>Sets the priority associated with the item.</p>
	 * 
	 */
	@Override public final void setPriority(String uri, int priority)
	{
		if (cacheStore != null)
		{
			cacheStore.setPriority(uri, priority);
		}
	}
	
	/**
	 * <p>Sets the priority and state associated with the item.</p>
	 * 
	 */
	@Override public final void setState(String uri, int priority, CacheState state)
	{
		if (cacheStore != null)
		{
			cacheStore.setState(uri, priority, state);
		}
	}
	
	/**
	 * <p>Sets the state of the cache operation.</p>
	 * 
	 */
	@Override public final void setState(String uri, CacheState state)
	{
		if (cacheStore != null)
		{
			cacheStore.setState(uri, state);
		}
	}
	
	/**
	 * Sets the path of the downloaded file.
	 * 
	 */
	@Override public final void setPath(String uri, String path)
	{
		if (cacheStore != null)
		{
			cacheStore.setPath(uri, path);
		}
	}
	
	/**
	 * <p>Sets whether the cached file is available to load locally.</p>
	 * 
	 */
	@Override public final void setCached(String uri, boolean cached)
	{
		if (cacheStore != null)
		{
			cacheStore.setCached(uri, cached);
		}
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override public final CacheItem getItem(String uri)
	{
		// With no store, an empty item is returned instead of null.
		return cacheStore != null
				? cacheStore.getItem(uri)
						: CacheItem.empty();
	}
	
	/**
	 * <p>Returns the state of the cache operation.</p>
	 * 
	 */
	@Override public final CacheState getState(String uri)
	{
		return cacheStore != null
				? cacheStore.getState(uri)
						: CacheState.NONE;
	}
	
	/**
	 * <p>Gets the path of the downloaded file.</p>
	 * 
	 */
	@Override public final String getPath(String uri)
	{
		return cacheStore != null
				? cacheStore.getPath(uri)
						: "";
	}
	
	/**
	 * <p>Gets the local filepath of the cached file for the specified
	 * URI.</p>
	 * 
	 */
	@Override public final String getFilePath(String uri)
	{
		return cacheStore != null
				? cacheStore.getFilePath(uri)
						: "";
	}
	
	/**
	 * <p>Gets a local temporary filepath for the downloaded file of the
	 * specified URI.</p>
	 * 
	 */
	@Override public final String createTempPath(String uri)
	{
		return cacheStore != null
				? cacheStore.createTempPath(uri)
						: "";
	}
	
	/**
	 * <p>Indicates whether the store holds an item for the specified URI.</p>
	 * 
	 */
	@Override public final boolean contains(String uri)
	{
		return cacheStore != null
				? cacheStore.contains(uri)
						: false;
	}
	
	/**
	 * <p>Indicates whether the specified cache filepath has been set to
	 * downloaded, successfully.</p>
	 * 
	 */
	@Override public final boolean isCached(String uri)
	{
		return cacheStore != null
				? cacheStore.isCached(uri)
						: false;
	}
	
	/**
	 * <p>Gets the file path used to store the cache.</p>
	 * 
	 */
	@Override
	public final String getCacheDirectory()
	{
		return cacheStore != null
				? cacheStore.getCacheDirectory()
						: "";
	}
	
	/**
	 * <p>Downloads the file into the cache.</p>
	 * 
	 * @param uri The URI of the file to download into the local cache.
	 * @param overwrite Indicates whether an existing cached file should be
	 * downloaded again. False indicates that it is assumed the cached file and
	 * remote URI are identical.
	 * @param autoplay Passed on with the download and the resulting
	 * broadcasts.
	 * 
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if (cacheStore != null)
		{
			// If the URI is null or not set, return.
			if (uri != null && uri.length() > 0)
			{
				// Unless overwriting, an existing cached file is reported
				// as ready instead of being downloaded.
				if (overwrite || !cacheStore.isCached(uri)
						|| !(new File(cacheStore.getPath(uri))).exists())
				{
					// Check if the app can download.
					if (NetworkPolicy.isAvailable())
					{
						// Mark the item as queued.
						cacheStore.setState(uri, CacheState.QUEUED);
						
						// Creates local cache store folder.
						(new File(cacheStore.getCacheDirectory())).mkdirs();
						
						// Get a temporary filepath where the download will
						// be stored.
						final String path =
								cacheStore.createTempPath(uri);
						
						// Record updated state.
						cacheStore.setPath(uri, path);
						
						// Start downloading the file, accepting audio
						// replies only.
						final Intent download = new Intent(this, FileDownloader.class);
						download.putExtra("com.example.player.extra.FROM_URI", uri);
						// This reads back the temporary path recorded just above, so TO_PATH
						// equals the value returned by createTempPath.
						download.putExtra("com.example.player.extra.TO_PATH", cacheStore.getPath(uri));
						download.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
						download.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
						download.putExtra("com.example.player.extra.OVERWRITE", false);
						
						// Also indicate a list of reply Content-Types that do not
						// want to be received
						final ArrayList<String> values = new ArrayList<String>();
						// Replies of this type are refused, so that an HTML page is not stored as
						// audio.
						values.add("text/html");
						download.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", values);
						
						// Run downloading as background service.
						startService(download);
						
						// And return indication that the file is being downloaded.
						return true;
					}
				}
				else
				{
					// A cached item whose file still exists is marked READY and announced without
					// any network access.
					cacheStore.setState(uri, CacheState.READY);
					// Post intent to broadcast that the file is now ready to play.
					final Intent ready = new Intent();
					ready.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
					ready.addCategory(Intent.CATEGORY_DEFAULT);
					ready.putExtra("com.example.player.extra.FROM_URI", uri);
					ready.putExtra("com.example.player.extra.TO_PATH",
							cacheStore.getPath(uri));
					ready.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
					sendBroadcast(ready);
					return true;
				}
			}
		}
		// False covers a destroyed service, a null or empty URI, and an unavailable network; in
		// each of these cases the item's state is left unchanged.
		return false;
	}
	
	/**
	 * Deletes the downloaded or cached file, removing the file from internal
	 * storage. This method does not block, or wait for the completion of this
	 * operation.
	 * 
	 * @param uri The URI of the cached file to delete.
	 * @return True: The deletion executed, false: preliminaries do not allow
	 * deletion.
	 */
	public boolean deleteCached(final String uri)
	{
		// If active and files exist...
		if (cacheStore != null)
		{
			// Deletion is refused when NetworkPolicy.isAvailable() returns false, and also for
			// items not marked cached.
			if (uri != null && uri.length() > 0
					&& NetworkPolicy.isAvailable()
					&& cacheStore.isCached(uri))
			{
				// Get path of the file.
				final String path = cacheStore.getPath(uri);
				
				// If this value is set and a file exists at this location...
				if (path != null && path.length() > 0)
				{
					final File file = new File(path);
					if (file.exists())
					{
						// Attempts to delete the file, then rebroadcast on
						// deletion.
						new DeleteFileTask(new DeleteFileTask.DeleteCallback()
						{
	
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onComplete(boolean result)
							{
								// The result arrives later from the background task, not during
								// this method call.
								if (result)
								{
									// The store is gone if the service was destroyed meanwhile.
									if (cacheStore != null)
									{
										cacheStore.setCached(uri, false);
										// After deletion the item counts as not cached, so the next
										// download fetches it again.
										cacheStore.setState(uri, CacheState.READY);
									}
									
									// Notify receivers that the file was deleted.
									final Intent deleted = new Intent();
									deleted.setAction("com.example.player.AudioCache.broadcast.DELETED");
									deleted.addCategory(Intent.CATEGORY_DEFAULT);
									deleted.putExtra("com.example.player.extra.FROM_URI", uri);
									deleted.putExtra("com.example.player.extra.TO_PATH", path);
									sendBroadcast(deleted);
								}
								else
								{
									// The failing path is inserted into the message format string.
									final String message = getString(R.string.unable_to_delete_file, path);
									final Intent error = new Intent();
									error.setAction("com.example.player.AudioCache.broadcast.ERROR");
									error.addCategory(Intent.CATEGORY_DEFAULT);
									error.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
									error.putExtra("com.example.player.extra.FILE", uri);
									sendBroadcast(error);
								}
							}
						}).execute(path);
					}
					else
					{
						// The file is already gone, so the item is reset directly, without a
						// DELETED broadcast.
						cacheStore.setCached(uri, false);
						cacheStore.setState(uri, CacheState.READY);
					}
				}
				// True means the preliminary checks passed. With an empty path nothing is deleted,
				// yet true is still returned.
				return true;
			}
		}
		return false;
	}
}
