/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds the
 * current playlist from string-array resources with a PlaylistBuilder and may then save it, and
 * SAVE writes the current playlist. The static currentPlaylist carries a loaded playlist forward
 * to later EXPAND or SAVE requests. setStatus writes each status to private shared preferences, so
 * other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * helpers.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio226281_PlaylistManager extends IntentService {
	// PROPERTIES
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful LOAD,
	 * a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	// CONSTRUCTORS
	public Audio226281_PlaylistManager() {
		super( "Audio226281_PlaylistManager" );
		
		// Set directly rather than through setStatus, so the stored status still shows the
		// previous run until the first request arrives.
		this.status = PlaylistStatus.UNKNOWN; 
	}

	// METHODS	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the status becomes FRESH; stale, missing, unreadable or
	 * cancelled files give null. Example: with maxAgeMillisecs 86400000 and a file modified two
	 * days ago, fileAge is 172800000, which exceeds the limit, so the status is STALE and null is
	 * returned. A maxAgeMillisecs of zero or less turns the age check off, and a negative age is
	 * treated as stale.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs ) {
		Playlist playList = null;
			
		this.store = new Playlist.PlaylistLoader();
		if( this.store == null ) return playList;	
		
		try {		
			long timeNow = System.currentTimeMillis();
			long fileAge;
			
			this.store.load( this, fileName );
			// A cancelled load sets no status here, so it stays LOADING until the caller reports
			// the cancellation.
			if( ! this.store.isCancelled() ) {
				fileAge = timeNow - this.store.lastModified;
				
				if( maxAgeMillisecs > 0 && ( fileAge < 0 || fileAge > maxAgeMillisecs ) ) {
					setStatus( PlaylistStatus.STALE );
				} else {
					playList = this.store.getPlaylist( this ); // even if this.cancelled == true
					setStatus( PlaylistStatus.FRESH );
				}
		    }
		} catch( FileNotFoundException ffe ) {
			// Set a status indicating the playlist wasn't found
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			// set status for an error reading the file
			setStatus( PlaylistStatus.ERROR_LOADING );	
		}

		return playList;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = ctx.getSharedPreferences( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager", Context.MODE_PRIVATE );
    	
    	if( settings != null && settings.contains( "STATUS" ) ) {
    		String statusName = settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
    		status = PlaylistStatus.valueOf( statusName );
    	}
    	    	
    	return status;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast, which has
	 * no FILENAME extra when the name is null.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if( playlist == null || fileName == null || "".equals( fileName ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );			
		// Replacing store lets a CANCEL reach the saver; onDestroy, however, skips it while the
		// status is SAVING.
		this.store = new Playlist.PlaylistLoader( playlist );
		if( this.store == null ) return;
		try {		
			this.store.save( this, fileName );
			setStatus( PlaylistStatus.SAVED );
			// Return a broadcast that the playlist is saved
			Intent broadcast = new Intent();
			broadcast.setAction( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName );		
			sendBroadcast( broadcast );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			// issue error status and a broadcast
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}
	
	/**
	 * The field is updated before the preferences, so broadcastError can still report the status
	 * when the preferences cannot be opened. commit writes synchronously, so a readStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		
    	SharedPreferences settings = getSharedPreferences( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager", MODE_PRIVATE );
    	if( settings == null ) return;

        SharedPreferences.Editor editor = settings.edit();
        if( editor == null ) return;
                
        editor.putString( "STATUS", status.name() );		
		editor.commit();
	}

	/**
	 * The STATUS extra is taken from the current field, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError( String fileName, String id ) {
		Intent broadcast = new Intent();
		
		broadcast.setAction( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name() );
		if( fileName != null ) {
			broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName );
		}
		if( id != null ) {
			broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", id );
		}
		
		sendBroadcast( broadcast );
	}
	
	static boolean isExpanding( ContextWrapper ctx ) {
		return readStatus( ctx ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper ctx ) {
		PlaylistStatus status = readStatus( ctx );
		// EXPANDING also counts as saving, because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if( this.status != PlaylistStatus.SAVING && this.store != null ) {
			this.store.cancel();
		}
		if( this.expander != null ) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
			
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent == null ) return;

		final String action = intent.getAction();
		// If we are loading a playlist (from scratch)...
		if( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.LOAD".equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			final String fn = intent.getStringExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME" );
			// When the extra is missing, the age limit defaults to 86400000 ms.
			final long maxAgeMillisecs = intent.getLongExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L ); // one day
			if( fn != null && ! "".equals( fn ) ) {
				// Load the playlist
				Playlist pl = loadPlaylist( fn, maxAgeMillisecs );
				// If we have been cancelled not bother continuing
				if( this.cancelled || ( this.store != null && this.store.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
					// Cancellation is checked before the result, so a playlist that was loaded
					// despite a cancel is discarded and never becomes current.
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fn, null );
				} else if( pl != null ) {
					// Return a broadcast that the playlist is loaded
					if( pl != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Only here does a LOAD replace the current playlist; the status stays
						// FRESH from loadPlaylist.
						currentPlaylist = pl; 
						broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fn );		
						sendBroadcast( broadcast );
					}
				} else {
					Intent broadcast = new Intent();
					// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or a status left by a cancelled load.
					broadcast.setAction( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name() );
					broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fn );
					sendBroadcast( broadcast );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fn, null );
			}
			
		// If we are expanding an existing playlist...
		} else if( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.EXPAND".equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );
			// With no current playlist, the request ends in ERROR_EXPANDING with neither a file
			// name nor an id.
			Playlist pl = currentPlaylist;
			String id = null;
			if( pl != null ) {
				id = pl.id;
				// A resource id of 0 makes getStringArray throw, and the expand then ends in
				// ERROR_EXPANDING.
				int fileResId = intent.getIntExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				final String fn = intent.getStringExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME" );
				// Only an empty name forces false; a null name still reads the extra, and
				// savePlaylist then rejects the name with ERROR_SAVING.
				final boolean shouldSave = ! "".equals( fn ) ? intent.getBooleanExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) : false;
				// Expand the loaded playlist
				Playlist xpl = null;
				// This flag is set only by a CANCEL handled earlier in this instance's
				// onStartCommand.
				if( this.cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, pl.id );
					return;
				} else if( pl != null ) {
					Resources res = getResources();
					if( res != null ) {
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it mid-build; the descriptive fields are copied from the current
						// playlist below.
						this.expander = new Playlist.PlaylistBuilder( pl.id, pl.title );
						if( this.expander != null ) {
							try {
								String[] files = res.getStringArray( fileResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] actualTrackTypes = res.getStringArray( trackTypesResId );
								this.expander.description = pl.description; 
								this.expander.url = pl.url;
								this.expander.author = pl.author;
								this.expander.imageUrl = pl.imageUrl; 
								xpl = this.expander.addTracks( files, titles, descriptions, actualTrackTypes ).build();
							} catch( Resources.NotFoundException e ) {
								// xpl stays null
							}
						}
					}
				}
				// If we have been cancelled not bother continuing
				if( this.expander != null && this.expander.isCancelled() ) {
					// A cancelled builder wins over any result it returned, and the error
					// broadcast carries the playlist id.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, id );
				} else if( xpl != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// Return a broadcast that the loaded playlist is expanded
					if( xpl != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Replacing the current playlist makes a later SAVE write the expanded
						// playlist.
						currentPlaylist = xpl; 
						broadcast.putExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", xpl.id );		
						sendBroadcast( broadcast );
					}
					// Should we save the playlist now?
					if( shouldSave ) {
						// The status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist( xpl, fn );	// broadcast PLAYLIST_SAVED
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, id );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
			
		// If we are saving an existing playlist...
		} else if( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.SAVE".equals( action ) ) {
			// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			final String fn = intent.getStringExtra( "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME" );
			savePlaylist( currentPlaylist, fn );	// broadcasts PLAYLIST_SAVED
			
		// If we are sent a cancel request
		} else if( "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.CANCEL".equals( action ) ) {
			// See onStartCommand() below
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL can act while the worker
	 * is busy with an earlier request. The intent is still passed to super and queued, and
	 * onHandleIntent then does nothing for it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Is the CANCEL action?
		if( intent != null && "com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			// The flag belongs to this instance and is never cleared, so later EXPAND requests in
			// the same instance end as CANCELLED_EXPANDING and LOAD requests as CANCELLED_LOADING.
			this.cancelled = true;
			if( this.store != null ) {
				this.store.cancel();
			}
			if( this.expander != null ) {
				this.expander.cancel();
			}
			// Asking the service to stop leads to onDestroy, which cancels the builder again and
			// cancels the loader unless the status is SAVING.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
