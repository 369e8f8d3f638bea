/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file,
 * EXPAND builds a full playlist from four string-array resources, and SAVE writes the current
 * playlist to app-private storage. Every step records a PlaylistState both in a field and in
 * SharedPreferences, so the static query methods can read progress from any context without a
 * reference to the service. Outcomes are reported as local broadcasts whose actions start with
 * NAME and whose extras start with EXTRA_NAME. The static currentPlaylist is shared by all three
 * actions: LOAD and EXPAND replace it on success, and SAVE writes it out. CANCEL is handled in
 * onStartCommand, so it can stop work that is already running.
 */
package com.music.HarinderSamraSongs;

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

public class Audio534745_PlaylistManager
extends IntentService {
    /**
     * Prefix for intent actions, broadcast actions and the SharedPreferences file name; extras use
     * the different EXTRA_NAME prefix, so the two are not interchangeable.
     */
    private static final String NAME = "com.music.HarinderSamraSongs.Audio534745.PlaylistManager";
    private static final String EXTRA_NAME = "com.music.HarinderSamraSongs.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is read by getCurrentPlaylist from other
     * components.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio534745_PlaylistManager() {
        super("Audio534745_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(NAME + ".action.LOAD", null, context, Audio534745_PlaylistManager.class);
        intent.putExtra(EXTRA_NAME + ".extra.FILENAME", filename);
        intent.putExtra(EXTRA_NAME + ".extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with a status saying why. When the file reports
     * cancellation or FAILED, it returns null and leaves the status unchanged. For example, with
     * maxAge 86400000 and a file saved 25 hours earlier, age is 90000000, so the status becomes
     * STALE; a timestamp later than startTime gives a negative age and is also treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long savedAt = this.playlistFile.timestamp;
                    long age = startTime - savedAt;
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            this.setStatus(PlaylistState.STALE);
                            return null;
                        }
                    }
                    Playlist playlist = new Playlist(this.playlistFile, this);
                    this.setStatus(PlaylistState.FRESH);
                    // AudioService is told about the playlist here; the caller then stores it and
                    // sends the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return null;
            }
            catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistState.NOT_FOUND);
                return null;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistState.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Null or empty input is reported as ERROR_SAVING before any file is touched. The PlaylistFile
     * is kept in a field so that CANCEL can mark it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistState.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistState.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            Playlist.PlaylistFile file = this.playlistFile;
            // While the file state is SAVING and the service status is SAVING, onDestroy leaves
            // the file state alone.
            file.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                file.write(out);
                file.state = Playlist.PlaylistFile.FileState.DONE;
            }
            catch (IOException e) {
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts; the finally block
                // below still closes the stream first.
                file.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e;
            }
            finally {
                // The nested try makes close run even when flush throws.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            // Reached only when write and close both finished without an IOException.
            this.setStatus(PlaylistState.SAVED);
            Intent i = new Intent();
            i.setAction(NAME + ".broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_NAME + ".extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(i);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistState.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * The current status name is always included, so one ERROR broadcast can cover loading,
     * saving, expanding and cancellation; the file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(NAME + ".broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_NAME + ".extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_NAME + ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_NAME + ".extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistState playlistState) {
        this.status = playlistState;
        SharedPreferences sharedPreferences = this.getSharedPreferences(NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistState.name());
                editor.commit();
            }
        }
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they also
     * work from contexts that are not this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio534745_PlaylistManager.getStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio534745_PlaylistManager.getStatus(contextWrapper);
        return playlistState == PlaylistState.LOADING || playlistState == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio534745_PlaylistManager.getStatus(contextWrapper);
        return playlistState == PlaylistState.SAVING || playlistState == PlaylistState.EXPANDING;
    }

    public static String getActionPrefix() {
        return NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a file still loading or saving as CANCELLED and cancels a pending or running
     * expansion, unless the service status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistState.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs one intent at a time on the worker thread; an action other than LOAD, EXPAND or SAVE is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.LOAD".equals(action))) {
            this.setStatus(PlaylistState.LOADING);
            String fileName = intent.getStringExtra(EXTRA_NAME + ".extra.FILENAME");
            // An intent without this extra gets 86400000 ms, which is one day, as its maximum age.
            long maxAge = intent.getLongExtra(EXTRA_NAME + ".extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistState.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            } else {
                Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // A cancellation is checked before the result, so a playlist that finished loading
                // is still discarded once CANCEL has arrived.
                if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistState.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(NAME + ".broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_NAME + ".extra.FILENAME", fileName);
                    i.putExtra(EXTRA_NAME + ".extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(i);
                    return;
                } else {
                    Intent i = new Intent();
                    i.setAction(NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_NAME + ".extra.STATUS", this.status.name());
                    i.putExtra(EXTRA_NAME + ".extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(i);
                    return;
                }
            }
        } else {
            if (!("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.EXPAND".equals(action))) {
                if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistState.SAVING);
                    this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_NAME + ".extra.FILENAME"));
                    return;
                } else {
                    return;
                }
            }
            this.setStatus(PlaylistState.EXPANDING);
            Playlist current = currentPlaylist;
            if (current == null) {
                this.setStatus(PlaylistState.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_NAME + ".extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_NAME + ".extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra(EXTRA_NAME + ".extra.FILENAME");
            // A missing file name still passes the empty-string check; in that case savePlaylist
            // later reports ERROR_SAVING for the null name.
            boolean saveWhenDone = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // Cancelled before any work starts, so the resources are never read.
            if (this.cancelled) {
                this.setStatus(PlaylistState.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else if (current == null) {
                expanded = null;
            } else {
                Resources res = this.getResources();
                if (res == null) {
                    expanded = null;
                } else {
                    // The expander is kept in a field so that CANCEL and onDestroy can cancel it
                    // while expand is running.
                    this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (this.expander != null) {
                        // The four arrays are read from resources and passed together to expand,
                        // and the artist, album, artwork and genre are copied from the current
                        // playlist.
                        String[] file = res.getStringArray(filesResId);
                        String[] title = res.getStringArray(titlesResId);
                        String[] description = res.getStringArray(descriptionsResId);
                        String[] type = res.getStringArray(trackTypesResId);
                        this.expander.artist = current.artist;
                        this.expander.album = current.album;
                        this.expander.artwork = current.artwork;
                        this.expander.genre = current.genre;
                        this.expander.context = this;
                        expanded = this.expander.expand(file, title, description, type).toPlaylist();
                    }
                }
            }
            // Cancellation takes precedence over any playlist that expand returned.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistState.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                this.setStatus(PlaylistState.EXPANDED);
                // AudioService is passed the playlist as it was before expansion; the shared
                // playlist is replaced with the expanded one only after this call.
                AudioService.onPlaylistExpanded(current);
                Intent i = new Intent();
                i.setAction(NAME + ".broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                i.putExtra(EXTRA_NAME + ".extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(i);
                // Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers hear about
                // the expansion before any save result.
                if (saveWhenDone) {
                    this.savePlaylist(expanded, saveFilename);
                    return;
                } else {
                    return;
                }
            } else {
                this.setStatus(PlaylistState.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still being handled. The CANCEL intent is then passed on to super, and
     * onHandleIntent ignores it as an unknown action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistState getStatus(ContextWrapper contextWrapper) {
        PlaylistState playlistState = PlaylistState.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistState = PlaylistState.valueOf(sharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
        }
        return playlistState;
    }
}
