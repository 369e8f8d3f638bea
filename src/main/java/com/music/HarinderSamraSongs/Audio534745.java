/*
 * Drives an audio player screen: it obtains a playlist, shows it in a RecyclerView and controls
 * playback by sending intents to AudioService. It reads state back from the bound service and from
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers four receivers;
 * onStop saves an expandable playlist, cancels the cache sync and undoes every binding and
 * registration, so the two must stay paired. Loading and expanding the playlist is handed to
 * Audio534745_PlaylistManager, which returns the result through its static current playlist plus a
 * broadcast. A background CacheSyncTask matches cache records against files on disk and the
 * current track, and context-menu actions set sounds, share, show track info or manage downloads.
 */
package com.music.HarinderSamraSongs;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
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
 * Acts as its own click listener for the control buttons, and as both the track-select listener
 * and the context-menu creator for the PlaylistAdapter, which refreshAdapter builds by passing
 * this three times.
 */
public class Audio534745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Adds the content ad into contentAdLayout after the base activity has loaded its own ads;
     * onCreate makes the same content-ad call directly when the screen is first built.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Registered in onStart for the five AudioService actions, and mirrors each one in the seek
     * bar, time texts, title and play/pause buttons. Any broadcast is ignored unless the bound
     * service is playing a list that matches this screen's playlist, so playback started from
     * another screen cannot overwrite these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.music.HarinderSamraSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.music.HarinderSamraSongs.extra.STATE");

                // Enum valueOf throws IllegalArgumentException for a name outside
                // AudioService.State, and NullPointerException when the STATE extra is missing, so
                // the service must always send a valid constant name.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A new track is loading: its title comes straight from the service, and the
                    // position and time are reset to zero until POSITION_CHANGED broadcasts
                    // arrive. Passing true shows the pause button and hides play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi reads the duration and position from the service again
                    // and, while it is playing, schedules progressRunnable for the once-a-second
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, blinkRunnable toggles the current-time text; the other three
                    // states call stopBlinking to leave it visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                }

                // The list is redrawn after every state change, whichever case ran above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.HarinderSamraSongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.music.HarinderSamraSongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.music.HarinderSamraSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text falls back to the no-track string. A non-empty text is
                // blanked instead when the service is stopped and the title is not already the
                // no-track text, which matches what the Stopped case does.
                String nowPlayingText = intent.getStringExtra("com.music.HarinderSamraSongs.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.music.HarinderSamraSongs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.music.HarinderSamraSongs.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String errorMessage = intent
                        .getStringExtra("com.music.HarinderSamraSongs.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED action only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a cache file has loaded: reconcile its records with the files and the playback
            startCacheSync();
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that follow a SetRingtoneService request
     * started by setTrackAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.HarinderSamraSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.music.HarinderSamraSongs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles Audio534745_PlaylistManager results. The playlist itself is not in the intent: after
     * LOADED or EXPANDED the receiver reads it from the manager's static getCurrentPlaylist, which
     * is null when nothing was produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the bound service has no
                // playlist or holds one matching the old list, meaning the new list should be
                // handed to the service below.
                boolean playlistPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Repeat and shuffle come from the saved preferences and overwrite whatever the
                // loaded file carried, so the user's last choice is kept.
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio534745_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at savedPlaylist here, so inside syncServicePlaylist
                    // the activity's list and the argument are the same object and the
                    // field-by-field comparison starts from that.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list straight back to the playlist file through the
                    // manager's SAVE action.
                    savePlaylistFile();

                    // hand the loaded playlist to the service if it was playing this list
                    if (playlistPlaying) {
                        // audioService cannot be null here, because playlistPlaying was only true
                        // with a bound service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    startCacheSync();

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file within the requested age, so the list is rebuilt from the
                // resource arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except that no save is requested here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean playlistPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio534745_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // audioService is non-null here for the same reason as in the LOADED branch.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    startCacheSync();
                }

                // Collapses the refresh action whether or not the manager produced a playlist.
                stopRefreshing();
            } else if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; an unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    PlaylistState state = PlaylistState.valueOf(stateName);

                    // Only an expansion error collapses the refresh action; load and save errors
                    // leave the screen as it is.
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private static boolean isEnabled = true;
    
    /**
     * Static, so the ad-enabled answer is computed once and then shared by all instances of this
     * activity; see isAdsEnabled.
     */
    private static CachedFlag sFlags = new CachedFlag();

    /**
     * Last background colour given to the music controls; an applyColors call with -1 keeps it.
     */
    private int backgroundColor;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onServiceConnected from the LocalBinder and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so most methods check it for null before use.
     */
    private AudioService audioService;

    private ServiceConnection serviceConnection;

    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection;

    /**
     * The list this screen shows: built from resources in onCreate, replaced by the manager's
     * result, or swapped for the service's own object when the two match.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and whenever the playlist is not expandable;
     * startRefreshing then only records refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Contents of the track info dialog. They live in fields so onSaveInstanceState can store them
     * and onPrepareDialog can refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info the progress dialog is fetching. It is set by the context menu, cleared by
     * showTrackInfo, a cancel or a failed asset open, and saved across restarts so the fetch
     * starts again when the dialog is re-shown.
     */
    AudioItem pendingAudioItem;

    /**
     * The running info fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask currentTask;

    /**
     * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and gets
     * empty metadata; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    /**
     * True while the info dialog is open; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Index of this class in the activity_000_classes array, found in onCreate; stays -1 when the
     * class is not listed. The share fallback passes it to ActivityTitles.
     */
    int activityIndex = -1;

    private boolean cacheServiceBound;

    /**
     * Remembers a refresh requested before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh item then; saved across restarts.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; bindPending
     * marks a bindService call whose connection has not arrived yet. onStart checks both so it
     * does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private TextView totalTimeView;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    private boolean alarmEnabled = true;

    private boolean notificationEnabled = true;

    private boolean ringtoneEnabled = true;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Requests track 0 once playlist and service are both present; onCreate sets it false and
     * nothing shown sets it true.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once, as soon as the
     * playlist and the bound service both exist, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors the text last given to setTrackTitle, so comparisons with the no-track string do not
     * need the view; saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Built in onCreate; each run flips the current-time text between visible and invisible. Its
     * running flag keeps startBlinking from posting it a second time before stopBlinking.
     */
    private DelayedRunnable blinkRunnable;

    private boolean titleBlinkVisible = false;

    private boolean playlistExpandable;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    private AudioCacheControl cacheTask;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private DownloadMode downloadMode = DownloadMode.STREAM;

    /**
     * Reads the shuffle mode from the player preferences, with SEQUENTIAL as the default when
     * nothing has been stored yet.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPlayerPreferences();
        
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        
        // Enum valueOf returns a constant or throws, so these fallbacks are reached only when
        // getPlayerPreferences returns null.
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Reads the repeat mode from the player preferences, with OFF as the default when nothing is
     * stored; the fallbacks below follow the same rule as in getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPlayerPreferences();

        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * A fixed-name file, unlike the per-activity getPreferences used by saveListState and
     * refreshAdapter; REPEAT_MODE and PLAYLIST_MODE are kept here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.music.HarinderSamraSongs.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Caches the view on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String timeStr) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the no-track checks
     * follow the text that was asked for.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist, in this activity's private preferences; refreshAdapter later scrolls
     * back to listIndex. Nothing is saved before layoutManager exists.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                // no item is completely visible
                index = 0;
            }

            // commit writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is only recorded
     * in refreshPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared in every case, so a finished refresh does not restart when the
     * menu is rebuilt.
     */
    private void stopRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio534745_activity_title);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm, reached once
     * write-settings access is held. It stores the request in the pending fields, then sets the
     * sound at once when storage permission is granted, shows a rationale dialog, or asks for the
     * permission directly; onRequestPermissionsResult reads pendingTrackIndex back.
     */
    private void requestStoragePermissionThenSet(final int typeCode, final int trackIndex) {
        pendingTypeCode = typeCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK in the rationale dialog asks for the permission; Cancel, or any other button
                // value, drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio534745.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTypeCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTypeCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingTypeCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The type code doubles as the request code, so onRequestPermissionsResult can
                // tell which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            }
        } else {
            // A code other than the three PERMISSION_REQUEST values sets nothing, but the pending
            // request is still cleared.
            switch(typeCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RINGTONE_TYPE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, NOTIFICATION_TYPE);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setTrackAsSound(trackIndex, ALARM_TYPE);
                    break;
            }

            pendingTypeCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dlg = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    /**
     * Permission request codes, which also serve as the pendingTypeCode values.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * request when it sees this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Sound type codes sent to SetRingtoneService. ALARM_TYPE differs from
     * PERMISSION_REQUEST_ALARM, so requestStoragePermissionThenSet and onRequestPermissionsResult
     * map one to the other by switch.
     */
    private static final int RINGTONE_TYPE = 1;

    private static final int NOTIFICATION_TYPE = 2;

    private static final int ALARM_TYPE = 4;

    /**
     * First step when the app cannot write system settings: a dialog explains the need and, on OK,
     * opens the system write-settings screen for this package. The pending request stays stored
     * until onActivityResult, which moves on to the storage permission if access was granted.
     */
    private void requestWriteSettingsPermission(final int typeCode, final int trackIndex) {
        pendingTypeCode = typeCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // write settings is a special case: doesn't use run-time permission, but rather
                        // a special activity that allows the user to grant/deny specifically.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.music.HarinderSamraSongs"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTypeCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingTypeCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The sound request in progress across the dialogs, permission prompts and the settings
     * screen; -1 means none, and every exit path resets both fields.
     */
    private int pendingTypeCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Tint colours for the player controls, replaced by applyThemeColors; the secondary colour
     * marks the shuffle and repeat indicators when they are inactive.
     */
    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 in either argument means no colour given: the background keeps its last value and the
     * foreground falls back to the toolbar theme's title colour.
     */
    @Override
    protected void applyColors(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if(musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Takes primaryColor from the argument or from the toolbar theme's title colour, and
     * secondaryColor from that theme's subtitle colour relative to primary, or primary itself when
     * no theme is found. It then tints the play, pause, skip, title and time views with primary
     * and the shuffle and repeat indicators with secondary; the two update methods reuse these
     * fields later.
     */
    private void applyThemeColors(int foregroundColor) {
        if(foregroundColor == -1) {
            // With -1 and no toolbar theme, primaryColor keeps its previous value.
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if(themeId != 0) {
                int titleColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, themeId));

                primaryColor = titleColor;
            }
        } else {
            primaryColor = foregroundColor;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if(themeId != 0) {
            int subTitleColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

            secondaryColor = subTitleColor;
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);

        if(playImg != null) {
            // SRC_IN keeps the icon's shape and replaces all of its colours with the tint.
            playImg.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);

        if(pauseImg != null) {
            pauseImg.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if(titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if(currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevImg = (ImageView) findViewById(R.id.prev);

        if(prevImg != null) {
            prevImg.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView) findViewById(R.id.next);

        if(nextImg != null) {
            nextImg.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shufflerImg = (ImageView) findViewById(R.id.indicator_shuffle);

        if(shufflerImg != null) {
            shufflerImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeaterImg = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeaterImg != null) {
            repeaterImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if(totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the PlaylistAdapter on first call and afterwards only swaps its playlist, then
     * scrolls to the saved listIndex. With a playlist and a bound service it also runs pending
     * auto-play: the requested track, or track 0 for autoPlayPending, plays only when the service
     * is stopped or paused on another list, so a session already playing or paused on this list is
     * not interrupted.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With no bound service, auto-play waits for onServiceConnected, which plays the track
        // without the stopped or paused check.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is consumed even when the service state prevented playing
                // it.
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service already holds a
        // playlist, the current track and player state are carried over to newPlaylist before it
        // is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.init();

                // same stays true when this activity's playlist is the service's object or equals
                // it in every listed field and current index; only the player state is copied
                // then.
                boolean same = true;

                // "same" stays true when this activity's playlist is the service's own object or
                // equals it field by field, its current index included. In that case only the
                // player state is copied below.
                if (playlist != svcPlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(svcPlaylist.title, playlist.title)
                                || !ObjectUtils.equal(svcPlaylist.id, playlist.id)
                                || !ObjectUtils.equal(svcPlaylist.description, playlist.description)
                                || !ObjectUtils.equal(svcPlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(svcPlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(svcPlaylist.updateMode, playlist.updateMode)
                                || !ObjectUtils.equal(svcPlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(svcPlaylist.source, playlist.source)
                                || !ObjectUtils.equal(svcPlaylist.items, playlist.items)
                                || !ObjectUtils.equal(svcPlaylist.shuffleOrder, playlist.shuffleOrder)
                                || svcPlaylist.getCurrentIndex() != playlist.getCurrentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // When the lists differ, the new list is taken only if it matches the service's
                // list by Playlist.matches; otherwise the method returns and the service keeps its
                // own playlist.
                if (!same) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Finds the service's current track inside the new list: the service list's
                    // index is kept when its item is the service's current item; otherwise the new
                    // list is searched by equality, then by case-insensitive URI. Example: the
                    // service plays an item with uri "A.mp3" and the new list has "a.mp3" at
                    // position 2 with other fields changed, so index becomes 2.
                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;

                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied in both the same and different cases, as
                // long as the service already had a playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service has no playlist, so the service ends up holding
            // newPlaylist except when the matches check returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Selects the index in this playlist, hands the list to the service and sends a PLAY intent
     * for that index. The item comes from the adapter's list; if it is null, or the service is not
     * bound, nothing starts even though the current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if(adapter != null) {
            item = adapter.list != null ? adapter.list.getItem(index) : null;
        }

        // The intent targets the service's own class and play action, with the row index as
        // TRACK_INDEX.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.music.HarinderSamraSongs.extra.TRACK_INDEX", index);

            startService(intent);

            // invalidate text view references to force refresh with current activity
            trackTitleView = null;

            // Without a binding, the same intent is used to bind and onServiceConnected refreshes
            // the controls; with one, they are refreshed at once.
            if (!serviceBound) {
                bindPending = true;

                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Final step of setting a sound. It checks in turn that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for ringtones, that
     * the device has a phone radio, and shows a toast for the first check that fails. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type code.
     */
    private void setTrackAsSound(final int trackIndex, final int typeCode) {
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getSoundTypeName(typeCode);

            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if(item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(typeCode);

                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are set without it.
                        boolean canPlaceCall = hasPhoneRadio();

                        if(!canPlaceCall && typeCode == RINGTONE_TYPE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.music.HarinderSamraSongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.music.HarinderSamraSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.music.HarinderSamraSongs.SetRingtoneService.RINGTONE_TYPE", typeCode);

                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Used for failure messages only; an unknown code throws IllegalArgumentException rather than
     * returning text.
     */
    private String getSoundTypeName(int typeCode) {
        int stringId = 0;

        switch(typeCode) {
            case RINGTONE_TYPE:
                stringId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                stringId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }

        return getString(stringId);
    }

    /**
     * Before API 23 the method returns true without asking the system; from 23 on it returns
     * Settings.System.canWrite, which the user grants on the system screen.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if(Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    @Override
    protected String getActivityClassPrefix() {
        return "Audio";
    }

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The first operand of the condition is false, so the result is whether ActivityUtils finds an
     * ad provider. It is computed on the first call in the process and cached in the static
     * sFlags.
     */
    @Override
    protected boolean isAdsEnabled() {
        if(!sFlags.initialized) {
            boolean enabled = (!"none".equals("none")
                    || (ActivityUtils.getAdProvider(this) != null));
            
            sFlags.value = enabled;
            sFlags.initialized = true;
        }
        
        return sFlags.value;
    }

    /**
     * Fills the info-dialog fields and opens the dialog, posting to the main handler so dialog
     * work runs on the UI thread. Without metadata only the item title is shown; with it the
     * stream's song title follows after a blank line and a status block lists online state,
     * listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clearing these marks the fetch as finished, so a later cancel of the progress dialog
        // finds no task and does nothing.
        currentTask = null;
        pendingAudioItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Compared by identity to the empty instance, which onPrepareDialog passes for
                    // a URI equal to lastBadHtml.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // An empty song title leaves the item title alone instead of appending
                        // blank lines.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();

                        // A status other than zero counts as online.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);

                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; only a true result starts a stream
     * metadata fetch.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;

    static final int PROGRESS_DIALOG = 3;

    /**
     * Builds each managed dialog once; the activity keeps it, so onPrepareDialog fills its content
     * on every show. removeDialog drops the kept copy, so the next showDialog builds and prepares
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;
        ProgressDialog progressDlg;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // subviews.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);

                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);

                dialog = builder.create();

                break;
            // An indeterminate progress dialog stays up until showTrackInfo or an error path
            // removes it.
            case PROGRESS_DIALOG:
                progressDlg = new ProgressDialog(this);

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Acts only while a fetch is running: the task is cancelled with
                                // interruption and the dialog removed.
                                if (currentTask != null) {
                                    // If the dialog was cancelled,
                                    // cancel the task as well
                                    currentTask.cancel(true);
                                    currentTask = null;

                                    pendingAudioItem = null;

                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });

                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it copies the trackInfo fields into the view and hides each section
     * whose text is empty. For the progress dialog it starts the fetch that ends in showTrackInfo.
     * It runs on every show, including the automatic re-show after the activity is recreated,
     * which is how a saved pendingAudioItem resumes its fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows a placeholder instead of hiding the title.
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View artistHeader = trackInfoView
                        .findViewById(R.id.artist_heading);

                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);

                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Each optional section is a header, a divider line and a text view, shown or
                // hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView
                        .findViewById(R.id.album_heading);

                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);

                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView
                        .findViewById(R.id.year_heading);

                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);

                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);

                View shoutCastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);

                TextView shoutCastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutCastHeader != null) {
                        shoutCastHeader.setVisibility(View.VISIBLE);
                    }

                    if(shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutCastTextView != null) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutCastHeader != null) {
                        shoutCastHeader.setVisibility(View.GONE);
                    }

                    if(shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }

                    if(shoutCastTextView != null) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);

                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);

                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout, when the text's height is known;
                        // it restores the offset saved in onSaveInstanceState or the zero set by
                        // showTrackInfo.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == PROGRESS_DIALOG) {
            // Three fetch paths: live streams read stream metadata unless their URI equals
            // lastBadHtml, assets are read through an AssetFileDescriptor, and other files are
            // read from their URI. Each ends in showTrackInfo, the untagged-info post or an error
            // post.
            if (pendingAudioItem != null) {
                final AudioItem audioItem = pendingAudioItem;

                // A stream whose URI equals lastBadHtml is shown at once with empty metadata
                // instead of being fetched.
                if (audioItem.type.isLiveStream()) {
                    if(isNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;

                        TaskListener taskListener = new TaskListener() {
                            @Override
                            public void onFinished(ShoutcastMetadata result) {
                                showTrackInfo(audioItem, result);
                            }
                        };

                        // The callback receives the item, and the task listener shows whatever
                        // metadata the task finished with.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio534745_StreamInfoCallback(this, audioItem), taskListener);
                        currentTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-stream items take the tag-reading path; its two listeners report through
                    // Audio534745_TrackInfoListener or post the untagged info.
                    pendingAudioItem = audioItem;

                    final TaskListener taskListener = new TaskListener() {
                        @Override
                        public void onFinished(ShoutcastMetadata result) {
                            // A file without tags: title and description only.
                            handler.post(new Audio534745_UntaggedTrackInfo(Audio534745.this, audioItem));
                        }
                    };

                    // Assets must be opened through the asset manager, so they get a
                    // descriptor-based task instead of a URI-based one.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio534745_TrackInfoListener(this, audioItem), taskListener);
                        currentTask = assetTask;

                        try {
                            String assetFileName = audioItem.uri;

                            // The path is relative to the playlist folder when one is set; for
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3". A dialog
                            // restored before the playlist arrives reads from the assets root.
                            if (playlist != null && playlist.folder != null
                                    && !playlist.folder
                                    .equals("")) {
                                assetFileName = playlist.folder
                                        + "/"
                                        + audioItem.uri;
                            }

                            // openFd throws for a missing asset and for one stored compressed in
                            // the package; both land in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);

                            assetTask
                                    .execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            currentTask = null;

                            pendingAudioItem = null;

                            // Posted instead of called inside onPrepareDialog, so the removal
                            // (and the failure toast) happens after the dialog has been shown.
                            if(handler != null) {
                                handler.post(new Audio534745_TrackInfoError(this));
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(new Audio534745_TrackInfoListener(this, audioItem), taskListener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // No item to fetch, as when the dialog is re-shown after its fetch finished, so it
                // is removed once this prepare returns.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen: when access is now granted, the pending request moves
     * on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST) {
            if(canWriteSettings()) {
                if(pendingTypeCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingTypeCode, pendingTrackIndex);
                }
            } else {
                pendingTypeCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each context item carries the track index as its item id and the action as its group id.
     * Groups 1 to 4 set ringtone, notification or alarm sound or share, 6 shows track info, and 11
     * to 19 download, queue, cancel, play, pause, stop, restart or delete. An id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();

        if(trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if(ringtoneEnabled) {
                        // Write-settings access is asked for first, then storage permission; each
                        // step resumes the next through the pending fields.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            // getItem is used without an isValidIndex check here; a null item
                            // shows the error toast.
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // onPrepareDialog for the progress dialog starts the fetch for
                            // pendingAudioItem.
                            pendingAudioItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Download, then play: a PLAY intent for AudioService carries the track,
                        // the playlist id, the manager's action prefix, the title and a
                        // PendingIntent that loads the saved playlist file. It is wrapped in its
                        // own PendingIntent and handed to the cache service, which receives it as
                        // the auto-play intent for when the download completes.
                        if(audioItem != null && audioItem.isCacheable()) {
                            if(!audioItem.type.isLiveStream()) {
                                // Fresh request codes keep PendingIntents for different tracks
                                // apart, since PendingIntent matching ignores extras and would
                                // otherwise reuse one entry.
                                int requestCode = IdGenerator.nextId();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.music.HarinderSamraSongs.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("com.music.HarinderSamraSongs.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.music.HarinderSamraSongs.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.music.HarinderSamraSongs.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.music.HarinderSamraSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio534745_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.music.HarinderSamraSongs.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio534745_PlaylistManager.createLoadIntent(this,
                                        "Audio534745_playlist.json");

                                playIntent.putExtra("com.music.HarinderSamraSongs.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // With the cache service unbound, the same request is sent as
                                    // a DOWNLOAD intent that starts the service.
                                    if(audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.music.HarinderSamraSongs.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Queues a download without auto-play; live streams and items that are not
                        // cacheable are ignored.
                        if(audioItem != null && audioItem.isCacheable()) {
                            if(!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.music.HarinderSamraSongs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                // Needs the bound cache service to read the item's state.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {
                            String fromUri = audioItem.uri;

                            // Only a QUEUED or DOWNLOADING item is cancelled: FileDownloader gets
                            // the URI, a timestamp and the open cache file name. Other states do
                            // nothing.
                            if (audioCacheService.currentCache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.Status state = audioCacheService.currentCache.getState(fromUri);

                                if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.music.HarinderSamraSongs.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                    cancelIntent.putExtra("com.music.HarinderSamraSongs.extra.FROM_URI", fromUri);
                                    cancelIntent.putExtra("com.music.HarinderSamraSongs.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.music.HarinderSamraSongs.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFileName);

                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    break;
                // Pause and stop act only when this list is the service's list and the chosen row
                // is its current track.
                case 16:
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;

                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio534745.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;

                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio534745.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // Restart from zero: the player seeks to 0 when the row is the current track of
                // this list, and the stored cache progress for the item's URI is reset whenever
                // the cache service is bound. The list is redrawn only if one of those happened.
                case 18:
                    boolean changed = false;

                    if(audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;

                            audioService.setResumePlayback(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the item, directly or through a DELETE intent that
                // starts the cache service.
                case 19:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.music.HarinderSamraSongs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.music.HarinderSamraSongs.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry is also hidden on devices without a
     * phone radio, the same check setTrackAsSound makes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only for a row with an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up both service connections, the blink runnable, the controls and the list, restores
     * dialog and status state, then obtains the playlist. Expandable lists go through the manager
     * (load, or wait when it is already busy); fixed lists are built directly from the track
     * resource arrays. Binding and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache connection: points the service at the shared cache file, merges the older
        // activity-only cache file into it once, and starts a cache sync.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheTask = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The LocalBinder exposes the service object itself, so its fields and methods are
                // used directly from here on.
                audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
                cacheServiceBound = true;

                // switch the service to the shared cache file, saving the current one first
                if (AUDIO_CACHE_FILENAME.length() > 0) {
                    // With no cache open, the shared file is opened. With another file open, an
                    // unnamed one is switched directly, while a named one is saved and closed
                    // before switching.
                    if (audioCacheService.currentCache != null) {
                        if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                            if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                                audioCacheService.switchCache(AUDIO_CACHE_FILENAME, true);
                            } else {
                                audioCacheService.saveCache(audioCacheService.currentFileName);
                                audioCacheService.closeCache(audioCacheService.currentFileName);
                                audioCacheService.switchCache(AUDIO_CACHE_FILENAME, false);
                            }
                        }
                    } else {
                        audioCacheService.switchCache(AUDIO_CACHE_FILENAME, false);
                    }
                }

                // merge and delete the activity-specific cache file, unless already done
                String activityCacheFileName = "Audio534745_cache.dat";

                // Skipped when the file is not found or is the one already open, so the merge and
                // delete happen once.
                if (activityCacheFileName.length() > 0
                        && !AudioCacheService.isNotFound(audioCacheService, activityCacheFileName)
                        && !activityCacheFileName.equals(audioCacheService.currentFileName)) {
                    Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.music.HarinderSamraSongs.extra.FILENAME", activityCacheFileName);
                    loaderIntent.putExtra("com.music.HarinderSamraSongs.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(loaderIntent);
                }

                // reconcile the cache records with the files and the playback
                startCacheSync();
            }
        };

        // Playback connection: refreshes the controls, blinks if paused, then reconciles
        // playlists. An empty or missing service playlist is replaced by this one; a matching one
        // is adopted so both sides share one object.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                audioService = (AudioService) ((LocalBinder) service).reference.get();
                serviceBound = true;

                refreshPlaybackUi();

                if (audioService != null
                        && isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

                // Nothing here runs before the playlist exists; an expandable list arriving later
                // is handed over by PlaylistManagerReceiver.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if(svcPlaylist == null || (svcPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                    } else if(playlist.matches(svcPlaylist)) {
                        // use the service's copy of the same playlist
                        playlist = svcPlaylist;

                        audioService.playerType = 0;

                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // Auto-play runs here without refreshAdapter's stopped or paused check, and is
                    // consumed so it does not run a second time.
                    if(autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
        };

        blinkRunnable = new DelayedRunnable(new Runnable() {
            @Override
            public void run() {

                if (currentTimeView != null) {
                    if(titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

        // Local broadcasts stay inside this process; onStart registers the receivers with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio534745_activity_title);
        }

        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);

        if(musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);

            View v = musicControlStub.inflate();

            if(v == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);

        if(prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);

        if(nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }
        
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so item updates skip a full re-layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's position in the list of activity classes
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";

            int index = -1;

            for (int i = 0; i < classNames.length; i++) {
                // Array entries are compared after prefixing the package name and a dot to them.
                if (className.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean oldTrackInfo = false;

        // Restores what onSaveInstanceState wrote. A pending fetch or an open info dialog sets
        // oldTrackInfo, which makes the playlist load below pass a maximum age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            oldTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingAudioItem != null) {
                oldTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when the extra is absent.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // A load or expansion already running in the manager is not started again; the refresh
        // action is expanded while it is expanding.
        if (Audio534745_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio534745_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // Recomputed on every create outside a running manager task.
            playlistExpandable = Playlist.isExpandable(this);

            if(playlistExpandable) {
                needRefreshAction = true;

                // expand action will attempt to load the playlist first,
                // only doing expansion if necessary
                loadPlaylist(showingTrackInfo || oldTrackInfo ? 0 : ONE_DAY_MILLISECS);
            } else {
                // Fixed playlist: the four resource arrays are read in parallel, one entry per
                // track, and built with the saved shuffle and repeat modes under a fixed id.
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.id = "Audio534745/playlist_973612_762574_534745";

                expander.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();

                String[] location, titles, descriptions, types;

                location = resources.getStringArray(R.array.Audio534745_track_files);
                titles = resources.getStringArray(R.array.Audio534745_track_titles);
                descriptions = resources.getStringArray(R.array.Audio534745_track_descriptions);
                types = resources.getStringArray(R.array.Audio534745_track_types);

                expander.setTracks(location, titles, descriptions, types);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClass = getClass().getName();

                // refreshAdapter runs before the service connects, so auto-play waits for
                // onServiceConnected.
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the action bar when enabled, otherwise removed. The refresh item is kept
     * only when needRefreshAction is set; its reference lets startRefreshing expand it, and a
     * refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action, refreshMenuItem stays null, so startRefreshing only records
        // refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops a running info fetch, whose result would otherwise open a dialog after this activity
     * is gone, and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.matches decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null  &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop go to the service. Previous and next go through the service only
     * while it plays this list, and otherwise just move this list's selection. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int trackIndex = 0;

                        // getCurrentIndex can be -1 when nothing is selected; that value is sent
                        // as is.
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.music.HarinderSamraSongs.extra.TRACK_INDEX",
                                trackIndex);

                        intent.putExtra("com.music.HarinderSamraSongs.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                // Not playing this list: only the local selection moves, and the adapter is
                // redrawn to show it.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle is a two-way toggle based on the stored mode, not on the playlist field.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles through its three modes; the toast text names the new one.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch(repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the drawable and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if(shuffleBtn != null) {
            int colorFilter;
            
            switch(shuffleMode) {
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    colorFilter = secondaryColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleBtn.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleBtn.setColorFilter(colorFilter,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondary, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the plain icon in primary; any other mode falls back to the plain icon in
     * secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatBtn != null) {
            int colorFilter;

            switch(repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatBtn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    colorFilter = primaryColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatBtn.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatBtn.setColorFilter(colorFilter,
                    PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the service and this playlist, updates the indicator and stores
     * REPEAT_MODE so getRepeatMode returns it next time. A null or empty description, as the menu
     * items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeDescription) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPlayerPreferences();
        
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        if(modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }
    
    /**
     * Applies the mode to this playlist, reshuffling when it is turned on, and to the service's
     * playlist, then updates the indicator and stores PLAYLIST_MODE. A null or empty description
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeDescription) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
                
        if(audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean okToCopy = false;
                
                // The service copies this list's shuffle order when its sizes agree, so both lists
                // follow one order; otherwise it shuffles itself. Example: this order covers 10
                // items and the service list holds 10, so the order is copied; if it held 8, the
                // service list would shuffle on its own. An empty or missing service item list
                // also takes the copy.
                if(playlist != null) {
                    if(playlist.shuffleOrder != null &&
                            (svcPlaylist.items == null ||
                            svcPlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                        okToCopy = true;
                        
                        svcPlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                    }
                }

                if(!okToCopy) {
                    svcPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPlayerPreferences();
        
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if(modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * Items not handled here, or handled with result still false (the shuffle entries, and repeat
     * entries without a playlist), are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        Intent intent = null;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            // The scroll position is saved first, because refreshAdapter scrolls to it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;
            // Share text comes from the service's now-playing title plus the URI for remote items,
            // else from this list's current item, else a generic line built from the activity
            // title.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null
                        && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();

                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Remote items append their URI so the shared text points at the stream
                    // itself.
                    if(audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the first result is checked, since each request asks for a single permission. The
     * pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingTypeCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background with an expandable list: an expanded list is expanded again, and a
     * saved one is reloaded with a one-day maximum age. Other manager states leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistState state = Audio534745_PlaylistManager.getStatus(this);

            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a retained-instance restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the bad stream URI, the dialog contents and open state, the refresh
     * flags and the title text; onCreate reads each key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if(pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from an open info dialog; otherwise the last stored value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless already bound or pending, starts and binds the
     * cache service, and registers the four receivers on the local broadcast manager. onStop nulls
     * each receiver field, so registration happens once per start. It ends with a controls refresh
     * that shows no track until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        downloadMode = PodcastPreferences.getDownloadMode(this);

        // bindPending guards against a second bind while the first connection is still on its way.
        if(!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.music.HarinderSamraSongs.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.music.HarinderSamraSongs.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheServiceBound) {
            // started as well, so that a download goes on when the screen leaves
            startService(new Intent("com.music.HarinderSamraSongs.AudioCache.action.START", null, this, AudioCacheService.class));
            // The bindService result is kept in cacheServiceBound, so onStop unbinds even before
            // the connection callback has arrived.
            cacheServiceBound = bindService(new Intent("com.music.HarinderSamraSongs.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            // These actions are the ones AudioServiceReceiver compares against.
            IntentFilter audioFilter = new IntentFilter("com.music.HarinderSamraSongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.music.HarinderSamraSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.music.HarinderSamraSongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.music.HarinderSamraSongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.music.HarinderSamraSongs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.music.HarinderSamraSongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.music.HarinderSamraSongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.music.HarinderSamraSongs.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Runs before the service connects on a fresh start, so the idle state is shown first.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the controls from the service. Without a bound service, or while it plays another
     * list, everything shows the idle state. Otherwise the seek range is set to the duration, the
     * title only when none or the placeholder is shown, and the position and total times;
     * progressRunnable is scheduled a second later while playing, and the seek listener is
     * installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();

                    // -1 from the service means no position yet, shown as 0:00.
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);

                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Progress updates start only while playing; progressRunnable stops re-posting
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Only user drags seek, and only on this list's playback; programmatic
                    // setProgress calls pass fromUser as false.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only while this list is playing and play shows otherwise, so one of
     * the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and current time once a second, re-posting itself only while the
     * service reports playing, so a pause or stop ends the chain. It does nothing once seekBar is
     * nulled in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
         @Override
         public void run() {
             if (audioService != null && seekBar != null) {
                 int seekPos = audioService.getCurrentPosition();

                 if (seekPos != -1) {
                     seekBar.setProgress(seekPos);

                     setCurrentTimeText(TimeFormatter.format(seekPos));
                 } else {
                     seekBar.setProgress(seekPos);

                     setCurrentTimeText("0:00");
                 }

                 if (audioService.isPlaying()) {
                     seekBar.postDelayed(progressRunnable, 1000);
                 }
             }
         }
     };

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters every receiver and drops cached
     * view references so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Audio534745_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the bind is pending, since bindService already registered the
        // connection.
        if(serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are looked up again on the next start, as the layout may have been recreated.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshing();
    }

    /**
     * The list travels through the manager's static current playlist, set before the SAVE intent
     * starts; the intent only names the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.SAVE", null, this, Audio534745_PlaylistManager.class);

        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.FILENAME", "Audio534745_playlist.json");

        Audio534745_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * 1000 times 86400 gives 86,400,000 milliseconds, one day: the maximum age passed when loading
     * a saved playlist file.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 86400L;

    /**
     * Asks the manager to load the saved file; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxPlaylistAge) {
        Intent intent = new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.LOAD", null, this, Audio534745_PlaylistManager.class);

        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.FILENAME", "Audio534745_playlist.json");

        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * Rebuilds the list in the manager from the resource arrays. A builder carrying the id, modes
     * and activity class becomes the manager's current playlist, and the intent names the arrays
     * by resource id and asks for a save afterwards. The refresh action stays expanded until
     * EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio534745_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);

        expander.id = "Audio534745/playlist_973612_762574_534745";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.activityClass = getClass().getName();

        // Must be set before startService, since the manager reads the current playlist rather
        // than getting it in the intent.
        Audio534745_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534745_track_files);
        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534745_track_titles);
        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534745_track_descriptions);
        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534745_track_types);
        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.FILENAME", "Audio534745_playlist.json");
        intent.putExtra("com.music.HarinderSamraSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    @Override protected void onUserLeaveHint() {

    }

    /**
     * Negative positions are ignored; any other row is played through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        
        if(shuffleModeItem != null) {
        	SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
        	
        	if(shuffleSubMenu != null) {
        		int shuffleMenuId;
        		
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		
        		if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        			shuffleMenuId = R.id.shuffle_mode_off;
        		} else {
        			shuffleMenuId = R.id.shuffle_mode_on;
        		}
        		
        		MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMenuId);
        		
        		if(shuffleItem != null) {
        			shuffleItem.setChecked(true);
        		}
        	}
        }

        MenuItem loopModeItem = menu.findItem(R.id.repeat_mode);
        
        if(loopModeItem != null) {
            SubMenu loopSubMenu = loopModeItem.getSubMenu();
            
            if(loopSubMenu != null) {
                int loopMenuId;
                
                Playlist.RepeatMode loopMode = getRepeatMode();

                switch(loopMode) {
                    case OFF:
                        loopMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        loopMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        loopMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        loopMenuId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem loopItem = loopSubMenu.findItem(loopMenuId);
                
                if(loopItem != null) {
                    loopItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queuing toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Posts the blink once after the DelayedRunnable's delay; the running flag blocks a second
     * post until stopBlinking.
     */
    private void startBlinking() {
        if (blinkRunnable != null) {
            if (!blinkRunnable.running) {
                blinkRunnable.handler.postDelayed(blinkRunnable.runnable, blinkRunnable.delayMillis);
                blinkRunnable.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise removes the pending blink
     * and leaves the time text visible.
     */
    private void stopBlinking() {
        if(blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.handler.removeCallbacks(blinkRunnable.runnable);
            blinkRunnable.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the cache service for the full path of a cache file name and checks it on disk; false
     * with no bound service or an empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Builds a title followed by the album, artist and year that are present, in brackets and
     * comma-separated, appends the URI for remote items, and falls back to the bare URI when there
     * is no title. Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)".
     * The result is wrapped in the listening_to string even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A remote item's URI follows the title, separated by a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                text = title;
            } else {
                // Without a title the bare URI is used; with neither, the text stays empty.
                title = audioItem.uri;

                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the cache sync, in place of one still running. It is started when the cache service
     * connects, when the playlist arrives and when a cache file has loaded.
     */
    private void startCacheSync() {
        // Any earlier task is cancelled and replaced, so at most one sync is tracked at a time;
        // onStop cancels the last one.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // The task reaches the activity's playlist, services and list through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks the playlist on a background thread and corrects each tracked item's cache record: a
     * cached item whose file is gone is unmarked, a DOWNLOADED item is marked cached or reset to
     * NONE, queued items are queued again while online, and stale PLAYING or STREAMING records
     * become STOPPED. It returns whether anything changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534745 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            if(!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Both loops check isCancelled on every step, so a replaced or stopped sync ends early.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean listChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();

                // Despite the name, a read-only mount counts as well, since only the existence of
                // files is checked.
                boolean writable =
                        Environment.MEDIA_MOUNTED.equals(storageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                boolean networkConnected = NetworkChecker.isConnected();

                // With a bound service playback states are synced too; otherwise the else branch
                // runs only the file checks.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;

                    // When the service plays another list, isCurrent has no effect, since each use
                    // below also requires playingCurrentPlaylist.
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrent = false;

                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of the same path count as one track.
                            if (currentItem != null && item.uri != null &&
                                    currentItem.uri != null) {
                                String normalizedItemUri = AudioItem.normalizeUri(item.uri);
                                String normalizedCurrentItemUri = AudioItem.normalizeUri(currentItem.uri);

                                isCurrent = normalizedItemUri.equalsIgnoreCase(normalizedCurrentItemUri);
                            }

                            // Items the cache service does not track skip the file checks.
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A cached record whose file is missing, or any cached record
                                // while storage is unmounted, is marked not cached.
                                if (cacheItem.cached) {
                                    boolean fileExists = writable && activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(fromUri, false);

                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = writable && activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }

                                    listChanged = true;
                                }

                                CacheItem.Status state = cacheItem.state;

                                if (networkConnected && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // queued item: start its download
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) && !(playingCurrentPlaylist && isCurrent)) {
                                    // item is no longer the current track
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);

                                    listChanged = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is. This also runs for items the cache does not track.
                            if (playingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.Status.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.Status.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and play states are left as
                    // they are.
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean fileExists = writable && activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(fromUri, false);

                                        listChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = writable && activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }

                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to the Boolean that onPostExecute casts back.
            return listChanged;
        }
    }

}
