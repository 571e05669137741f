/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and rejects
 * one older than a maximum age, EXPAND builds a larger playlist from string-array resources on top
 * of the current one, and SAVE writes the current playlist to a file. Each outcome goes through
 * setStatus, which keeps the status in a volatile field and in shared preferences so other
 * components can query it through getStatus, and each outcome is reported with a local broadcast.
 * Within this class, the static current playlist is replaced only after a successful load or
 * expand. CANCEL is caught in onStartCommand on the main thread, ahead of the queue, and sets
 * flags that the worker checks after loading or expanding.
 */
package com.selratia.abdellah_mani3;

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

// IntentService that loads, expands and saves playlists in the background and broadcasts the results
public class Audio556425_PlaylistManager extends IntentService {
  
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread. It stays UNKNOWN until the first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds either the file reader from loadPlaylist or the writer from savePlaylist, whichever
	 * ran last. The main thread may mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;	
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL intent and never reset here. Every later LOAD or EXPAND handled by this
	 * service instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty.
   */
  private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
  
  public Audio556425_PlaylistManager() {
    super("Audio556425_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every result is sent through this manager, so broadcasts stay inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
  	// Don't cancel the loader while a playlist is being saved
  	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) == true) {
  		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
  	}
  	if (builder != null && (builder.isPending() || builder.isRunning()) == true) {
  		builder.cancel();
  	}
  	super.onDestroy();
  }
  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	  // at once instead of waiting behind a running load or expand. The intent is still queued
	  // afterwards, where onHandleIntent ignores it.
	  if (intent != null) {
	    final String action = intent.getAction();
	    if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.CANCEL".equals(action)) {
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    	}
	    	if (builder != null) {
	    		builder.cancel();
	    	}
	    	stopSelf();
	    }
	  }		
    return super.onStartCommand(intent, flags, startId);		
	}	
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.LOAD".equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
      	String fileName = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME");
      	// If the extra is missing, the maximum age defaults to one day. createLoadIntent passes 0
      	// instead, which accepts a playlist of any age.
      	long maxAge = intent.getLongExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      	if (fileName == null || "".equals(fileName)) {
      		setStatus(PlaylistStatus.ERROR_LOADING);
      		broadcastError(fileName, null);
      	} else {
      		Playlist newPlaylist = loadPlaylist(fileName, maxAge);
      		// Cancellation is detected three ways: the service flag, the loader's own state, or a
      		// builder left over from an earlier EXPAND that was cancelled. If no cancellation is
      		// found, a null playlist still goes to handlePlaylist, which reports why it failed.
      		if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()) == true) {
      			handlePlaylist(newPlaylist, fileName);
      		} else {
          	setStatus(PlaylistStatus.CANCELLED_LOADING); 
          	broadcastError(fileName, null);
      		}
      	}      		
      } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING); 
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
      	// The id is captured before building so that error broadcasts can name the base playlist.
      	String basePlaylistID = basePlaylist.id;
      	Playlist newPlaylist = null;
    		// These four ids name string arrays that are passed to addTracks in this order.
    		int filesResId = intent.getIntExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID", 0);
    		int titlesResId = intent.getIntExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsResId = intent.getIntExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypesResId = intent.getIntExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		String fileName = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME");
    		// An empty file name disables saving. A missing name still reads the flag, and
    		// savePlaylist then reports ERROR_SAVING.
    		boolean saveAfterExpanding = "".equals(fileName) ? false : 
    			intent.getBooleanExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    		// A cancel that arrives before building starts skips the resource reads entirely.
    		if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
        	broadcastError(null, basePlaylist.id);
        	return;
    		} else if (basePlaylist != null) {
    			Resources res = getResources();
    			if (res != null) {
    				builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
    				if (builder != null) {
    					String[] fileNames = res.getStringArray(filesResId);
    					String[] trackTitles = res.getStringArray(titlesResId);
    					String[] trackDescriptions = res.getStringArray(descriptionsResId);
    					String[] trackTypes = res.getStringArray(trackTypesResId);
    					newPlaylist = builder.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
    				}
    			}
    		}
    		// A cancel during build is detected only after build returns, and the result is
    		// discarded even if it is not null.
    		if (builder != null && builder.isCancelled()) {
	      	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
	      	broadcastError(null, basePlaylistID);
    		} else {
    			if (newPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService is given the expanded playlist, and this happens before the current
    				// playlist is replaced.
    				AudioService.onPlaylistExpanded(newPlaylist);
    				Intent expandedIntent = new Intent();
    				expandedIntent.setAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The playlist becomes current before the broadcast, so receivers calling
    				// getCurrentPlaylist see the expanded one.
    				setCurrentPlaylist(newPlaylist);
    				expandedIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
    				broadcastManager.sendBroadcast(expandedIntent);
    				// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING.
    				// After an expand-and-save, the status is no longer EXPANDED.
    				if (saveAfterExpanding) {
    					savePlaylist(newPlaylist, fileName);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING); 
    				broadcastError(null, basePlaylistID);    			
    			}
    		}
      } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.SAVE".equals(action)) {
      	setStatus(PlaylistStatus.SAVING); 
      	// Whatever playlist is current gets saved. A null playlist or a null or empty name ends in
      	// ERROR_SAVING.
      	Playlist playlist = getCurrentPlaylist();
      	String fileName = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME");
      	savePlaylist(playlist, fileName);
      } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.CANCEL".equals(action)) {
      	// Handled in onStartCommand
      }
    }
  }
  
  private void handlePlaylist(Playlist playlist, String fileName) {
  	// A null playlist means stale, not found or failed. The current status, set by loadPlaylist,
  	// tells receivers which of these happened.
  	if (playlist == null) {
      Intent intent = new Intent();
      intent.setAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
    } else {
      Intent intent = new Intent();
      intent.setAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The playlist is set as current before PLAYLIST_LOADED is sent, matching the order used
    	// for expansion.
    	setCurrentPlaylist(playlist);  
      intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
    
  private Playlist loadPlaylist(String fileName, long maxAge) {
  	Playlist loadedPlaylist = null;
  	loader = new Playlist.PlaylistFile();
  	if (loader != null) {
  		try {
  			// The time is taken before loading, so time spent reading the file is not counted in
  			// the age.
  			long now = System.currentTimeMillis();
  			loader.load(this, fileName);
  			// A cancelled load that has not failed leaves the status at LOADING. The caller then
  			// sees the loader as cancelled and sets CANCELLED_LOADING.
  			if (!loader.isCancelled() && !loader.hasFailed()) {
	  			// Example: with maxAge 86,400,000 and a timestamp two days old, age is
	  			// 172,800,000, which exceeds maxAge, so the status becomes STALE and null is
	  			// returned. A timestamp in the future gives a negative age and is also treated as
	  			// stale.
	  			long age = now - loader.timestamp;
	  			// A non-positive max age accepts a playlist of any age
	  			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    			setStatus(PlaylistStatus.STALE); 
	  			} else {
	  				loadedPlaylist = loader.getPlaylist(this);
	  				setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told about the playlist before handlePlaylist makes it
	    			// current.
	    			AudioService.onPlaylistLoaded(loadedPlaylist);
	  			}
  			} else if (loader.hasFailed()) {
  				setStatus(PlaylistStatus.ERROR_LOADING);
  			}
  		} catch (FileNotFoundException e) {
  			setStatus(PlaylistStatus.NOT_FOUND); 
  		} catch (IOException e) {
				e.printStackTrace();  			
  			setStatus(PlaylistStatus.ERROR_LOADING); 
  		}
  	}
  	return loadedPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
  	if (playlist == null || fileName == null || "".equals(fileName)) {
  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(fileName, null);
  		return;
    }
  	setStatus(PlaylistStatus.SAVING); 
  	// The writer replaces the loader reference, so a CANCEL arriving now targets the writer.
  	// onDestroy leaves the writer alone while the status is SAVING.
  	loader = new Playlist.PlaylistFile(playlist);  
  	if (loader == null) {
  		return;
  	}
  	try {
			loader.save(this, fileName);
  		setStatus(PlaylistStatus.SAVED); 
      Intent intent = new Intent();
      intent.setAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(fileName, null);
		}
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so getStatus called from another component sees the new value
    // once this returns. Blocking is acceptable because this runs on the worker thread.
    SharedPreferences prefs = getSharedPreferences("com.selratia.abdellah_mani3.Audio556425.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Reads the stored preference rather than the field, so it works while no service instance
   * exists. It returns the last recorded status even after the service has stopped.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
  	PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
  	SharedPreferences prefs = 
  		context.getSharedPreferences(
  			"com.selratia.abdellah_mani3.Audio556425.PlaylistManager", Context.MODE_PRIVATE);
  	if (prefs != null && prefs.contains("STATUS")){
  	  returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
  	}
  	return returnStatus;
  } 
  
  static boolean isExpanding(ContextWrapper context) {
  	return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
  	PlaylistStatus playlistStatus = getStatus(context);
  	return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
  	PlaylistStatus playlistStatus = getStatus(context);
  	return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }  
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.LOAD", null, context, Audio556425_PlaylistManager.class);
    intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    return intent;
  }  
	
  // Broadcasts the current status, with the file name and playlist id when known
  private void broadcastError(String fileName, String playlistID) {
    Intent intent = new Intent();
    intent.setAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at send time, so every caller sets the status before broadcasting.
    intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
    	intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistID != null) {
    	intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    broadcastManager.sendBroadcast(intent);
  } 	
  
  public static String getActionPrefix() {
  	// Actions and broadcast names share this prefix, while extra keys use a different prefix.
  	return "com.selratia.abdellah_mani3.Audio556425.PlaylistManager.";
  }
  
}
