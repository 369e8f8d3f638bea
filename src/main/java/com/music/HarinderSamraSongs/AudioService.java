package com.music.HarinderSamraSongs;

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
 * Plays the tracks of a playlist with MediaPlayer and reports what it does through local
 * broadcasts. The screen binds it (action START) to read its state and starts it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.music.HarinderSamraSongs.audio.action.";
    private static final String EXTRA = "com.music.HarinderSamraSongs.extra.";
    private static final String BROADCAST = "com.music.HarinderSamraSongs.broadcast.";

    /** The running service, which the playlist manager's static hooks reach. */
    private static AudioService instance;

    public int playerType;

    private final IBinder binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String titleExtra;
    private boolean streaming;
    /**
     * The screen clears it before each user command. Nothing here pauses on its own (no audio
     * focus handling), so nothing reads it yet.
     */
    private boolean resumePlayback;

    /** A PLAY for a playlist not yet held waits here until onPlaylistLoaded brings it. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            titleExtra = intent.getStringExtra(EXTRA + "TITLE");

            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded by the manager first; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null
                    && AudioItem.isSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null) {
                int index = getNextAction().equals(action)
                        ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();

                if (state == State.Stopped) {
                    // Nothing plays: only the selection moves, and the screen redraws its list.
                    sendState();
                } else if (index == -1) {
                    stop();
                } else {
                    play(index);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts the track at index: an asset from the playlist's folder, a downloaded file from the
     * cache, else the remote URI (streaming). Index -1 (nothing current) starts the list at its
     * first track in play order; an index past the end plays nothing.
     */
    private void play(int index) {
        if (index == -1 && playlist != null) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null) {
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
                String filePath = (map != null && map.isCached(item.uri)) ? map.getFilePath(item.uri) : null;

                if (filePath != null && new File(filePath).exists()) {
                    player.setDataSource(filePath);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            fail("Unable to play " + getNowPlayingText());
            return;
        }

        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        sendNowPlayingText();
    }

    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops when the list is over. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;

        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendState();
    }

    private void sendState() {
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Called by the playlist manager on its worker thread; a PLAY waiting for this playlist plays
     * on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Nothing to do: the screen hands the expanded playlist over itself (PLAYLIST_EXPANDED), and a
     * waiting PLAY is answered by a LOAD.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && !currentItem.title.isEmpty()) {
            return currentItem.title;
        }
        return titleExtra != null ? titleExtra : currentItem.uri;
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public boolean hasTrack() { return currentItem != null; }

    /** Milliseconds, or -1 until the track is prepared. */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 until the track is prepared. */
    public int getCurrentPosition() {
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** True while the current track comes from its remote URI rather than an asset or a download. */
    public boolean isStreaming() { return currentItem != null && streaming; }

    public State getPlayerState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setResumePlayback(boolean resumePlayback) { this.resumePlayback = resumePlayback; }
}
