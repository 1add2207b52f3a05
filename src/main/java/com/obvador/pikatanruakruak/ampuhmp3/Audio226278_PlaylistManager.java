/*
 * Runs playlist work in the background for LOAD, EXPAND and SAVE requests, one at a time on the
 * IntentService worker thread, and shares one static playlist across the process. LOAD reads a
 * file through a Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * EXPAND rebuilds the current playlist with track arrays taken from resource IDs through a
 * Playlist.PlaylistBuilder and can then save it. SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a field and in private shared preferences, and reports its
 * outcome by broadcast. A CANCEL request is caught on the main thread in onStartCommand, which
 * cancels the live loader and builder while the worker is still busy.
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

public class Audio226278_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives any one service instance. LOAD and EXPAND set it on success, EXPAND
    * and SAVE read it, and other code reaches it through getPlaylist and setPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * The worker thread writes this and onDestroy reads it on the main thread; volatile makes the
    * latest write visible there.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load or save and cancelled from the main thread by onStartCommand or
    * onDestroy.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;
   /**
    * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;

   public Audio226278_PlaylistManager()
   {
      super("Audio226278_PlaylistManager");
   }

   // Loads the playlist file; returns null when it is missing, stale, cancelled or unreadable
   private Playlist loadPlaylist(String fileName, long maxAgeMillis)
   {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
         try
         {
            // Taken before the read, so time spent loading does not add to the measured age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled or empty load returns null and leaves whatever status the caller set,
            // which for LOAD is LOADING.
            if (!this.loader.isCancelled() && !this.loader.isEmpty())
            {
               long age = now - this.loader.lastModified;
               // A zero or negative maximum turns the age check off. With the default of one day
               // (86400000 ms), a file changed 25 hours ago has an age of 90000000 ms and is
               // STALE. A modification time in the future gives a negative age and is also STALE.
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
               {
                  this.setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException notFound)
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioException)
         {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR broadcast. A
    * null playlist or a null or empty file name fails without touching any file.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         this.setStatus(PlaylistStatus.SAVING);
         // Overwrites the loader field, so a CANCEL that arrives during the write targets this
         // save loader.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null)
         {
            return;
         }

         try
         {
            this.loader.save(this, fileName);
         }
         catch (IOException ioException)
         {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
         }

         this.setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
         this.sendBroadcast(intent);
      }
      else
      {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
   }

   // Keeps the status in memory and persists it in the shared preferences
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously on the worker thread, so the stored status is in place
            // before any broadcast that follows.
            editor.commit();
         }
      }
   }

   /**
    * The ERROR broadcast carries the current status name, so receivers can tell which step failed.
    * The file name and playlist ID are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null)
      {
         intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null)
      {
         intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   /**
    * Reads the persisted status rather than the field, so it works from any context even when no
    * service instance is running.
    */
   static boolean isExpanding(ContextWrapper wrapper)
   {
      boolean result;
      if (getStatus(wrapper) == PlaylistStatus.EXPANDING)
      {
         result = true;
      }
      else
      {
         result = false;
      }

      return result;
   }

   static boolean isLoading(ContextWrapper wrapper)
   {
      boolean result = true;
      PlaylistStatus current = getStatus(wrapper);
      // EXPANDING counts as loading. When the status is EXPANDING, all three of isExpanding,
      // isLoading and isSaving return true.
      if (current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING)
      {
         result = false;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper)
   {
      boolean result = true;
      PlaylistStatus current = getStatus(wrapper);
      if (current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING)
      {
         result = false;
      }

      return result;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A loader is left running while the status is SAVING, so a write in progress is not
      // interrupted. A pending or running builder is always cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      {
         this.loader.cancel();
      }

      if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
      {
         this.builder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.LOAD".equals(action))
         {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
            // The default maximum age is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName))
            {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation can come from the flag, from the loader or from a builder left over
               // from an earlier EXPAND. It is checked after the load returns, so it overrides
               // even a successful read.
               if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.builder != null && this.builder.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
               else if (playlist != null)
               {
                  intent = new Intent();
                  intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast, which carries only the file name, so receivers fetch
                  // the playlist through getPlaylist.
                  currentPlaylist = playlist;
                  intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(intent);
               }
               else
               {
                  intent = new Intent();
                  intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The STATUS extra tells STALE, NOT_FOUND or ERROR_LOADING apart, or reads
                  // LOADING when the loader was cancelled or empty.
                  intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name());
                  intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(intent);
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         }
         else
         {
            String playlistId;
            boolean saveAfterExpanding;
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.EXPAND".equals(action))
            {
               this.setStatus(PlaylistStatus.EXPANDING);
               // A local snapshot, so a setPlaylist call during the expand does not change the
               // source halfway through.
               Playlist sourcePlaylist = currentPlaylist;
               if (sourcePlaylist != null)
               {
                  // Kept apart from the source so the error broadcasts below can still name the
                  // playlist.
                  playlistId = sourcePlaylist.id;
                  // A resource ID of 0 is not a valid resource, so getStringArray throws if the
                  // sender leaves an extra out, and the expand ends in ERROR_EXPANDING.
                  int filesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String saveFileName = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                  // A missing file name is null, and "".equals(null) is false, so
                  // SAVE_AFTER_EXPANDING can still enable a save. savePlaylist then receives null
                  // and reports ERROR_SAVING.
                  if (!"".equals(saveFileName) && intent.getBooleanExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                  {
                     saveAfterExpanding = true;
                  }
                  else
                  {
                     saveAfterExpanding = false;
                  }

                  Playlist expanded;
                  // A CANCEL already received stops the expand before any resources are read.
                  if (this.cancelled)
                  {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, sourcePlaylist.id);
                     return;
                  }
                  else if (sourcePlaylist != null)
                  {
                     Resources resources = this.getResources();
                     if (resources != null)
                     {
                        // Seeded with the source ID and title. The remaining metadata is copied in
                        // below, so the expanded playlist keeps it.
                        this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.builder != null)
                        {
                           try
                           {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              Playlist.PlaylistBuilder playlistBuilder = this.builder;
                              playlistBuilder.description = sourcePlaylist.description;
                              playlistBuilder.copyright = sourcePlaylist.copyright;
                              playlistBuilder.author = sourcePlaylist.author;
                              playlistBuilder.version = sourcePlaylist.version;
                              // The four arrays are passed in the order files, titles,
                              // descriptions, track types. A missing array raises
                              // NotFoundException, which leaves the result null and leads to
                              // ERROR_EXPANDING.
                              expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                           }
                           catch (Resources.NotFoundException notFound)
                           {
                              expanded = null;
                           }
                        }
                        else
                        {
                           expanded = null;
                        }
                     }
                     else
                     {
                        expanded = null;
                     }
                  }
                  else
                  {
                     expanded = null;
                  }

                  // The builder's cancel state is checked first, so a cancelled build reports
                  // CANCELLED_EXPANDING even if it produced a playlist.
                  if (this.builder != null && this.builder.isCancelled())
                  {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
                  else if (expanded == null)
                  {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
                  else
                  {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     if (expanded != null)
                     {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getPlaylist see
                        // the expanded playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(expandedIntent);
                     }

                     if (saveAfterExpanding)
                     {
                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, saveFileName);
                     }
                  }
               }
               else
               {
                  // No current playlist exists to expand, so the error broadcast carries neither a
                  // file name nor an ID.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.SAVE".equals(action))
            {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME"));
            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so cancellation reaches an operation
      // the worker is already running instead of waiting behind it. The queued CANCEL intent
      // matches no branch in onHandleIntent.
      if (intent != null && "com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         this.cancelled = true;
         if (this.loader != null)
         {
            this.loader.cancel();
         }

         if (this.builder != null)
         {
            this.builder.cancel();
         }

         // Asks the system to stop the service, which leads to onDestroy and its cancellation of
         // any remaining loader or builder work.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   static Playlist getPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
    */
   static void setPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper)
   {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      // The same preferences file and key that setStatus writes.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = defaultStatus;
      if (preferences != null)
      {
         if (preferences.contains("STATUS"))
         {
            // The stored value comes from name(), so valueOf maps it back to the same constant. A
            // missing key gives UNKNOWN.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }
}
